/*
 * Groups the monitor's tunable limits and send intervals, each held in a SettingValue that starts
 * at its default and can later be set, made temporary or reverted. Readers take the active number
 * through getValue, as ArgumentChecker does with featureNameLimit. The revision counter travels
 * with the settings through copy.
 */
package mitavo.analytics.monitor;

class LimitSettings {


    /**
     * Each constructor argument is both the default and the starting current value, so isDefault
     * stays true until a different value is set.
     */
    SettingValue<Integer> stackTraceLimit = new SettingValue<Integer>(10000);
    SettingValue<Integer> extraInfoLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> exceptionMessageLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> nestedExceptionLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> featureNameLimit = new SettingValue<Integer>(1000);
    SettingValue<Integer> batchLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> sessionExceptionLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> featureValueLimit = new SettingValue<Integer>(20000);
    SettingValue<Integer> installationIdLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> propertyKeyLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> propertyCountLimit = new SettingValue<Integer>(10);
    SettingValue<Integer> messageLimit = new SettingValue<Integer>(50);
    /**
     * sizeLimit and bandwidthLimitKb start at the largest int value.
     */
    SettingValue<Integer> sizeLimit = new SettingValue<Integer>(Integer.MAX_VALUE);
    SettingValue<Integer> attemptLimit = new SettingValue<Integer>(3);
    /**
     * The value is held in milliseconds: 30 s gives 30000.
     */
    SettingValue<Long> retrySendInterval = new SettingValue<Long>(TimeSpan.fromSeconds(30).getMillis());
    /**
     * This is held in milliseconds like retrySendInterval: 24 * 60 * 60 gives 86400 s, one day,
     * stored as 86400000.
     */
    SettingValue<Long> autoSendInterval = new SettingValue<Long>(TimeSpan.fromSeconds(24 * 60 * 60).getMillis());
    SettingValue<Integer> bandwidthLimitKb = new SettingValue<Integer>(Integer.MAX_VALUE);
    SettingValue<Integer> windowSeconds = new SettingValue<Integer>(600);
    SettingValue<Integer> bufferLimit = new SettingValue<Integer>(3072);
    SettingValue<Integer> pageLimit = new SettingValue<Integer>(100);
    SettingValue<Integer> waypointNameLimit = new SettingValue<Integer>(200);
    SettingValue<Integer> sessionLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> trackingLimit = new SettingValue<Integer>(50);
    SettingValue<Integer> nameLimit = new SettingValue<Integer>(200);
    SettingValue<Integer> tagLimit = new SettingValue<Integer>(5);
    SettingValue<Integer> flowLimit = new SettingValue<Integer>(100);
    SettingValue<Integer> payloadLimit = new SettingValue<Integer>(20000);
    SettingValue<Integer> transitionLimit = new SettingValue<Integer>(20000);

    /**
     * Starts at 0 and is only carried over by copy; nothing in this class changes it.
     */
    int revision = 0;


    /**
     * The new instance's fields point to the same SettingValue objects as this one, so setValue,
     * setTemporary or revert on either instance is seen by both; only revision is a separate
     * value. All 28 settings are assigned, in an order that differs from the declarations without
     * effect.
     */
    LimitSettings copy()
    {
        LimitSettings result = new LimitSettings();

        result.revision = this.revision;		
        result.stackTraceLimit = this.stackTraceLimit;
        result.extraInfoLimit = this.extraInfoLimit;
        result.exceptionMessageLimit = this.exceptionMessageLimit;
        result.nestedExceptionLimit = this.nestedExceptionLimit;
        result.featureNameLimit = this.featureNameLimit;
        result.batchLimit = this.batchLimit;
        result.sessionExceptionLimit = this.sessionExceptionLimit;
        result.featureValueLimit = this.featureValueLimit;
        result.propertyKeyLimit = this.propertyKeyLimit;
        result.propertyCountLimit = this.propertyCountLimit;
        result.messageLimit = this.messageLimit;
        result.sizeLimit = this.sizeLimit;
        result.attemptLimit = this.attemptLimit;
        result.retrySendInterval = this.retrySendInterval;
        result.autoSendInterval = this.autoSendInterval;
        result.bandwidthLimitKb = this.bandwidthLimitKb;
        result.installationIdLimit = this.installationIdLimit;
        result.windowSeconds = this.windowSeconds;
        result.bufferLimit = this.bufferLimit;
        result.sessionLimit = this.sessionLimit;
        result.pageLimit = this.pageLimit;
        result.waypointNameLimit = this.waypointNameLimit;
        result.trackingLimit = this.trackingLimit;
        result.nameLimit = this.nameLimit;
        result.tagLimit = this.tagLimit;
        result.flowLimit = this.flowLimit;
        result.payloadLimit = this.payloadLimit;
        result.transitionLimit = this.transitionLimit;		

        return result;
    }




}
