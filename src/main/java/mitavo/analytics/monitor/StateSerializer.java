/*
 * Converts policy, statistics meta data and session history to and from XML byte arrays. The
 * deserialize methods wrap the bytes in an XmlDocument and hand it to ReportXml or
 * StatisticsSerializer, which either fill the given ReportDocument or build a StateHistory. The
 * serialize methods all follow one shape: start a document, write the Analytics element with the
 * monitorversion value, delegate the body, end, flush and take the bytes.
 */
package mitavo.analytics.monitor;

import mitavo.analytics.monitor.StatisticsSerializer.ExportScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

class StateSerializer {

    static StateHistory deserializeState(byte[] rawState, Calendar loadTime, TimeSpan now) throws Exception {

        StateHistory state = null;
        // A null buffer yields an empty history rather than an error.
        if (rawState == null) {
            state = new StateHistory();
        } else {

            state = new StateHistory();
            ByteArrayInputStream bs = new ByteArrayInputStream(rawState);
            // Parse failures propagate to the caller as exceptions.
            XmlDocument xml = new XmlDocument(bs);
            state = StatisticsSerializer.parseStatistics(xml, loadTime, now);

        }
        return state;
    }

    static void deserializeMetaData(byte[] rawState, ReportDocument policy) throws Exception {

        // Does nothing when either argument is null, leaving the policy's stats as they were.
        if (rawState != null && policy != null) {

            ByteArrayInputStream bs = new ByteArrayInputStream(rawState);
            XmlDocument xml = new XmlDocument(bs);
            ReportXml.readStats(xml, policy);
        }
    }

    static void deserializePolicy(byte[] rawState, ReportDocument policy, Calendar loadTime, TimeSpan now) throws Exception {

        // A null buffer leaves policy unchanged.
        if (rawState != null) {
            ByteArrayInputStream bs = new ByteArrayInputStream(rawState);
            XmlDocument xml = new XmlDocument(bs);

            ReportXml.readDocument(xml, policy, loadTime, now);
        }
    }

    static byte[] serializeMetaData(int version, ReportDocument policy) throws Exception {

        byte[] data = null;
        ByteArrayOutputStream ms = new ByteArrayOutputStream();

        XmlWriter writer = XmlWriters.createWriter(ms);
        writer.startDocument();

        // start root node
        XmlWriters.writeElement(writer, "Analytics", "monitorversion", Integer.toString(version));

        // store the new snapshot        
        ReportXml.writeStats(writer, policy);

        writer.endDocument();
        // flush runs before toByteArray so any output the writer still buffers reaches ms.
        writer.flush();
        data = ms.toByteArray();
        return data;
    }

    static byte[] serializePolicy(int version, ReportDocument policy, Calendar now, TimeSpan span) throws Exception {

        byte[] data = null;
        ByteArrayOutputStream ms = new ByteArrayOutputStream();

        XmlWriter writer = XmlWriters.createWriter(ms);
        writer.startDocument();

        // start root node
        XmlWriters.writeElement(writer, "Analytics", "monitorversion", Integer.toString(version));

        // store the new snapshot        
        ReportXml.writeDocument(writer, policy, now, span);

        writer.endDocument();
        writer.flush();
        data = ms.toByteArray();
        return data;
    }

    /**
     * scope chooses how much of the history StatisticsSerializer writes; StateStorage tries
     * narrower scopes when the result is too large.
     */
    static byte[] serializeSessions(int version, ReportDocument policy, StateHistory state, Calendar now, TimeSpan span, ExportScope scope) throws Exception {
        byte[] data = null;
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        XmlWriter writer = XmlWriters.createWriter(ms);
        writer.startDocument();

        // start root node
        XmlWriters.writeElement(writer, "Analytics", "monitorversion", Integer.toString(version));

        // store the new snapshot        
        StatisticsSerializer.writeStatistics(writer, state, now, span, StatisticsSerializer.StorageTarget.Storage, policy, scope);

        writer.endDocument();
        writer.flush();
        data = ms.toByteArray();
        return data;
    }
}
