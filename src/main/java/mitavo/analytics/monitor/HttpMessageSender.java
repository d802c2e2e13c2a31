/*
 * Sends a serialized message as an HTTP POST on a background thread pool and reports the outcome
 * once through a callback as a ServerResponse. send builds the endpoint from the message header,
 * then opens and configures the connection on the caller's thread. It then checks the daily
 * bandwidth quota held in the shared ReportDocument. Past that check, one pooled task applies
 * stored cookies and writes the body, and a second task reads the reply, saves cookies and records
 * bandwidth. A failure at any stage is logged where it is caught and turned into an invalid
 * response with an error message; the quota rejection is reported without logging.
 */
package mitavo.analytics.monitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple class to send information from the monitor by HTTP asynchronously
 */
class HttpMessageSender implements MessageSender {
  
  /**
   * Shared by all requests of this sender: applied to each connection before it connects and
   * updated from it after its reply has been read.
   */
  private final CookieStore cookies;
  
  private final ILogAnalyticsMonitor log;
  private final ReportDocument policy;
  
  /**
   * A cached pool creates threads on demand and reuses idle ones; after shutdown, execute throws
   * RejectedExecutionException, which the surrounding catch blocks turn into a failed response.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  
  /**
   * Creates a new instance that logs to the given monitor and tracks bandwidth usage in the given policy
   */
  public HttpMessageSender(ILogAnalyticsMonitor logger, ReportDocument policy) {
    log = Preconditions.checkNotNull(logger, "log");
    this.policy = Preconditions.checkNotNull(policy, "policy");
    cookies = new CookieStore(logger);
  }
  
  @Override
  public void shutdown() {
    // Tasks already submitted still run, but a first-stage task that runs after this cannot queue
    // its read stage and reports a connection failure instead.
    executor.shutdown();
  }
  
  /**
   * Starts an asynchronous call to the specified endpoint passing the given data and returns the response to the callback as
   * string objects
   */
  @Override
  public void send(final URI baseEndpoint, final SerializedMessage message, final Callback<ServerResponse> callback) {
    // TransportHelper appends the handler path and the header's query string to the base URI; a
    // null header adds no query.
    URI endpoint = TransportHelper.buildEndpointUri(baseEndpoint, message.header);
    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
      if (connection == null) {
        throw new UnsupportedOperationException("Could not create a HttpURLConnection");
      } else {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(10 * 1000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // Content-Length is the payload size in bytes, the same count the quota check and the
        // bandwidth record use.
        connection.setRequestProperty("Content-Length", Integer.toString(message.data.length));
      }
      // The check counts today's stored usage plus this payload: with 900 KB used, a 200 KB
      // message and a 1000 KB limit, the total is 1100, which is not below 1000, so the message is
      // refused and the callback runs on the caller's thread.
      if (!TransportHelper.isWithinBandwidthQuota(this.policy, message.data.length)) {
        // The figure shown is stored usage only, in whole KB by integer division: 1,536,000 bytes
        // shows as 1500 KB.
        String error = "Bandwidth quota is reached (" + ((int) (this.policy.info.bandwidthBytesUsed / 1024)) + " KB)";
        ServerResponse result = new ServerResponse();
        result.body = null;
        result.valid = false;
        result.errorMessage = error;
        callback.onResult(result);
      } else {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              cookies.applyCookies(connection);
              connection.connect(); // timeouts for 10 seconds or 10 * 1000 milliseconds
              OutputStream stream = connection.getOutputStream();
              stream.write(message.data);
              stream.flush();
              stream.close();
              // Reading is queued as a separate pool task, so the writing thread is released once
              // the body is flushed and closed.
              executor.execute(new Runnable() {
                @Override
                public void run() {
                  try {
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    InputStream stream = connection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(stream);
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    // readLine drops line breaks, so the body is the lines joined with nothing
                    // between them.
                    while ((line = bufferedReader.readLine()) != null) {
                      buffer.append(line);
                    }
                    bufferedReader.close();
                    reader.close();
                    stream.close();
                    // storeCookies is reached only after a complete read; a failed read skips it.
                    cookies.storeCookies(connection);
                    connection.disconnect();
                    // Bandwidth is recorded only for completed exchanges: the reply by its length
                    // in characters and the request by its byte count. recordBandwidth restarts
                    // the total when the day has changed.
                    TransportHelper.recordBandwidth(policy, buffer.length());
                    TransportHelper.recordBandwidth(policy, message.data.length);
                    ServerResponse result = new ServerResponse();
                    result.errorMessage = null;
                    result.body = buffer.toString();
                    result.valid = true;
                    callback.onResult(result);
                  } catch (Exception e) {
                    String error = String.format("Failed to receive message: %1$s", e.getMessage());
                    log.logError(error);
                    ServerResponse result = new ServerResponse();
                    result.errorMessage = error;
                    result.body = null;
                    result.valid = false;
                    callback.onResult(result);
                  }
                }
              });
            } catch (Exception e) {
              String error = String.format("Failed to connect to analytics server: %1$s", e.getMessage());
              log.logError(error);
              ServerResponse result = new ServerResponse();
              result.errorMessage = error;
              result.body = null;
              result.valid = false;
              callback.onResult(result);
            }
          }
        });
      }
    } catch (Exception e) {
      // Covers failures before any task is queued, such as a failing openConnection or a first
      // task refused after shutdown; the callback then runs on the caller's thread.
      String error = String.format("Failed to send message asynchronously to endpoint '%1$s': %2$s", endpoint.toString(), e.getMessage());
      log.logError(error);
      ServerResponse result = new ServerResponse();
      result.body = null;
      result.valid = false;
      result.errorMessage = error;
      callback.onResult(result);
    }
  }
}
