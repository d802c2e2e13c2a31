package mitavo.analytics.monitor;

/**
 * The server's last restriction id and the blocks on each kind of data; sendBlock covers flow
 * transitions and uploadBlock flow goals.
 */
class BlockingSnapshot {

    int restrictionId;
    BlockingState sessionBlock = new BlockingState();
    BlockingState exceptionBlock = new BlockingState();
    BlockingState featureBlock = new BlockingState();
    BlockingState featureValueBlock = new BlockingState();
    BlockingState featureTimingBlock = new BlockingState();
    BlockingState sendBlock = new BlockingState();
    BlockingState uploadBlock = new BlockingState();

    BlockingSnapshot copy() {
        BlockingSnapshot result = new BlockingSnapshot();
        result.restrictionId = restrictionId;
        result.sessionBlock = sessionBlock.copy();
        result.exceptionBlock = exceptionBlock.copy();
        result.featureBlock = featureBlock.copy();
        result.featureValueBlock = featureValueBlock.copy();
        result.featureTimingBlock = featureTimingBlock.copy();
        result.sendBlock = sendBlock.copy();
        result.uploadBlock = uploadBlock.copy();
        return result;
    }
}
