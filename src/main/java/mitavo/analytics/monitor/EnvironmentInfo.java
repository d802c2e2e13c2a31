package mitavo.analytics.monitor;

/**
 * Device and platform details, sent as OSInfo. Zero and null values are left out of the message.
 */
class EnvironmentInfo {

    String osArch;
    int numberOfProcessors;
    long totalMemory;
    String language;
    String country;
    int screenInfoAvailable;
    int screenWidth;
    int screenHeight;
    int screenDpi;
    String model;
    String manufacturer;
    String osVersion;
    String platform;
    String javaVersion;
    String javaVendor;
    String javaVmVersion;
    String javaVmVendor;
    String kernelVersion;
}
