/*
 * Bundles one report's parts: a blocking snapshot, limit settings, installation info, session
 * stats and a transmission block, all created fresh by the constructor. copy copies each part
 * through that part's own copy method and leaves the new document without a listener.
 * notifyListener hands this document to the listener when one is set.
 */
package mitavo.analytics.monitor;

class ReportDocument {
    BlockingSnapshot data;
    LimitSettings settings;
    InstallationInfo info;
    SessionStats stats;
    BlockingState transmission;
    private Callback<ReportDocument> listener;

    ReportDocument() {
        data = new BlockingSnapshot();
        settings = new LimitSettings();
        info = new InstallationInfo();
        stats = new SessionStats();
        transmission = new BlockingState();
    }

    void notifyListener() {
        if (listener != null) {
            listener.onResult(this);
        }
    }

    void setListener(Callback<ReportDocument> listener) {
        this.listener = listener;
    }

    ReportDocument copy() {
        ReportDocument result = new ReportDocument();
        result.transmission = transmission.copy();
        result.info = info.copy();
        result.stats = stats.copy();
        result.data = data.copy();
        result.settings = settings.copy();
        return result;
    }
}
