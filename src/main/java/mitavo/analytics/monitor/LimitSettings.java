package mitavo.analytics.monitor;

/**
 * Default limits for the monitor. Each one is a SettingValue that can be committed or set
 * temporarily.
 */
class LimitSettings {


    SettingValue<Integer> eventQueueLimit = new SettingValue<Integer>(10000);
    SettingValue<Integer> featureCountLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> stringLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> retryLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> pendingLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> batchLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> timeoutLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> cacheLimit = new SettingValue<Integer>(20000);
    SettingValue<Integer> sampleLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> threadLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> historyLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> messageLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> sizeLimit = new SettingValue<Integer>(Integer.MAX_VALUE);
    SettingValue<Integer> attemptLimit = new SettingValue<Integer>(3);
    /**
     * The value is held in milliseconds despite the name: 30 s gives 30000.
     */
    SettingValue<Long> shortIntervalSeconds = new SettingValue<Long>(TimeSpan.fromSeconds(30).getMillis());
    /**
     * 24 * 60 * 60 = 86400 s, held as 86,400,000 ms.
     */
    SettingValue<Long> longIntervalSeconds = new SettingValue<Long>(TimeSpan.fromSeconds(24 * 60 * 60).getMillis());
    SettingValue<Integer> bandwidthLimitKb = new SettingValue<Integer>(Integer.MAX_VALUE);
    SettingValue<Integer> windowSeconds = new SettingValue<Integer>(600);
    SettingValue<Integer> bufferLimit = new SettingValue<Integer>(3072);
    SettingValue<Integer> pageLimit = new SettingValue<Integer>(100);
    SettingValue<Integer> queueLimit = new SettingValue<Integer>(200);
    SettingValue<Integer> sessionLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> trackingLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> nameLimit = new SettingValue<Integer>(200);
    SettingValue<Integer> tagLimit = new SettingValue<Integer>(5);
    SettingValue<Integer> valueLimit = new SettingValue<Integer>(100);
    SettingValue<Integer> payloadLimit = new SettingValue<Integer>(20000);
    SettingValue<Integer> bodyLimit = new SettingValue<Integer>(20000);

    int revision = 0;


    /**
     * Copies references to the SettingValue objects. A commit or setTemporary on one is therefore
     * seen through the other.
     */
    LimitSettings copy()
    {
        LimitSettings result = new LimitSettings();

        result.revision = this.revision;		
        result.eventQueueLimit = this.eventQueueLimit;
        result.featureCountLimit = this.featureCountLimit;
        result.stringLimit = this.stringLimit;
        result.retryLimit = this.retryLimit;
        result.pendingLimit = this.pendingLimit;
        result.batchLimit = this.batchLimit;
        result.timeoutLimit = this.timeoutLimit;
        result.cacheLimit = this.cacheLimit;
        result.threadLimit = this.threadLimit;
        result.historyLimit = this.historyLimit;
        result.messageLimit = this.messageLimit;
        result.sizeLimit = this.sizeLimit;
        result.attemptLimit = this.attemptLimit;
        result.shortIntervalSeconds = this.shortIntervalSeconds;
        result.longIntervalSeconds = this.longIntervalSeconds;
        result.bandwidthLimitKb = this.bandwidthLimitKb;
        result.sampleLimit = this.sampleLimit;
        result.windowSeconds = this.windowSeconds;
        result.bufferLimit = this.bufferLimit;
        result.sessionLimit = this.sessionLimit;
        result.pageLimit = this.pageLimit;
        result.queueLimit = this.queueLimit;
        result.trackingLimit = this.trackingLimit;
        result.nameLimit = this.nameLimit;
        result.tagLimit = this.tagLimit;
        result.valueLimit = this.valueLimit;
        result.payloadLimit = this.payloadLimit;
        result.bodyLimit = this.bodyLimit;		

        return result;
    }




}
