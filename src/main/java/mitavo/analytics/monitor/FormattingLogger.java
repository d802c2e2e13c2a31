/*
 * Wraps another monitor. Plain messages and errors pass through unchanged. The two format methods
 * build their text with String.format first, so a template that does not match its arguments
 * throws before the delegate is reached.
 */
package mitavo.analytics.monitor;

class FormattingLogger implements ILogAnalyticsMonitor {
  private ILogAnalyticsMonitor delegate;

  public FormattingLogger(ILogAnalyticsMonitor l) {
    this.delegate = l;
  }

  public void logFormattedMessage(String format, Object... values) {
    String message = String.format(format, values);
    delegate.logMessage(message);
  }

  public void logFormattedError(String format, Object... values) {
    String message = String.format(format, values);
    delegate.logError(message);
  }

  @Override
  public void logError(String message) {
    delegate.logError(message);
  }

  @Override
  public void logMessage(String message) {
    delegate.logMessage(message);
  }
}
