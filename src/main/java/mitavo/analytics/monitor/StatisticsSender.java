package mitavo.analytics.monitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sending step: builds the message from a snapshot, hands it to the pipeline and reports the
 * outcome to the caller's callback.
 */
class StatisticsSender implements SessionSink {

    private final MessagePipeline handler;
    private final IMessageBuilder builder;
    private final ILogAnalyticsMonitor log;
    private final ReportDocument policy;

    StatisticsSender(MessagePipeline handler, IMessageBuilder builder, ILogAnalyticsMonitor log, ReportDocument policy) {
        this.handler = Preconditions.checkNotNull(handler, "handler");
        this.builder = Preconditions.checkNotNull(builder, "builder");
        this.log = Preconditions.checkNotNull(log, "log");
        this.policy = Preconditions.checkNotNull(policy, "policy");
    }

    @Override
    public void flush() {
        handler.shutdown();
    }

    /**
     * A message that cannot be built is reported as a failure at once. With waitMs above 0 this
     * returns only once the outcome is reported, or waitMs has passed.
     */
    @Override
    public void send(StateSnapshot info, int waitMs, final Callback<ResultStatus> callback) {
        SerializedMessage message = builder.serialize(new RequestContext(info, policy));
        if (message == null) {
            callback.onResult(ResultStatus.Failure);
            return;
        }
        final CountDownLatch reported = new CountDownLatch(1);
        handler.send(message, new Callback<OperationResult>() {
            @Override
            public void onResult(OperationResult result) {
                try {
                    if (result.status != ResultStatus.Success && !Strings.isNullOrEmpty(result.reason)) {
                        log.logMessage("Statistics were not sent: " + result.reason);
                    }
                    callback.onResult(result.status);
                } finally {
                    reported.countDown();
                }
            }
        });
        try {
            if (waitMs > 0 && !reported.await(waitMs, TimeUnit.MILLISECONDS)) {
                log.logMessage(String.format("No answer to the statistics sent within %d ms", waitMs));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
