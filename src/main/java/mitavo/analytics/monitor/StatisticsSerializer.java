/*
 * Converts monitor statistics between in-memory MonitorState objects and an XML layout under a
 * Stats element. writeStatistics walks each session in a StateHistory and emits Session elements
 * with installation properties, licenses, feature counts, feature value records, flows and
 * exception chains. It filters each kind through the block rules in the ReportDocument, the
 * StorageTarget and the ExportScope. parseStatistics reads the same layout back, and its attribute
 * names and value formats mirror the writer, such as the "version:age:value;" records and the
 * "id:ms;" group orders. Start times are stored as absolute ticks but held in memory as spans
 * relative to the export time and offset, so both directions need the same exportTime and offset
 * to round-trip.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Internal helper class responsible for writing out the snapshot to string as well as parsing a string back to objects */
class StatisticsSerializer {
  
  /** Parses the given XML document into the monitors internal statistics format for processing */
  static StateHistory parseStatistics(XmlDocument document, Calendar exportTime, TimeSpan offset) throws Exception {
    StateHistory result = null;
    // Without a Stats element anywhere, the method returns null rather than an empty history.
    if (document.selectElement("//Stats") != null) {
      result = new StateHistory();
    }
    if (result == null) {
      return null;
    } else {
      NodeList sessions = document.selectNodes("//Session");
      // A Stats element with no Session nodes yields an empty history.
      if (sessions == null) {
        return result;
      } else {
        for (int i = 0; i < sessions.getLength(); i++) {
          Node node = sessions.item(i);
          if (node instanceof Element) {
            Element session = (Element) node;
            Version version = VersionParser.parseVersion(session.getAttribute("version"));
            // A malformed id, count, runtime or startTime makes these parse calls throw, which
            // ends the whole parse; a missing attribute reads as an empty string under DOM and
            // fails the same way.
            UUID id = UUID.fromString(session.getAttribute("id"));
            MonitorState state = new MonitorState(id, new InstallationSettings(), version);
            state.sessionCount = Integer.parseInt(session.getAttribute("count"));
            state.endTime = TimeSpan.fromTicks(Long.parseLong(session.getAttribute("runtime")));
            // Flags are true only for the exact value "1"; the writer passes null for stopped when
            // it is false and writes hassend as "1" or "0".
            state.ended = "1".equals(session.getAttribute("stopped"));
            state.merged = "1".equals(session.getAttribute("hassend"));
            long currentMillis = exportTime.getTimeInMillis();
            long startTicks = Long.parseLong(session.getAttribute("startTime"));
            long startMs = TimeConverter.fromTicks(startTicks);
            // If startTime converts to S = 10,000 ms, with an offset of 500 ms and an export time
            // of 12,000 ms, the start becomes 10,000 + 500 - 12,000 = -1,500 ms, which is the
            // inverse of the writer's ticks computation.
            state.startTime = TimeSpan.fromMillis(startMs + offset.getMillis() - currentMillis);
            result.states.add(state);
            // Properties are read only when the session names an installation, and only under the
            // InstallationProperties name that storage output uses; the ISP elements written for
            // the server are not read back.
            String installationId = session.getAttribute("installation");
            if (!Strings.isNullOrEmpty(installationId)) {
              state.config.installationId = installationId;
              NodeList pairs = document.selectNodesFrom("InstallationProperties", node);
              if (pairs != null) {
                for (int k = 0; k < pairs.getLength(); k++) {
                  Node pair = pairs.item(k);
                  if (pair instanceof Element) {
                    String key = ((Element) pair).getAttribute("key");
                    String value = ((Element) pair).getAttribute("value");
                    // Pairs with an empty key or an empty value are skipped.
                    if (!Strings.isNullOrEmpty(key) && !Strings.isNullOrEmpty(value)) {
                      state.config.putProperty(key, value);
                    }
                  }
                }
              }
            }
            NodeList features = document.selectNodesFrom("Feature", session);
            if (features != null) {
              for (int j = 0; j < features.getLength(); j++) {
                Element feature = (Element) features.item(j);
                String name = feature.getAttribute("name");
                int[] hits = new int[1];
                // A feature whose sessionHit does not parse is dropped; synced stays 0 when the
                // attribute is absent, as in server output, where synced is passed as null.
                if (!VersionParser.parseIntInto(feature.getAttribute("sessionHit"), hits)) {
                  // do nothing
                } else {
                  int[] synced = new int[1];
                  if (feature.hasAttribute("synced")) {
                    VersionParser.parseIntInto(feature.getAttribute("synced"), synced);
                  }
                  FeatureCounter featureState = new FeatureCounter();
                  featureState.hits = hits[0];
                  featureState.synced = synced[0];
                  state.features.put(name, featureState);
                }
              }
            }
            NodeList messages = document.selectNodesFrom("FeatureValue", session);
            if (messages != null) {
              for (int j = 0; j < messages.getLength(); j++) {
                Element feature = (Element) messages.item(j);
                String name = feature.getAttribute("name");
                if (Strings.isNullOrEmpty(name)) {
                  continue;
                } else {
                  String data = feature.getAttribute("values");
                  if (Strings.isNullOrEmpty(data)) {
                    continue;
                  } else {
                    // Each record is "version:ageTicks:value", and records are separated by
                    // ";" as writeStatistics emits them, e.g. "1:600000000:42;". Empty pieces and
                    // pieces without exactly three fields are skipped.
                    for (String value : data.split(";")) {
                      if (value.length() == 0) {
                        continue;
                      } else {
                        String[] tokens = value.split(":");
                        if (tokens.length != 3) {
                          continue;
                        }
                        long[] recordValue = new long[1];
                        long[] age = new long[1];
                        int[] recordVersion = new int[1];
                        // All three fields must parse or the record is dropped; "1:600000000:42"
                        // gives version 1, an age of 600000000 ticks and a value of 42.
                        if (VersionParser.parseIntInto(tokens[0], recordVersion)
                            && VersionParser.parseLongInto(tokens[1], age)
                            && VersionParser.parseLongInto(tokens[2], recordValue)) {
                          FeatureRecord record = new FeatureRecord(name, recordVersion[0], recordValue[0], TimeSpan.fromTicks(age[0]));
                          state.records.add(record);
                        }
                      }
                    }
                  }
                }
              }
              NodeList exceptions = document.selectNodesFrom("Exception", session);
              if (exceptions != null) {
                for (int j = 0; j < exceptions.getLength(); j++) {
                  // parseException returns null for an element without a parseable time, and such
                  // entries are skipped.
                  ExceptionInfo item = parseException((Element) exceptions.item(j));
                  if (item != null) {
                    state.entries.add(item);
                  }
                }
              }
              NodeList flows = document.selectNodesFrom("Flow", session);
              if (flows != null) {
                for (int j = 0; j < flows.getLength(); j++) {
                  Flow flow = parseFlow((Element) flows.item(j));
                  if (flow != null) {
                    // Flows are keyed by their name.
                    state.counters.put(flow.name, flow);
                  }
                }
              }
              NodeList licenses = document.selectNodesFrom("LicInfo", session);
              if (licenses != null) {
                for (int j = 0; j < licenses.getLength(); j++) {
                  Element license = (Element) licenses.item(j);
                  String id2 = license.getAttribute("licenseid");
                  String type = license.getAttribute("type");
                  // A license without an id is ignored; the installation id that the writer adds
                  // to LicInfo is not read.
                  if (!Strings.isNullOrEmpty(id2)) {
                    LicenseInfo number = new LicenseInfo(id2, type);
                    state.config.licenses.put(id2, number);
                  }
                }
              }
              state.exceptions.readFrom(document, session);
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Rebuilds one ExceptionInfo and, through recursion, its inner chain; the element's text becomes
   * the stack trace, and its required time attribute becomes the timestamp.
   */
  private static ExceptionInfo parseException(Element exc) throws Exception {
    ExceptionInfo item = null;
    long[] ticks = new long[1];
    if (!VersionParser.parseLongInto(exc.getAttribute("time"), ticks)) {
      return item;
    } else {
      String type = exc.getAttribute("type");
      String message = exc.getAttribute("message");
      String source = exc.getAttribute("info");
      String stack = XmlWriters.getText(exc);
      NodeList nodes = exc.getChildNodes();
      ExceptionInfo innerException = null;
      // the first nested Exception element holds the inner exception
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        if (!(node instanceof Element)) {
          continue;
        } else if ("Exception".equals(((Element) node).getTagName())) {
          // The writer nests each inner exception inside its outer Exception element, so recursing
          // into the first child Exception restores the chain, up to the 10 levels the writer
          // emits.
          innerException = parseException((Element) node);
          break;
        }
      }
      return new ExceptionInfo(TimeSpan.fromTicks(ticks[0]), source, type, message, stack, innerException);
    }
  }
  
  /**
   * Rebuilds a Flow from its Wp, T and G children, and a flow without a name yields null. T and G
   * refer to waypoints by numeric id through the map built from the Wp children seen so far, so Wp
   * elements must come first, which is the order the writer emits them in.
   */
  private static Flow parseFlow(Element flow) {
    String name = flow.getAttribute("name");
    if (Strings.isNullOrEmpty(name)) {
      return null;
    } else {
      Flow item = new Flow(name, TimeSpan.ZERO);
      Map<Integer, Endpoint> waypoints = new HashMap<Integer, Endpoint>();
      NodeList children = flow.getChildNodes();
      for (int j = 0; j < children.getLength(); j++) {
        Node node = children.item(j);
        if (node instanceof Element) {
          if ("Wp".equals(((Element) node).getTagName())) {
            Element waypoint = (Element) node;
            int[] id = new int[1];
            if (!VersionParser.parseIntInto(waypoint.getAttribute("id"), id)) {
              // ignore
            } else {
              // The id and name round-trip through the endpoint's port and host fields, matching
              // how the writer emits Wp.
              Endpoint wp = new Endpoint(waypoint.getAttribute("name"), id[0]);
              waypoints.put(id[0], wp);
              item.waypointsByName.put(wp.host, wp);
            }
          } else if ("T".equals(((Element) node).getTagName())) {
            Element transition = (Element) node;
            String from = transition.getAttribute("from");
            // An absent or empty from or to reads as an empty string under DOM and is turned into
            // null before parsing.
            if ("".equals(from)) {
              from = null;
            }
            String to = transition.getAttribute("to");
            if ("".equals(to)) {
              to = null;
            }
            int[] count = new int[1];
            int[] afrom = new int[1];
            int[] ato = new int[1];
            int[] sync = new int[1];
            long[] time = new long[1];
            // Any field that does not parse drops the whole transition.
            if (!VersionParser.parseIntInto(transition.getAttribute("count"), count)
                || !VersionParser.parseIntInto(from, afrom)
                || !VersionParser.parseIntInto(to, ato)
                || !VersionParser.parseIntInto(transition.getAttribute("sync"), sync)
                || !VersionParser.parseLongInto(transition.getAttribute("time"), time)) {
              // ignore
            } else {
              // An id with no matching Wp gives a null endpoint rather than dropping the
              // transition.
              Endpoint wpf = waypoints.get(afrom[0]);
              Endpoint wpt = waypoints.get(ato[0]);
              String key = Flow.transitionKey(wpf, wpt);
              Transition t = new Transition(wpf, wpt, count[0], sync[0], time[0]);
              item.transitions.put(key, t);
            }
          } else if ("G".equals(((Element) node).getTagName())) {
            Element group = (Element) node;
            String project = group.getAttribute("name");
            String order = group.getAttribute("order");
            List<EndpointTiming> waypoints2 = new ArrayList<EndpointTiming>();
            // order lists "id:ms" pairs separated by ";": "3:1500;4:200" gives waypoint 3 with
            // 1500 ms, then waypoint 4 with 200 ms. Malformed pairs and ids without a Wp are
            // skipped, and the remaining entries keep their order.
            String[] pairs = Strings.split(order, ";");
            for (String pair : pairs) {
              String[] tokens = Strings.split(pair, ":");
              if (tokens.length != 2) {
                continue;
              }
              int[] endpoint = new int[1];
              long[] duration = new long[1];
              if (!VersionParser.parseIntInto(tokens[0], endpoint) || !VersionParser.parseLongInto(tokens[1], duration)) {
                // ignore
              } else {
                Endpoint wp2 = waypoints.get(endpoint[0]);
                if (wp2 != null) {
                  waypoints2.add(new EndpointTiming(wp2, TimeSpan.fromMillis(duration[0])));
                }
              }
            }
            EndpointTiming[] result = waypoints2.toArray(new EndpointTiming[waypoints2.size()]);
            StatisticsPayload stats = new StatisticsPayload(project, result);
            item.groups.add(stats);
          }
        }
      }
      return item;
    }
  }
  
  /**
   * Selects the destination of writeStatistics. Storage output carries synced and sync counts and
   * always writes installation properties. Server output drops features not hit since the last
   * sync and local-only flows, and writes properties as ISP only when they have changed.
   */
  enum StorageTarget {
    Storage,
    Server
  }
  
  /**
   * Within writeStatistics, only CurrentSession and OnlyMonitorSettings alter the output; the
   * other values write every session.
   */
  enum ExportScope {
    All,
    CurrentSession,
    OnlyMonitorSettings,
    CurrentSessionDivided,
    CurrentSessionEmpty
  }
  
  /**
   * Writes one Stats element and, unless blocked, one Session element per selected state. Each
   * writeElement call opens an element for children and is matched by a writer.endElement call
   * below, while writeFullElement calls are given no children.
   */
  static void writeStatistics(XmlWriter writer,
                              StateHistory persist,
                              Calendar exportTime,
                              TimeSpan offset,
                              StorageTarget target,
                              ReportDocument data,
                              ExportScope scope) throws IOException {
    // resId carries the data's restriction id; parseStatistics does not read it.
    XmlWriters.writeElement(writer, "Stats", "resId", Integer.toString(data.data.restrictionId));
    // Under a session block, or for OnlyMonitorSettings, the Stats element stays empty.
    if (data.data.sessionBlock.isBlockedAt(offset) || scope == ExportScope.OnlyMonitorSettings) {
    } else {
      // CurrentSession keeps only the sessions that isSameAs the current state.
      for (MonitorState session : persist.states) {
        if (scope == ExportScope.CurrentSession && !persist.currentState.isSameAs(session)) {
          continue;
        }
        String version = session.version.toString();
        boolean hasIspChanges = !Strings.isNullOrEmpty(session.config.installationId);
        // This is the inverse of the parse step: a start span of -1,500 ms, with an offset of 500
        // ms and an export time of 12,000 ms, is written as the ticks for -1,500 - 500 + 12,000 =
        // 10,000 ms.
        long startTicks = TimeConverter.toTicks(session.startTime.getMillis() - offset.getMillis() + exportTime.getTimeInMillis());
        // cur marks the current state by reference, and clearisp flags a changed configuration
        // that has no properties left.
        XmlWriters.writeElement(writer,
            "Session",
            "version", version,
            "id", session.sessionId.toString(),
            "count", Integer.toString(session.sessionCount),
            "startTime", Long.toString(startTicks),
            "runtime", Long.toString(session.endTime.getTicks()),
            "installation", hasIspChanges ? session.config.installationId : null,
            "cur", persist.currentState == session ? "1" : null,
            "stopped", session.ended ? "1" : null,
            "hassend", session.merged ? "1" : "0",
            "clearisp", session.config.hasChanged() && session.config.getProperties().size() == 0 ? "1" : null);
        InstallationSettings installationData = session.config;
        // Storage always writes the properties as InstallationProperties; the server gets them as
        // ISP only when the configuration has changed.
        if (session.config.hasChanged() || target == StorageTarget.Storage) {
          final String keyName = target == StorageTarget.Storage ? "InstallationProperties" : "ISP";
          for (String key : installationData.getProperties().keySet()) {
            XmlWriters.writeFullElement(writer, keyName, "key", key, "value", installationData.getProperties().get(key));
          }
        }
        for (LicenseInfo license : session.config.licenses.values()) {
          XmlWriters.writeFullElement(writer, "LicInfo",
              "licenseid", license.getLicenseId(),
              "id", data.info.installationId,
              "type", license.getType());
        }
        // featureBlock hides all Feature elements; like the other blocks, it is checked against
        // the offset span.
        if (!data.data.featureBlock.isBlockedAt(offset)) {
          for (String feature : session.features.keySet()) {
            FeatureCounter counts = session.features.get(feature);
            // Features never hit are skipped. For the server, features whose hits do not
            // exceed synced are skipped too. Example: hits 5 and synced 5 is stored but not
            // sent. synced is written only to storage.
            if (counts.hits < 1 || (target == StorageTarget.Server && counts.hits <= counts.synced)) {
              continue;
            }
            XmlWriters.writeFullElement(writer, "Feature", "name", feature,
                "synced", target == StorageTarget.Storage ? Integer.toString(counts.synced) : null,
                "sessionHit", Integer.toString(counts.hits));
          }
        }
        // Both flags are read once per session, and each record version is filtered by one of them
        // below.
        boolean valuesBlocked = data.data.featureValueBlock.isBlockedAt(offset);
        boolean timingBlocked = data.data.featureTimingBlock.isBlockedAt(offset);
        if (valuesBlocked && timingBlocked) {
          // both kinds of records are blocked, nothing to write
        } else {
          Map<String, ArrayList<FeatureRecord>> groups = new HashMap<String, ArrayList<FeatureRecord>>();
          for (int k = 0; k < session.records.size(); k++) {
            FeatureRecord record = session.records.get(k);
            // Version 1 records follow the timing block and version 0 records the value block.
            // Other versions are always written.
            if (record.getVersion() == 1 && timingBlocked) {
              // skip this
            } else if (record.getVersion() == 0 && valuesBlocked) {
              // skip this
            } else {
              if (!groups.containsKey(record.getFeatureName())) {
                groups.put(record.getFeatureName(), new ArrayList<FeatureRecord>());
              }
              groups.get(record.getFeatureName()).add(record);
            }
          }
          // Records are grouped into one FeatureValue per feature name. HashMap iteration leaves the
          // element order unspecified.
          for (String feature : groups.keySet()) {
            StringBuilder list = new StringBuilder();
            ArrayList<FeatureRecord> records = groups.get(feature);
            for (int k = 0; k < records.size(); k++) {
              FeatureRecord record = records.get(k);
              list.append(Integer.toString(record.getVersion()));
              list.append(":");
              list.append(Long.toString(record.getAge().getTicks()));
              list.append(":");
              list.append(Long.toString(record.getValue()));
              list.append(";");
            }
            XmlWriters.writeFullElement(writer, "FeatureValue", "name", feature, "values", list.toString());
          }
          
        }
        if (!data.data.transitionBlock.isBlockedAt(offset) || !data.data.goalBlock.isBlockedAt(offset)) {
          for (Flow flow : session.counters.values()) {
            // Local-only flows go to storage but never to the server.
            if (target == StorageTarget.Server && flow.isLocalOnly()) {
              continue;
            }
            // Waypoints are gathered by port from the non-noop transitions and goal group entries
            // that their blocks allow, so an endpoint used several times is written once. For
            // transitions 1→2 and 2→3 plus a group entry at 3, Wp elements 1, 2 and 3 are written.
            Map<Integer, Endpoint> endpoints = new HashMap<Integer, Endpoint>();
            if (!data.data.transitionBlock.isBlockedAt(offset)) {
              for (Transition transition : flow.transitions.values()) {
                if (transition.isNoop()) {
                  continue;
                }
                if (transition.from != null) {
                  endpoints.put(transition.from.port, transition.from);
                }
                if (transition.to != null) {
                  endpoints.put(transition.to.port, transition.to);
                }
              }
            }
            if (!data.data.goalBlock.isBlockedAt(offset)) {
              for (StatisticsPayload group : flow.groups) {
                for (int k = 0; k < group.entries.length; k++) {
                  EndpointTiming timing = group.entries[k];
                  if (timing.endpoint != null) {
                    endpoints.put(timing.endpoint.port, timing.endpoint);
                  }
                }
              }
            }
            // A flow with nothing to reference, such as one with only noop transitions and no
            // groups, writes no Flow element, so no endElement is owed for it.
            if (endpoints.size() == 0) {
              continue;
            }
            XmlWriters.writeElement(writer, "Flow", "name", flow.name);
            for (Endpoint waypoint : endpoints.values()) {
              XmlWriters.writeFullElement(writer, "Wp",
                  "id", Integer.toString(waypoint.port),
                  "name", waypoint.host);
            }
            if (!data.data.transitionBlock.isBlockedAt(offset)) {
              for (Transition transition : flow.transitions.values()) {
                if (!transition.isNoop()) {
                  XmlWriters.writeFullElement(writer, "T",
                      "from", transition.from == null ? null : Integer.toString(transition.from.port),
                      "to", transition.to == null ? null : Integer.toString(transition.to.port),
                      "count", Integer.toString(transition.count),
                      "time", Long.toString(transition.time),
                      "sync", target == StorageTarget.Storage ? Integer.toString(transition.sync) : null);
                }
              }
            }
            if (!data.data.goalBlock.isBlockedAt(offset)) {
              for (StatisticsPayload group : flow.groups) {
                // Each group becomes "port:ms" pairs joined by ";", the format parseFlow reads,
                // with the duration cast to int milliseconds.
                String order = Strings.join(group.entries, ";", new Formatter<EndpointTiming, String>() {
                  @Override
                  public String format(EndpointTiming data) throws Exception {
                    return data.endpoint.port + ":" + ((int) data.duration.getMillis());
                  }
                });
                XmlWriters.writeFullElement(writer, "G", "name", group.productKey, "order", order);
              }
            }
            writer.endElement(); // flow
          }
        }
        if (!data.data.exceptionBlock.isBlockedAt(offset)) {
          for (ExceptionInfo entry : session.entries) {
            ExceptionInfo current = entry;
            // An exception and its inner chain are written as nested open elements, at most 10
            // deep, with the stack trace as element text. The second loop walks the same chain
            // with the same limit, so it closes exactly as many. A chain of 3 opens and closes 3,
            // while a chain of 12 writes only the first 10.
            for (int j = 0; current != null && j < 10; j++, current = current.innerException) {
              XmlWriters.writeElement(writer, "Exception",
                  "time", Long.toString(current.timestamp.getTicks()),
                  "type", current.typeName,
                  "message", current.message,
                  "info", current.source,
                  current.stackTrace);
            }
            for (int j = 0; entry != null && j < 10; j++, entry = entry.innerException) {
              writer.endElement();
            }
          }
        }
        session.exceptions.writeTo(writer);
        writer.endElement(); // session
      }
    }
    writer.endElement(); // stats
  }
}
