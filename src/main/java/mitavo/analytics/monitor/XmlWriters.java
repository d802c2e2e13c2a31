package mitavo.analytics.monitor;

import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlWriters {

    static XmlWriter createWriter(OutputStream stream) {
        return new XmlWriter(stream);
    }

    /**
     * Starts an element and leaves it open. args are attribute name and value pairs, and a pair
     * with a null value is left out. With an odd count the last one is the element's text.
     */
    static void writeElement(XmlWriter writer, String name, String... args) {
        writer.startElement(name);
        for (int i = 0; i + 1 < args.length; i += 2) {
            writer.writeValue(args[i], args[i + 1]);
        }
        if (args.length % 2 == 1) {
            writer.writeText(args[args.length - 1]);
        }
    }

    static void writeFullElement(XmlWriter writer, String name, String... args) {
        writeElement(writer, name, args);
        writer.endElement();
    }

    /**
     * The element's own text, without the text of its child elements.
     */
    static String getText(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }
}
