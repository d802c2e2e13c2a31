/*
 * A disposable sink for byte arrays whose write reports success as a boolean.
 */
package mitavo.analytics.monitor;

interface IFileWriter extends IDisposableResource {

    boolean write(byte[] data);
}
