/*
 * Sends a serialized message to a base URI and hands the ServerResponse to a callback.
 */
package mitavo.analytics.monitor;

import java.net.URI;

interface MessageSender {

    void send(URI baseEndpoint, SerializedMessage message, Callback<ServerResponse> callback);

    void shutdown();
}
