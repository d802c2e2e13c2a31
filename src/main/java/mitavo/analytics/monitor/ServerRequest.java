/*
 * Collects the header values of one upload, filled by MessageBuilder.writeHeader, and renders them
 * as a URL query string with a fixed parameter order.
 */
package mitavo.analytics.monitor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

class ServerRequest {
  int protocolVersion;
  String platform;
  Version monitorVersion;
  String cookie;
  boolean testMode;
  UUID productId;
  String appVersion;
  int setId;
  int resId;

  class QueryParam {
    final String name;
    final String value;

    QueryParam(String n, String v) {
      name = n;
      value = v;
    }
  }

  /**
   * Encodes as form data, so spaces become '+'. If encoding throws, the parameter is sent empty.
   */
  private static String urlEncode(String value) {
    String result;

    try {
      result = URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      result = "";
    }

    return result;
  }

  String toQueryString() {
    ArrayList<QueryParam> params = new ArrayList<QueryParam>();

    params.add(new QueryParam("pv", Integer.toString(protocolVersion)));
    params.add(new QueryParam("mt", platform == null ? "" : platform));
    params.add(new QueryParam("mb", monitorVersion == null ? "0.0.0.0"
        : monitorVersion.toString()));
    params.add(new QueryParam("cv", cookie == null ? "" : cookie));
    params.add(new QueryParam("av", appVersion == null ? "" : appVersion));
    params.add(new QueryParam("pi", productId == null ? "" : productId
        .toString()));
    params.add(new QueryParam("ms", Integer.toString(setId)));
    params.add(new QueryParam("rs", Integer.toString(resId)));
    params.add(new QueryParam("tm", testMode ? "1" : "0"));

    StringBuilder builder = new StringBuilder();

    for (QueryParam param : params) {
      // The first parameter gets '?' and each later one '&', giving for example
      // "?pv=4&mt=android&...".
      builder.append(builder.length() == 0 ? "?" : "&");
      builder.append(String.format("%s=%s", param.name,
          urlEncode(param.value)));
    }

    return builder.toString();
  }
}
