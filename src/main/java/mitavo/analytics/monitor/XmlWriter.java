package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Writes XML text. The text is buffered, and flush or endDocument hand it to the
 * stream as UTF-8, so only those two can fail.
 */
class XmlWriter {

    private final OutputStream stream;
    private final StringBuilder buffer = new StringBuilder();
    private final ArrayDeque<String> openElements = new ArrayDeque<String>();
    private boolean startTagOpen;

    XmlWriter(OutputStream stream) {
        this.stream = stream;
    }

    void startDocument() {
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    void startElement(String name) {
        closeStartTag();
        buffer.append('<').append(name);
        openElements.push(name);
        startTagOpen = true;
    }

    /**
     * Adds an attribute to the element just started; a null value is left out.
     */
    void writeValue(String name, String value) {
        if (!startTagOpen) {
            throw new IllegalStateException("No start tag is open for attribute " + name);
        }
        if (value != null) {
            buffer.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
        }
    }

    void writeText(String text) {
        if (text != null) {
            closeStartTag();
            buffer.append(escape(text, false));
        }
    }

    void endElement() {
        String name = openElements.pop();
        if (startTagOpen) {
            buffer.append("/>");
            startTagOpen = false;
        } else {
            buffer.append("</").append(name).append('>');
        }
    }

    /**
     * Ends every element still open, then flushes.
     */
    void endDocument() throws IOException {
        while (!openElements.isEmpty()) {
            endElement();
        }
        flush();
    }

    void flush() throws IOException {
        stream.write(buffer.toString().getBytes("UTF-8"));
        buffer.setLength(0);
        stream.flush();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            buffer.append('>');
            startTagOpen = false;
        }
    }

    /**
     * Characters XML cannot hold are dropped; line breaks and tabs in attributes are kept as
     * character references, so they read back unchanged.
     */
    private static String escape(String value, boolean attribute) {
        String text = Strings.stripControlChars(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
