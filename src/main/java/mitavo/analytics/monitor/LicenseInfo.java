package mitavo.analytics.monitor;

/**
 * A licence record of the host application, reported with its session.
 */
class LicenseInfo {

    private final String licenseId;
    private final String type;

    LicenseInfo(String licenseId, String type) {
        this.licenseId = licenseId;
        this.type = type;
    }

    String getLicenseId() {
        return licenseId;
    }

    String getType() {
        return type;
    }
}
