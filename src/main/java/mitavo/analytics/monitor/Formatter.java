/*
 * Converts a value of type T into R, and may throw any exception.
 */
package mitavo.analytics.monitor;

interface Formatter<T, R> {

    R format(T value) throws Exception;
}
