/*
 * Returns the reference unchanged if non-null; otherwise throws NullPointerException naming the
 * argument.
 */
package mitavo.analytics.monitor;

class Preconditions {

    static <T> T checkNotNull(T reference, String name) {
        if (reference == null) {
            throw new NullPointerException(name + " may not be null");
        }
        return reference;
    }
}
