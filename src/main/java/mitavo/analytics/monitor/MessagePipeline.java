/*
 * Sends a serialized message, reports an OperationResult through a callback, and can be shut down.
 */
package mitavo.analytics.monitor;

interface MessagePipeline {

    void send(SerializedMessage data, Callback<OperationResult> callback);

    void shutdown();
}
