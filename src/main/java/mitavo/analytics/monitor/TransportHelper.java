package mitavo.analytics.monitor;

import java.net.URI;

/**
 * Small class to share code for the actual data transport
 */
class TransportHelper {
  
  /**
   * Appends the monitor handler path and a Query-String containing the request data to the base (Endpoint) Uri object
   */
  static URI buildEndpointUri(URI baseEndpoint, ServerRequest request) {
    String query = request == null ? "" : request.toQueryString();
    return URI.create(baseEndpoint.toString() + (baseEndpoint.toString().endsWith("/") ? "monitor.ashx" : ("/monitor.ashx")) + query);
  }
  
  /**
   * Returns whether a given additional amount of data would stay within the bandwidth quota
   */
  static boolean isWithinBandwidthQuota(ReportDocument data, long additionalBytesUsed) {
    // Usage from an earlier day is ignored. Example: with a 1024 KB limit and 1 048 000 bytes used
    // today, 600 more gives 1 048 600 / 1024 = 1024. That is not below the limit, so the message
    // is refused.
    if (TimeConverter.sameDate(Clock.getCalendar(), data.info.bandwidthWindowStart)) {
      additionalBytesUsed += data.info.bandwidthBytesUsed;
    }
    return (additionalBytesUsed / 1024) < data.settings.bandwidthLimitKb.getValue().intValue();
  }
  
  /** Records additional bandwidth usage in the storage settings */
  static void recordBandwidth(ReportDocument data, long additionalBytesUsed) {
    // The first recording on a new day restarts the window at now, holding only this amount.
    if (TimeConverter.sameDate(Clock.getCalendar(), data.info.bandwidthWindowStart)) {
      data.info.bandwidthBytesUsed += additionalBytesUsed;
    } else {
      data.info.bandwidthWindowStart = Clock.getCalendar();
      data.info.bandwidthBytesUsed = additionalBytesUsed;
    }
  }
}
