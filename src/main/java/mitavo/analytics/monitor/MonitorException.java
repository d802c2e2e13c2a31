/*
 * Checked exception that carries a message together with its underlying cause.
 */
package mitavo.analytics.monitor;

class MonitorException extends Exception {
  private static final long serialVersionUID = 1L;

  MonitorException(String message, Throwable inner) {
    super(message, inner);
  }
}
