/*
 * Single-method interface through which a result of type T is handed back.
 */
package mitavo.analytics.monitor;

interface Callback<T> {

    void onResult(T result);
}
