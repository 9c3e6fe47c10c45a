/*
 * Thin DOM helpers: parse a stream or a file into a Document, then read direct child elements,
 * optional attributes and trimmed text.
 */
package xtvapps.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleXML {

	/**
	 * Closes is in every case. I/O errors pass through unchanged, while any other failure, such as
	 * malformed XML or parser setup, is wrapped in ParserException.
	 */
	public static Document parse(InputStream is) throws IOException, ParserException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ParserException(e);
		} finally {
			is.close();
		}
	}

	public static Document parse(File file) throws IOException, ParserException {
		return parse(new FileInputStream(file));
	}

	/**
	 * Matches only direct children, by exact node name, in document order. Text and comment nodes
	 * are skipped, and no match gives an empty list.
	 */
	public static List<Element> getElements(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(name)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * Returns null for an absent attribute, where DOM getAttribute would give an empty string, so
	 * callers can tell absent from empty.
	 */
	public static String getAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case. "yes" or "1" gives false,
	 * not defaultValue.
	 */
	public static boolean getBoolAttribute(Element element, String name, boolean defaultValue) {
		String value = getAttribute(element, name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Returns the text of all descendants joined together, with leading and trailing whitespace
	 * removed.
	 */
	public static String getText(Element element) {
		return element.getTextContent().trim();
	}
}
