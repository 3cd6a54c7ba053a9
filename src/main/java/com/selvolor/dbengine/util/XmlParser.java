package com.selvolor.dbengine.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes the elements of an XML text to an XmlInterface, over the JDK's SAX parser.
 * 
 * With attributes enabled, handleAttributes is called when an element starts, with the element
 * name, a null value and its attributes (an empty map if it has none). handleNode is called when
 * an element ends, with its text (CDATA included), if that text is not blank.
 */
public class XmlParser {

	private XmlInterface m_xiHandler;
	private boolean m_bAttributes = false;
	private boolean m_bValidate = false;
	private List m_ltText = new ArrayList();

	public XmlParser(XmlInterface xiHandler) {
		m_xiHandler = xiHandler;
	}

	public void enableAttributes() {
		m_bAttributes = true;
	}

	/**
	 * Returns false when the text is not well-formed, or, with bValidate, not valid for its DTD.
	 */
	public boolean StartParseContent(String sContent, boolean bValidate) {
		m_bValidate = bValidate;
		m_ltText.clear();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(bValidate);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(sContent)), new NodeHandler());
			return true;
		} catch (Exception e) {
			System.out.println("XmlParser: " + e.getMessage());
			return false;
		}
	}

	public interface XmlInterface {
		public void handleNode(String sName, String sValue);
		public void handleAttributes(String sName, String sValue, Map mpAttrs);
	}

	private class NodeHandler extends DefaultHandler {
		public void startElement(String sUri, String sLocalName, String sName, Attributes attrs) {
			m_ltText.add(new StringBuffer());
			if (m_bAttributes) {
				Map mpAttrs = new HashMap();
				for (int i = 0; i < attrs.getLength(); i++) {
					mpAttrs.put(attrs.getQName(i), attrs.getValue(i));
				}
				m_xiHandler.handleAttributes(sName, null, mpAttrs);
			}
		}

		public void characters(char[] ch, int nStart, int nLength) {
			if (m_ltText.size() > 0) {
				((StringBuffer) m_ltText.get(m_ltText.size() - 1)).append(ch, nStart, nLength);
			}
		}

		public void endElement(String sUri, String sLocalName, String sName) {
			String sValue = m_ltText.remove(m_ltText.size() - 1).toString();
			if (sValue.trim().length() > 0) {
				m_xiHandler.handleNode(sName, sValue);
			}
		}

		/**
		 * Validation errors stop the parse only when validating was asked for.
		 */
		public void error(SAXParseException e) throws SAXParseException {
			if (m_bValidate) {
				throw e;
			}
		}
	}
}
