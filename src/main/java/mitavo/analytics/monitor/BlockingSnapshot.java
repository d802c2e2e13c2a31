/*
 * Groups the last restriction id with one BlockingState per kind of data. copy returns a snapshot
 * whose states are separate objects, so it can be kept or changed without touching this one.
 */
package mitavo.analytics.monitor;

/**
 * The server's last restriction id and the blocks on each kind of data, flow transitions and
 * goals included.
 */
class BlockingSnapshot {

    int restrictionId;
    BlockingState sessionBlock = new BlockingState();
    BlockingState exceptionBlock = new BlockingState();
    BlockingState featureBlock = new BlockingState();
    BlockingState featureValueBlock = new BlockingState();
    BlockingState featureTimingBlock = new BlockingState();
    BlockingState transitionBlock = new BlockingState();
    BlockingState goalBlock = new BlockingState();

    /**
     * Each state is duplicated with its own copy() rather than shared; the TimeSpan values inside
     * those states are still the same references.
     */
    BlockingSnapshot copy() {
        BlockingSnapshot result = new BlockingSnapshot();
        result.restrictionId = restrictionId;
        result.sessionBlock = sessionBlock.copy();
        result.exceptionBlock = exceptionBlock.copy();
        result.featureBlock = featureBlock.copy();
        result.featureValueBlock = featureValueBlock.copy();
        result.featureTimingBlock = featureTimingBlock.copy();
        result.transitionBlock = transitionBlock.copy();
        result.goalBlock = goalBlock.copy();
        return result;
    }
}
