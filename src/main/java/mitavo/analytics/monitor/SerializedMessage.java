/*
 * Holds the serialized payload bytes together with the request header values built alongside them.
 */
package mitavo.analytics.monitor;

class SerializedMessage {
  final byte[] data;
  final ServerRequest header;

  public SerializedMessage(byte[] data, ServerRequest header)
  {
    super();
    this.data = data;
    this.header = header;
  }
}
