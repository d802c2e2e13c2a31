package mitavo.analytics.monitor;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed XML document with XPath lookups. The node lists are empty, never null, when nothing
 * matches; the single-node lookups return null then.
 */
class XmlDocument {

    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    XmlDocument(InputStream stream) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    }

    NodeList selectNodes(String path) throws XPathExpressionException {
        return selectNodesFrom(path, document);
    }

    /**
     * The path is relative to context, so "Feature" gives the Feature children of context.
     */
    NodeList selectNodesFrom(String path, Node context) throws XPathExpressionException {
        return (NodeList) xpath.evaluate(path, context, XPathConstants.NODESET);
    }

    Node selectNode(String path) throws XPathExpressionException {
        NodeList nodes = selectNodes(path);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    Element selectElement(String path) throws XPathExpressionException {
        Node node = selectNode(path);
        return node instanceof Element ? (Element) node : null;
    }
}
