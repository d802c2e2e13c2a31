/*
 * Moves a ReportDocument to and from XML. writeDocument emits a Policy element holding Info
 * (redirect URI, cookie, installation id), Data (restriction id plus one child per blocked
 * category), a Transmission block, and Settings (the revision plus only those limits not at their
 * defaults); writeStats writes Stats on its own. readDocument finds the same elements with
 * selectNode paths and fills the given report in place. A missing element or empty attribute
 * leaves its field unchanged. Block times are stored as wall-clock milliseconds by shifting each
 * monotonic TimeSpan by calendar time minus now, and readBlock shifts back, so calendar and now
 * should be read at the same moment. A bad number in Info, Data or Settings throws out of
 * readDocument after the earlier fields are already set.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ReportXml {
    /**
     * DOM getAttribute returns "" for a missing attribute, so the handler runs only for a present,
     * non-empty value on an Element. Any exception from the handler, such as
     * NumberFormatException, propagates to the caller.
     */
    private static void applyAttribute(Node node, String name, AttributeHandler handler) throws Exception {
        if (node instanceof Element) {
            Element element = (Element) node;
            String value = element.getAttribute(name);
            if (value != null && value.length() > 0) {
                handler.handle(value);
            }
        }
    }

    /**
     * Maps both a missing and an empty attribute to null, so callers need one null check.
     */
    private static String getAttributeValue(Node node, String name) throws Exception {
        if (node instanceof Element) {
            Element element = (Element) node;
            String value = element.getAttribute(name);
            return (value != null && value.length() > 0)
                    ? value
                    : null;
        }
        return null;
    }

    /**
     * Changes target only when all three attributes parse. Because parseLongInto and parseIntInto
     * accept digits only, any negative or signed stored value leaves the block as it was. A null
     * node, meaning the element is absent, is ignored.
     */
    private static void readBlock(Node node, Calendar calendar, TimeSpan now, BlockingState target) throws Exception {
        if (node != null) {
            final String start = getAttributeValue(node, "blockstart");
            final String until = getAttributeValue(node, "blockuntil");
            final String reason = getAttributeValue(node, "blocktype");

            final long[] start1 = new long[1];
            final long[] until1 = new long[1];
            final int[] reason1 = new int[1];

            if (
                    VersionParser.parseLongInto(start, start1) &&
                            VersionParser.parseLongInto(until, until1) &&
                            VersionParser.parseIntInto(reason, reason1)) {
                long s = start1[0];
                long u = until1[0];

                // Example: calendar at 1,000,000 ms, now at 5,000 ms and blockstart 1,002,000 give
                // raw 2,000 and a start of 7,000 on the monotonic clock.
                long time = calendar.getTimeInMillis();

                // Stored times are wall-clock; convert them to the monotonic clock
                TimeSpan start2;
                // A stored start of 0 becomes TimeSpan.ZERO rather than being shifted.
                if (s > 0) {
                    long raw = s - time;
                    long adjusted = now.getMillis() + raw;
                    start2 = TimeSpan.fromMillis(adjusted);
                } else {
                    start2 = TimeSpan.ZERO;
                }

                TimeSpan until2;
                // The end is converted only when the stored start is nonzero; with a start of 0
                // the end is ZERO whatever blockuntil held.
                if (s != 0) {
                    long raw = u - time;
                    long adjusted = now.getMillis() + raw;
                    until2 = TimeSpan.fromMillis(adjusted);
                } else {
                    until2 = TimeSpan.ZERO;
                }

                target.start = start2;
                target.end = until2;
                target.reason = reason1[0];
            }
        }
    }

    /**
     * Writes nothing unless the state is blocked at now, so on the next read the category keeps
     * whatever the report already had.
     */
    private static void writeBlock(XmlWriter writer, final String name, Calendar calendar, TimeSpan now, BlockingState state) throws Exception {
        if (state.isBlockedAt(now)) {
            long blockStart = state.start.getMillis();
            // Inverse of readBlock: a start of 7,000 ms with now 5,000 and calendar 1,000,000 is
            // written as 1,002,000. Reading it back with the same calendar and now gives 7,000
            // again.
            long start = calendar.getTimeInMillis() + blockStart - now.getMillis();
            long blockEnd = state.end.getMillis();
            long until = calendar.getTimeInMillis() + blockEnd - now.getMillis();

            XmlWriters.writeFullElement(
                    writer,
                    name,
                    "blockstart",
                    Long.toString(start),
                    "blockuntil",
                    Long.toString(until),
                    "blocktype",
                    Integer.toString(state.reason)
            );
        }
    }

    /**
     * Default-valued settings are skipped, so a settings attribute appears only for limits that
     * were changed.
     */
    private static void writeOptionalInt(XmlWriter writer, String name, SettingValue<Integer> value) {
        if (false == value.isDefault()) {
            Integer objectValue = value.getValue();
            writer.writeValue(name, Integer.toString(objectValue));
        }
    }

    /**
     * Same as writeOptionalInt, for the long-valued interval settings.
     */
    private static void writeOptionalLong(XmlWriter writer, String name, SettingValue<Long> value) {
        if (false == value.isDefault()) {
            Long objectValue = value.getValue();
            writer.writeValue(name, Long.toString(objectValue));
        }
    }

    /**
     * startCount fills stats.sessionCount and resId fills data.restrictionId. readDocument also sets
     * data.restrictionId from the Data version, so whichever runs later wins.
     */
    static void readStats(XmlDocument doc, final ReportDocument report) throws Exception {
        // With no Stats node both counters keep their values. A non-numeric startCount throws
        // before resId is read.
        Node selectNode1 = doc.selectNode("//Stats");
        if (null != selectNode1) {
            applyAttribute(selectNode1, "startCount", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    report.stats.sessionCount = Integer.parseInt(value);
                }
            });
            applyAttribute(selectNode1, "resId", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    report.data.restrictionId = Integer.parseInt(value);
                }
            });
        }
    }

    /**
     * Both attributes are always written, including the starting values 0 and whatever
     * restrictionId holds. The endElement call closes the Stats element that writeElement opened.
     */
    static void writeStats(XmlWriter writer, ReportDocument report) throws Exception {
        XmlWriters.writeElement(
                writer,
                "Stats",
                "startCount",
                Integer.toString(report.stats.sessionCount),
                "resId",
                Integer.toString(report.data.restrictionId)
        );
        writer.endElement();
    }

    /**
     * Reads in the order Info, Data, Transmission, Settings. A thrown parse error stops the read,
     * so later sections keep their previous values.
     */
    static void readDocument(XmlDocument doc, final ReportDocument report, Calendar calendar, TimeSpan now) throws Exception {
        final InstallationInfo info = report.info;
        Node node = doc.selectNode("//Info");
        if (node != null) {
            applyAttribute(node, "alturi", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // A malformed alturi throws URISyntaxException here, and cookie, localid and
                    // every later section are then left unread.
                    info.redirectUri = new URI(value);
                }
            });
            applyAttribute(node, "cookie", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    info.cookie = value;
                }
            });
            applyAttribute(node, "localid", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // Overwrites the installation id generated when InstallationInfo was created.
                    info.installationId = value;
                }
            });
        }

        Node dataNode = doc.selectNode("//Data");
        if (dataNode != null) {
            final BlockingSnapshot data = report.data;
            // An absent or empty version keeps the current restriction id.
            String v = getAttributeValue(dataNode, "version");
            // A non-numeric version throws NumberFormatException before any of the Data blocks
            // below are read.
            if (v != null) {
                data.restrictionId = Integer.parseInt(v);
            }
            // readBlock ignores a null node, so a category with no element keeps its current block
            // state.
            readBlock(doc.selectNode("//Data/Sessions"), calendar, now, data.sessionBlock);
            readBlock(doc.selectNode("//Data/Exceptions"), calendar, now, data.exceptionBlock);
            readBlock(doc.selectNode("//Data/FeatureUsages"), calendar, now, data.featureBlock);
            readBlock(doc.selectNode("//Data/FeatureValues"), calendar, now, data.featureValueBlock);
            readBlock(doc.selectNode("//Data/FeatureTiming"), calendar, now, data.featureTimingBlock);
        }

        // Read from its own path, so it is applied even when the Data element is absent.
        readBlock(doc.selectNode("//Transmission"), calendar, now, report.transmission);
        Node settingsNode = doc.selectNode("//Settings");
        if (null != settingsNode) {

            final LimitSettings limits = report.settings;
            // The revision is assigned directly; every limit below goes through setTemporary
            // instead.
            applyAttribute(settingsNode, "version", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.revision = Integer.parseInt(value);
                }
            });
            applyAttribute(settingsNode, "maxStackTrace", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.stackTraceLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxExceptionExtraInfo", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.extraInfoLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxExceptionMessage", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.exceptionMessageLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxNestedExceptions", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.nestedExceptionLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxFeatureIdSize", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.featureNameLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxSessions", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // maxSessions fills batchLimit.
                    limits.batchLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxSessionExceptions", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.sessionExceptionLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxSessionFeatureValues", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.featureValueLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxInstallationPropertyKeySize", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.propertyKeyLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxInstallationProperties", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.propertyCountLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxInstallationSettingsHashMapToStore", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // maxInstallationSettingsHashMapToStore fills messageLimit.
                    limits.messageLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxStorageSizeInKB", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.sizeLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxInstallationIDSize", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.installationIdLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxMessageAttempts", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.attemptLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "retrySendInterval", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // The two intervals parse as long, so values above the int range are accepted
                    // here, while the int-valued limits would throw on them.
                    limits.retrySendInterval.setTemporary(Long.parseLong(value));
                }
            });
            applyAttribute(settingsNode, "autoSendInterval", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.autoSendInterval.setTemporary(Long.parseLong(value));
                }
            });
            applyAttribute(settingsNode, "maxBandwidthUsagePerDayInKB", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.bandwidthLimitKb.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "minSecondsBetweenForceSync", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // minSecondsBetweenForceSync fills windowSeconds.
                    limits.windowSeconds.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxDataPayloadSizeKB", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.bufferLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxFlowNameLength", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // maxFlowNameLength fills pageLimit.
                    limits.pageLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxWaypointNameLength", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.waypointNameLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxLicenseIDSize", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // maxLicenseIDSize fills sessionLimit, and maxLicenseTypeSize below fills
                    // trackingLimit.
                    limits.sessionLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxLicenseTypeSize", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.trackingLimit.setTemporary(Integer.parseInt(value));
                }
            });
            // Reads maxDataPayloadSizeKB into bufferLimit again, with the same value the earlier
            // handler set.
            applyAttribute(settingsNode, "maxDataPayloadSizeKB", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.bufferLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxNumberOfLicenseInfos", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    // maxNumberOfLicenseInfos fills nameLimit, maxFlowQueueLength fills tagLimit
                    // and maxGoalsInFlow fills payloadLimit.
                    limits.nameLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxFlowQueueLength", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.tagLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxFlowsInSession", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.flowLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxGoalsInFlow", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.payloadLimit.setTemporary(Integer.parseInt(value));
                }
            });
            applyAttribute(settingsNode, "maxTransitionsInFlow", new AttributeHandler() {
                @Override
                public void handle(String value) throws Exception {
                    limits.transitionLimit.setTemporary(Integer.parseInt(value));
                }
            });
        }
    }

    /**
     * Policy opens first and is closed by the final endElement, so Info, Data, Transmission and
     * Settings are its children. The calendar and now passed in set the wall-clock shift for every
     * block.
     */
    static void writeDocument(XmlWriter writer, ReportDocument report, Calendar calendar, TimeSpan now) throws Exception {
        XmlWriters.writeElement(writer, "Policy");

        // An empty cookie is written as null, like an absent redirectUri. On read, an empty attribute
        // is ignored, so the cookie comes back as "".
        XmlWriters.writeElement(
                writer,
                "Info",
                "alturi",
                (report.info.redirectUri == null) ? null : report.info.redirectUri.toString(),
                "cookie",
                Strings.isNullOrEmpty(report.info.cookie) ? null : report.info.cookie,
                "localid",
                report.info.installationId);


        // Closes Info, which carries only attributes.
        writer.endElement();

        // The Data element and its version attribute are always written, even when no category
        // below is blocked.
        XmlWriters.writeElement(writer, "Data", "version", Integer.toString(report.data.restrictionId));
        writeBlock(writer, "Sessions", calendar, now, report.data.sessionBlock);
        writeBlock(writer, "Exceptions", calendar, now, report.data.exceptionBlock);
        writeBlock(writer, "FeatureUsages", calendar, now, report.data.featureBlock);
        writeBlock(writer, "FeatureValues", calendar, now, report.data.featureValueBlock);
        writeBlock(writer, "FeatureTiming", calendar, now, report.data.featureTimingBlock);

        // Closes Data after the category blocks, matching the //Data/... paths that readDocument
        // queries.
        writer.endElement();

        // Written outside Data, matching the //Transmission path read back in readDocument.
        writeBlock(writer, "Transmission", calendar, now, report.transmission);

        LimitSettings settings = report.settings;

        // The revision is always written, while each limit below appears only when it is not at
        // its default.
        XmlWriters.writeElement(writer, "Settings", "version", Integer.toString(settings.revision));
        writeOptionalInt(writer, "maxStackTrace", settings.stackTraceLimit);
        writeOptionalInt(writer, "maxExceptionExtraInfo", settings.extraInfoLimit);
        writeOptionalInt(writer, "maxExceptionMessage", settings.exceptionMessageLimit);
        writeOptionalInt(writer, "maxNestedExceptions", settings.nestedExceptionLimit);
        writeOptionalInt(writer, "maxFeatureIdSize", settings.featureNameLimit);
        writeOptionalInt(writer, "maxSessions", settings.batchLimit);
        writeOptionalInt(writer, "maxSessionExceptions", settings.sessionExceptionLimit);
        writeOptionalInt(writer, "maxSessionFeatureValues", settings.featureValueLimit);
        writeOptionalInt(writer, "maxInstallationPropertyKeySize", settings.propertyKeyLimit);
        writeOptionalInt(writer, "maxInstallationProperties", settings.propertyCountLimit);
        writeOptionalInt(writer, "maxInstallationSettingsHashMapToStore", settings.messageLimit);
        writeOptionalInt(writer, "maxStorageSizeInKB", settings.sizeLimit);
        writeOptionalInt(writer, "maxInstallationIDSize", settings.installationIdLimit);
        writeOptionalInt(writer, "maxMessageAttempts", settings.attemptLimit);
        // These two intervals go through the long writer, to match the Long.parseLong used when
        // they are read.
        writeOptionalLong(writer, "retrySendInterval", settings.retrySendInterval);
        writeOptionalLong(writer, "autoSendInterval", settings.autoSendInterval);
        writeOptionalInt(writer, "maxBandwidthUsagePerDayInKB", settings.bandwidthLimitKb);
        writeOptionalInt(writer, "minSecondsBetweenForceSync", settings.windowSeconds);
        writeOptionalInt(writer, "maxDataPayloadSizeKB", settings.bufferLimit);
        writeOptionalInt(writer, "maxFlowNameLength", settings.pageLimit);
        writeOptionalInt(writer, "maxWaypointNameLength", settings.waypointNameLimit);
        writeOptionalInt(writer, "maxLicenseIDSize", settings.sessionLimit);
        writeOptionalInt(writer, "maxLicenseTypeSize", settings.trackingLimit);
        writeOptionalInt(writer, "maxNumberOfLicenseInfos", settings.nameLimit);
        writeOptionalInt(writer, "maxFlowQueueLength", settings.tagLimit);
        writeOptionalInt(writer, "maxFlowsInSession", settings.flowLimit);
        writeOptionalInt(writer, "maxGoalsInFlow", settings.payloadLimit);
        writeOptionalInt(writer, "maxTransitionsInFlow", settings.transitionLimit);
        // Closes Settings; the next endElement closes Policy.
        writer.endElement();


        writer.endElement();
    }

    /**
     * Receives a non-empty attribute value. Its exceptions pass unchanged through applyAttribute
     * to the reader.
     */
    interface AttributeHandler {
        void handle(String value) throws Exception;
    }
}
