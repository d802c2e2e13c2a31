/*
 * A resource that its owner releases by calling Dispose.
 */
package mitavo.analytics.monitor;

public interface IDisposableResource {

    void Dispose();
}
