package de.mirator.reachability.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers to read XML files with XPath.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Parses an XML file.
     *
     * @param path the file path, may be null
     * @return the document, or null if the file is missing or not well formed
     */
    public static Document loadDocument(String path) {
        // Missing, unreadable or folder paths return null without a log line; only parse errors
        // are logged.
        if (!ExternFileUtil.isAccessible(path)) {
            return null;
        }
        try {
            // The default factory is not namespace aware, so XPath names match the elements'
            // literal names.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            OutputUtil.error("Unable to parse XML file '" + path + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the trimmed text of the first element the XPath finds, or null if it finds none
     */
    public static String getTextContent(Document document, String xPath) {
        List<Element> elements = elementListByXPath(document, xPath);
        if (elements.isEmpty()) {
            return null;
        }
        // getTextContent joins the text of all descendants, so text in nested elements is
        // included.
        return elements.get(0).getTextContent().trim();
    }

    /**
     * @return the number in the first element the XPath finds, or 0 if there is none
     */
    public static int getIntegerContent(Document document, String xPath) {
        String text = getTextContent(document, xPath);
        // A missing element, an empty one and a literal 0 all give 0, so callers cannot tell them
        // apart.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            // For example, "42" gives 42, while "4.2" or a value beyond the int range is logged
            // and gives 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            OutputUtil.error("Value '" + text + "' at '" + xPath + "' is not a number");
            return 0;
        }
    }

    /**
     * @param document the document, may be null
     * @return the elements the XPath finds, in document order; empty for a null document or a
     *         bad expression
     */
    public static List<Element> elementListByXPath(Document document, String xPath) {
        List<Element> result = new ArrayList<Element>();
        if (document == null) {
            return result;
        }
        try {
            // An expression that does not give a node set, such as count(), throws here and leaves
            // the list empty.
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xPath, document,
                    XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                // Attribute and text nodes are dropped, so an XPath ending in @name or text()
                // gives an empty list.
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    result.add((Element) nodes.item(i));
                }
            }
        } catch (XPathExpressionException e) {
            OutputUtil.error("Invalid XPath '" + xPath + "': " + e.getMessage());
        }
        return result;
    }
}
