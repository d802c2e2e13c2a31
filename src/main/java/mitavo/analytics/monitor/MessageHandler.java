/*
 * Delivers a message to the analytics server with fallback between endpoints and turns the
 * server's reply into an OperationResult for the caller. send rejects empty payloads and otherwise
 * starts dispatch. dispatch first honors a transmission block, then tries the policy's redirect
 * URI and the default URI, each at most once per request. Each valid reply goes to the
 * ResponseReceiver. An invalid reply or a deferred result sends the same Request back into
 * dispatch for the next untried URI, so retries run inside the sender's callback. The caller gets
 * the first final result, or a failure carrying the last reason once no URI is left.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class encapsulating how messages get sent and what to do with response data
 */
class MessageHandler implements MessagePipeline {
  
  private final MessageSender sender;
  private final ResponseReceiver receiver;
  
  private final ReportDocument policy;
  private final URI defaultUri;
  private final ILogAnalyticsMonitor log;
  
  public MessageHandler(ResponseReceiver receiver, MessageSender sender, ReportDocument policy, URI defaultUri, ILogAnalyticsMonitor log) {
    this.receiver = Preconditions.checkNotNull(receiver, "receiver");
    this.sender = Preconditions.checkNotNull(sender, "sender");
    this.policy = Preconditions.checkNotNull(policy, "policy");
    this.defaultUri = Preconditions.checkNotNull(defaultUri, "factory");
    this.log = Preconditions.checkNotNull(log, "log");
  }
  
  /**
   * Per-send state shared across retries: triedUris grows with every attempt, and result holds the
   * outcome of the most recent one.
   */
  private class Request {
    public Request(SerializedMessage message, List<URI> triedUris) {
      this.message = message;
      this.triedUris = triedUris;
    }
    
    public SerializedMessage message;
    public OperationResult result;
    public List<URI> triedUris;
  }
  
  private void dispatch(final Request request, final Callback<OperationResult> callback) {
    if (request != null) {
      // While transmission is blocked nothing is sent, and the caller gets Success right away.
      if (policy.transmission.isBlockedAt(Clock.getNow())) {
        Calendar until = Clock.getCalendar();
        until.add(Calendar.MILLISECOND, (int) policy.transmission.end.getMillis());
        OperationResult result = new OperationResult();
        result.reason = "Data is blocked until " + Strings.formatDateTime(until) + ". " + policy.transmission.describeReason();
        result.status = ResultStatus.Success; // will be okay, but not send at any time soon
        result.deferred = false;
        callback.onResult(result);
      } else {
        URI next = policy.info.redirectUri;
        // With a redirect R and a default D, the first call sends to R; if that fails, the next
        // call finds R tried and sends to D; a third call finds both tried and reports failure. A
        // null redirect, or one equal to D, leaves D as the only attempt.
        if (next != null && !request.triedUris.contains(next)) {
          request.triedUris.add(next);
        } else {
          next = defaultUri;
          if (next != null && !request.triedUris.contains(next)) {
            request.triedUris.add(next);
          } else {
            OperationResult result = new OperationResult();
            result.status = ResultStatus.Failure;
            result.deferred = false;
            // The reason is empty when no attempt has stored a result.
            result.reason = request.result == null ? "" : request.result.reason;
            callback.onResult(result);
            return;
          }
        }
        sender.send(next, request.message, new Callback<ServerResponse>() {
          @Override
          public void onResult(ServerResponse message) {
            try {
              if (!message.valid) {
                OperationResult result = new OperationResult();
                result.reason = message.errorMessage;
                result.status = ResultStatus.Failure;
                result.deferred = false;
                request.result = result;
                dispatch(request, callback);
              } else {
                OperationResult result = receiver.receive(message);
                request.result = result;
                // A deferred result from the receiver is retried at the next untried URI, the same
                // way as a transport failure.
                if (result.deferred) {
                  dispatch(request, callback);
                } else {
                  callback.onResult(request.result);
                }
              }
            } catch (Exception e) {
              // An exception from the receiver or from the caller's callback is logged, and no
              // further result is delivered for this request.
              log.logError("Failed to receive message: " + e.getMessage());
            }
          }
        });
      }
    }
  }
  
  @Override
  public void shutdown() {
    sender.shutdown();
  }
  
  /** Sends a finalized data package */
  @Override
  public void send(SerializedMessage data, Callback<OperationResult> callback) {
    // A null message or payload fails at once, before any URI is tried; without a callback nothing
    // is reported.
    if (data == null || data.data == null) {
      if (callback != null) {
        OperationResult result = new OperationResult();
        result.status = ResultStatus.Failure;
        result.deferred = false;
        result.reason = "Message payload was empty";
        callback.onResult(result);
      }
    } else {
      // Each send starts a fresh tried list, and a missing callback becomes a no-op so that
      // dispatch can report unconditionally.
      dispatch(new Request(data, new ArrayList<URI>()), callback == null ? new NoOpCallback() : callback);
    }
  }
  
  private class NoOpCallback implements Callback<OperationResult> {
    @Override
    public void onResult(OperationResult message) {
      
    }
  }
}
