/*
 * Holds one tracked exception's occurrence count and its message text.
 */
package mitavo.analytics.monitor;

class ExceptionRecord {

    public int count;

    public String info;
}
