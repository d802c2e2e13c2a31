/*
 * A disposable source that returns file content as one byte array.
 */
package mitavo.analytics.monitor;

interface IFileReader extends IDisposableResource {

    byte[] read();
}
