/*
 * Turns a session snapshot into an XML payload for the server and shrinks it until it fits the
 * payload limit. serialize tries four export scopes in order: All, CurrentSession,
 * CurrentSessionDivided, CurrentSessionEmpty. For each scope, applyModeFilter cuts the session
 * state in place, then writeHeader, the statistics and the closing calls produce the bytes. The
 * cuts accumulate across attempts and are not undone. writeHeader also fills a ServerRequest with
 * the same values written to the XML, and that request travels with the bytes in the returned
 * SerializedMessage.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

class MessageBuilder implements IMessageBuilder {
  private final UUID productId;
  private final EnvironmentInfo osInfo;
  private final ILogAnalyticsMonitor logger;
  /**
   * Built on the first formatCoordinate call and then shared by every instance.
   */
  private static DecimalFormat decimalFormat;
  private final StatisticsSerializer.ExportScope[] messageModes;

  /**
   * Zero, NaN and infinite values give null, so the caller passes null for that attribute. Other
   * values use '.' as the separator in any locale and no grouping, so 12345.5 becomes "12345.5".
   * The default pattern keeps at most three decimals, so 1.23456 becomes "1.235".
   */
  private static String formatCoordinate(double value)
  {
    if (decimalFormat == null)
    {
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
      symbols.setDecimalSeparator('.');

      decimalFormat = new DecimalFormat();
      decimalFormat.setGroupingUsed(false);
      decimalFormat.setDecimalFormatSymbols(symbols);
    }

    if (Double.isInfinite(value) || Double.isNaN(value) || (Double.compare(value, Double.NEGATIVE_INFINITY) == 0)
        || (Double.compare(value, Double.POSITIVE_INFINITY) == 0) || value == 0d)
    {
      return null;
    }

    return decimalFormat.format(value);
  }

  public MessageBuilder(UUID id, ILogAnalyticsMonitor log, EnvironmentInfo os)
  {
    this.productId = id;
    this.logger = Preconditions.checkNotNull(log, "log");
    this.osInfo = Preconditions.checkNotNull(os, "osInfo");
    // Ordered from most data kept to least, since serialize stops at the first scope whose output
    // fits.
    this.messageModes =
        new StatisticsSerializer.ExportScope[] { StatisticsSerializer.ExportScope.All, StatisticsSerializer.ExportScope.CurrentSession,
            StatisticsSerializer.ExportScope.CurrentSessionDivided, StatisticsSerializer.ExportScope.CurrentSessionEmpty };
  }

  /**
   * All leaves the state untouched. CurrentSession removes every state that is not the current
   * one, compared by reference. CurrentSessionDivided halves the current state's entries and
   * records. CurrentSessionEmpty clears entries, records and features. The last two do nothing
   * when there is no current state.
   */
  private static void applyModeFilter(StateHistory state, StatisticsSerializer.ExportScope mode)
  {
    if (mode != StatisticsSerializer.ExportScope.All)
    {
      if (mode == StatisticsSerializer.ExportScope.CurrentSession) {
        // Candidates are collected first and removed afterwards, because removing from states
        // while iterating it would throw ConcurrentModificationException.
        List<MonitorState> toRemove = new ArrayList<MonitorState>();

        for (MonitorState s : state.states) {
          if (s != state.currentState) {
            toRemove.add(s);
          }
        }

        state.states.removeAll(toRemove);
      } else if (mode == StatisticsSerializer.ExportScope.CurrentSessionDivided) {
        if (null != state.currentState)
        {
          truncateHalf(state.currentState.entries);
          truncateHalf(state.currentState.records);
        }
      } else if (mode == StatisticsSerializer.ExportScope.CurrentSessionEmpty) {
        if (null != state.currentState) {
          state.currentState.entries.clear();
          state.currentState.records.clear();
          state.currentState.features.clear();
        }
      }
    }
  }

  private static void endDocument(XmlWriter w) throws IOException
  {
    w.endElement();
  }

  private static void writeOsInfo(XmlWriter w, ReportDocument config, EnvironmentInfo osInfo) throws Throwable
  {
    String lc;

    // Builds the locale tag: language "en" with country "US" gives "en-US", and an empty country
    // gives "en". The same value fills both lcUI and lc.
    if (Strings.isNullOrEmpty(osInfo.country))
    {
      lc = osInfo.language;
    }
    else
    {
      lc = osInfo.language + "-" + osInfo.country;
    }

    String lat = null;
    String lon = null;

    // Coordinates are read only when present and non-empty; otherwise lat and long stay null.
    if (config.stats.locationCoordinates != null && !config.stats.locationCoordinates.isEmpty())
    {
      lat = formatCoordinate(config.stats.locationCoordinates.getLatitude());
      lon = formatCoordinate(config.stats.locationCoordinates.getLongitude());
    }

    // A zero count, memory or dpi is treated as unknown and passed as null. screenRes needs both
    // dimensions non-zero, giving for example "1080x1920".
    XmlWriters.writeElement(w, "OSInfo", "arch", osInfo.osArch, "numOfProc",
        osInfo.numberOfProcessors == 0 ? null : Integer.toString(osInfo.numberOfProcessors), "lcUI", lc,
        "lc", lc,
        "totMem", osInfo.totalMemory == 0 ? null : Long.toString(osInfo.totalMemory),
        "screenRes", (osInfo.screenWidth == 0 || osInfo.screenHeight == 0) ? null : (osInfo.screenWidth + "x" + osInfo.screenHeight),
        "dpi", osInfo.screenDpi == 0 ? null : Integer.toString(osInfo.screenDpi),
        "numScreens", osInfo.screenInfoAvailable == 0 ? null : Integer.toString(osInfo.screenInfoAvailable),
        "lat", lat,
        "long", lon
    );

    XmlWriters.writeFullElement(w, "Java",
        "osVer", osInfo.osVersion,
        "platform", osInfo.platform,
        "jVer", osInfo.javaVersion,
        "jVend", osInfo.javaVendor,
        "jVmVer", osInfo.javaVmVersion,
        "jVmVend", osInfo.javaVmVendor,
        "kVer", osInfo.kernelVersion,
        "model", osInfo.model,
        "manufacturer", osInfo.manufacturer
    );

    w.endElement();
  }

  static void writeHeader(XmlWriter w, UUID productId, ReportDocument config, EnvironmentInfo osInfo, boolean forceSync, ServerRequest req) throws Throwable
  {
    w.startDocument();

    // Both times come from one reading. utcTime subtracts the default zone's offset at that
    // instant; for example, a zone at +2 hours subtracts 7,200,000 ms before conversion to ticks.
    long nowTick = Clock.getCalendar().getTimeInMillis();

    XmlWriters.writeElement(w, "Monitor",
        "type", "android",
        "ver", Integer.toString(4),
        "localTime", Long.toString(TimeConverter.toTicks(nowTick)),
        "utcTime", Long.toString(TimeConverter.toTicks(nowTick - TimeZone.getDefault().getOffset(nowTick))),
        "build", "3.2.61",
        "forced", forceSync ? "1" : null,
        "mode", config.stats.testMode ? "test" : null
    );

    // The request mirrors the XML attributes, so the query string built from it carries the same
    // protocol, build and ids as the payload.
    req.protocolVersion = 4;
    req.platform = "android";
    req.monitorVersion = new Version("3.2.61");
    req.testMode = config.stats.testMode;

    // A null cookie is stored as "", and the Cookie element is written only when the cookie is
    // non-empty.
    req.cookie = config.info.cookie == null ? "" : config.info.cookie;

    if (!Strings.isNullOrEmpty(req.cookie))
    {
      XmlWriters.writeFullElement(w, "Cookie", req.cookie);
    }

    XmlWriters.writeFullElement(w, "Product",
        "id", productId.toString(),
        "ver", config.stats.appVersion.toString(),
        "setId", Integer.toString(config.settings.revision),
        "resId", Integer.toString(config.data.restrictionId)
    );

    req.productId = productId;
    req.appVersion = config.stats.appVersion.toString();
    req.setId = config.settings.revision;
    req.resId = config.data.restrictionId;

    // OS details are left out when osInfo is null or the configuration sets omitOsInfo.
    if (null != osInfo && !config.stats.omitOsInfo)
    {
      writeOsInfo(w, config, osInfo);
    }
  }

  // Drops elements from the end until only the first half remains.
  static <T> void truncateHalf(List<T> list)
  {
    // Odd sizes round down: five items keep the first two, and a single item leaves the list
    // empty.
    int half = list.size() / 2;

    while (half < list.size() && list.size() > 0)
    {
      list.remove(list.size() - 1);
    }
  }

  @Override
  public int getProtocol()
  {
    // Matches the protocolVersion that writeHeader puts into every request.
    return 4;
  }

  @Override
  public SerializedMessage serialize(RequestContext req)
  {
    // Read once, so every size attempt serializes with the same timestamps.
    TimeSpan localTime = Clock.getNow();
    Calendar utcTime = Clock.getCalendar();
    StateSnapshot state = req.session;
    ReportDocument config = req.config;
    int bufferLimit = req.config.settings.bufferLimit.getValue();
    int msgSize = 0;

    try
    {
      for (int iterCount = 0; iterCount < messageModes.length; iterCount += 1)
      {
        StatisticsSerializer.ExportScope mode = messageModes[iterCount];
        // Mutates req.session's state before writing. A payload that fits is returned with the
        // state still reduced by this and every earlier scope.
        applyModeFilter(state.state, mode);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try
        {
          ServerRequest header = new ServerRequest();

          XmlWriter w = XmlWriters.createWriter(stream);

          writeHeader(w, this.productId, config, osInfo, state.forceSync, header);
          // Always written with scope All; the reduction comes only from the filter applied to the
          // state beforehand.
          StatisticsSerializer.writeStatistics(w, state.state, utcTime, localTime, StatisticsSerializer.StorageTarget.Server, config, StatisticsSerializer.ExportScope.All);
          endDocument(w);
          w.endDocument();

          byte[] resultBytes = stream.toByteArray();

          msgSize = resultBytes.length;

          // bufferLimit is in kilobytes. With a limit of 64, anything over 65,536 bytes moves on
          // to the next scope, and the finally block still closes the stream.
          if (msgSize > bufferLimit * 1024)
            continue;

          return new SerializedMessage(resultBytes, header);
        }
        finally
        {
          stream.close();
        }
      }

      // Reached only when all four scopes were too large; msgSize holds the size from the last,
      // emptiest attempt.
      logger.logMessage(String.format("Unable to serialize message within payload size constraints (%d > %d). Unable to send data at this time", msgSize, bufferLimit * 1024));
      return null;
    }
    catch (Throwable error)
    {
      // Any failure from the writer or serializer ends every remaining attempt with null, and
      // state already filtered stays filtered.
      logger.logError("Failed to construct message for statistical information: " + error.getMessage());
      return null;
    }
  }
}
