package mitavo.analytics.monitor;

/**
 * One sample of a feature: version 0 is a value, version 1 a timing in milliseconds. The age is
 * the time since the session started.
 */
class FeatureRecord {

    private final String featureName;
    private final int version;
    private final long value;
    private final TimeSpan age;

    FeatureRecord(String featureName, int version, long value, TimeSpan age) {
        this.featureName = featureName;
        this.version = version;
        this.value = value;
        this.age = age;
    }

    String getFeatureName() {
        return featureName;
    }

    int getVersion() {
        return version;
    }

    TimeSpan getAge() {
        return age;
    }

    long getValue() {
        return value;
    }

    boolean matches(FeatureRecord other) {
        return other != null && featureName.equals(other.featureName) && version == other.version
                && value == other.value && age.equals(other.age);
    }
}
