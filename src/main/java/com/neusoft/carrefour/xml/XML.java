/*
 * Parses XML from a stream with SAX into a Doc, which maps uppercase dotted path keys to lists of
 * elements. DataHandler builds each key from the parent's key, the parent's index and the
 * element's own name. For example, the second item under root is stored at "ROOT.ITEM", and its
 * name child at "ROOT.ITEM[1].NAME". When parsing fails, readXML closes the stream and rebuilds
 * the reader. Once per XML object, it then rereads the file at path through checkXml, which turns
 * stray '<' and '&' in element text into '?', and parses that again.
 */
package com.neusoft.carrefour.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML实现类
 * 
 * @description
 * 
 */
public class XML {
	private static final boolean LOG = false;

	private XMLReader mXMLReader = null;
	/**
	 * The Doc being filled; DataHandler writes into it during parse, so one instance runs one
	 * parse at a time.
	 */
	private Doc mDoc = null;
	/**
	 * Entity prefixes that replaceCoreChar keeps; an '&' starting any other text becomes '?'.
	 */
	private String[] mCatemp = new String[] { "&lt;", "&gt;", "&amp;",
			"&apos;", "&quot;", "&#xd;" };
	/**
	 * Allows the file repair pass only once per XML object; it is never set back, so later parse
	 * errors get no retry.
	 */
	private boolean isCheckXml = true;

	/**
	 * One DataHandler serves as DTD, content, entity and error handler; if setup throws,
	 * mXMLReader stays null and readXML then returns null from its general catch.
	 */
	public XML() {
		DataHandler dataHandler = new DataHandler();
		try {
			mXMLReader = SAXParserFactory.newInstance().newSAXParser()
					.getXMLReader();
			// namespace processing on, as Android's reader has it, so localName carries the name
			mXMLReader.setFeature("http://xml.org/sax/features/namespaces", true);
			mXMLReader.setDTDHandler(dataHandler);
			mXMLReader.setContentHandler(dataHandler);
			mXMLReader.setEntityResolver(dataHandler);
			mXMLReader.setErrorHandler(dataHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Doc readXML(InputStream inputStream) {
		return this.readXML(inputStream, null);
	}

	/**
	 * Returns null on any failure; path should name a file with the same content as the stream,
	 * since only the retry reads it.
	 */
	public Doc readXML(InputStream inputStream, String path) {
		mDoc = new Doc();
		try {
			InputSource inputSource = new InputSource(inputStream);
			inputSource.setEncoding("UTF-8");
			mXMLReader.parse(inputSource);
		} catch (SAXParseException e) {

			e.printStackTrace();
			mDoc = null;

			/**
			 * 关闭输入流并重建解析器
			 */
			restartXML(inputStream);

			// The recursive call sees isCheckXml false, so a second failure returns null without
			// recursing again.
			if (this.isCheckXml && path != null && path.length() > 0) {
				this.isCheckXml = false;
				InputStream finCheck = checkXml(path);
				if (finCheck != null) {
					mDoc = readXML(finCheck, path);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			mDoc = null;
		}

		return mDoc;
	}

	/**
	 * Closes the failed stream and swaps in a fresh reader with a fresh handler before any retry.
	 */
	private void restartXML(InputStream inputStream) {
		mXMLReader = null;
		DataHandler dataHandler = new DataHandler();
		try {
			inputStream.close();
			mXMLReader = SAXParserFactory.newInstance().newSAXParser()
					.getXMLReader();
			// namespace processing on, as Android's reader has it, so localName carries the name
			mXMLReader.setFeature("http://xml.org/sax/features/namespaces", true);
			mXMLReader.setDTDHandler(dataHandler);
			mXMLReader.setContentHandler(dataHandler);
			mXMLReader.setEntityResolver(dataHandler);
			mXMLReader.setErrorHandler(dataHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file as UTF-8 line by line, trims each line, repairs the text after the first '>',
	 * and returns the rebuilt lines, joined with '\n', as an in-memory stream; returns null if
	 * reading fails.
	 */
	private InputStream checkXml(String path) {
		InputStream inputStream = null;
		BufferedReader in = null;
		InputStream fin = null;
		try {

			inputStream = new FileInputStream(new File(path));

			in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int j = 0;
			StringBuffer sb = new StringBuffer();
			while (true) {
				String strXmlLine = in.readLine();

				if (strXmlLine == null)
					break;

				strXmlLine = strXmlLine.trim();

				if (strXmlLine.trim().length() > 0) {
					// Text ends where a closing tag one char longer than the opening tag begins:
					// for "<a>x&y</a>", '>' is at 2 and '<' at 0, giving substring(3, 10-2-2) =
					// "x&y".
					if (strXmlLine.length() > strXmlLine.indexOf(">") + 1) {
						// 定义节点值
						String strNodeValue = strXmlLine.substring(strXmlLine
								.indexOf(">") + 1,
								strXmlLine.length()
										- (strXmlLine.indexOf(">") - strXmlLine
												.indexOf("<")) - 2);

						strNodeValue = checkCoreNode(strNodeValue);
						// Splicing works because checkCoreNode keeps the length: "<a>" + "x?y" +
						// "</a>".
						strXmlLine = strXmlLine.substring(0,
								strXmlLine.indexOf(">") + 1)
								+ strNodeValue
								+ strXmlLine.substring(
										strXmlLine.indexOf(">") + 1
												+ strNodeValue.length(),
										strXmlLine.length());
					}
				}
				j++;

				sb.append(strXmlLine + "\n");
			}
			fin = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return fin;
	}

	/**
	 * Splits the text on "]]>", repairs each piece outside any CDATA start and copies CDATA
	 * content as is, then pads with '?' or truncates so the result has exactly the input's length.
	 */
	private String checkCoreNode(String strNodeValue) {
		// 装载值
		StringBuffer sbNode = new StringBuffer();

		String[] arrCdata = strNodeValue.split("]]>");
		int intNodelen = 0;
		for (int j = 0; j < arrCdata.length; j++) {
			String fh = "]]>";
			// Running end offset of this piece plus its "]]>", capped at length-1 for the last
			// piece.
			intNodelen = arrCdata[j].length() + intNodelen + 3;

			if (intNodelen > strNodeValue.length()) {
				intNodelen = strNodeValue.length() - 1;
			}
			String strNodeTemp = null;
			// 判断是否有cdata标示
			if (arrCdata[j].indexOf("<![CDATA[") == -1) {

				// A "]]>" found outside CDATA is written as "???": "a]]>b" gives "a???b???", cut
				// to "a???b" at the end.
				if (intNodelen > 0
						&& strNodeValue.substring(0, intNodelen).endsWith(
								"]]>")) {
					fh = "???";
				}
				// 替换核心字符
				strNodeTemp = replaceCoreChar(arrCdata[j]);

			} else {
				// 替换核心字符
				strNodeTemp = replaceCoreChar(arrCdata[j].substring(0,
						arrCdata[j].indexOf("<![CDATA[")));

				strNodeTemp = strNodeTemp
						+ arrCdata[j].substring(
								arrCdata[j].indexOf("<![CDATA["),
								arrCdata[j].length());
			}
			sbNode.append(strNodeTemp);
			sbNode.append(fh);
		}
		if (sbNode.toString().length() <= strNodeValue.length()) {
			int lentemp = strNodeValue.length() - sbNode.toString().length();
			for (int i = 0; i < lentemp; i++) {
				sbNode.append("?");
			}
			return sbNode.toString();
		} else {
			return sbNode.toString().substring(0, strNodeValue.length());
		}
	}

	/**
	 * Every '<' becomes '?', and every '&' becomes '?' unless it starts an entity from mCatemp:
	 * "a&b&lt;" gives "a?b&lt;".
	 */
	private String replaceCoreChar(String replaceValue) {
		boolean benCheck = true;
		// 装载值
		StringBuffer sbValueTemp = new StringBuffer();

		if (replaceValue != null && replaceValue.indexOf("<") != -1) {
			replaceValue = replaceValue.replaceAll("<", "?");
		}
		if (replaceValue != null && replaceValue.indexOf("&") != -1) {

			char[] clchar = replaceValue.toCharArray();
			int claclatleg = clchar.length;
			for (int j = 0; j < claclatleg; j++) {
				if ('&' == clchar[j]) {
					// 切割替换的值
					String strValueCheck = replaceValue.substring(j,
							claclatleg);
					for (int k = 0; k < mCatemp.length; k++) {
						if (strValueCheck.startsWith(mCatemp[k]) == true) {
							benCheck = false;
							break;
						}
					}
					if (benCheck) {
						clchar[j] = '?';
					} else {
						// Reset so the next '&' is checked on its own.
						benCheck = true;
					}
				}
				sbValueTemp.append(clchar[j]);
			}
			replaceValue = sbValueTemp.toString();
		}
		return replaceValue;
	}

	/**
	 * Builds the Doc during parse; mElements holds the open ancestors of mCurrentElement.
	 */
	private class DataHandler extends DefaultHandler {
		private static final String mTag = "XMLDataHandler";

		private Stack<Doc.Element> mElements = null;
		private Doc.Element mCurrentElement = null;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();

			mElements = new Stack<Doc.Element>();
			mCurrentElement = null;
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();

			mElements = null;
			mCurrentElement = null;
		}

		// 不解析外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Every external entity resolves to empty input, so nothing outside the document is
			// read.
			return new InputSource(new StringReader(""));
		}

		/**
		 * The key is the parent's key, plus "[i]" when the parent is not its path's first
		 * occurrence, plus "." and this uppercased name; the root key is its name alone.
		 */
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			String key = "";
			if (mCurrentElement != null) { // is set
				key = mCurrentElement.getExtendKey();
				if (mCurrentElement.getIndex() == 0) {
					key += ".";
				} else {
					key += "[" + String.valueOf(mCurrentElement.getIndex())
							+ "]" + ".";
				}
				mElements.push(mCurrentElement);
			}
			mCurrentElement = mDoc.newElement();
			mCurrentElement.setName(localName);

			mCurrentElement.setExtendKey(key + localName.toUpperCase());

			ArrayList<Doc.Element> elementList = mDoc.getHashMap().get(
					mCurrentElement.getExtendKey());
			// The index is the number of elements already finished under this key, since lists
			// grow only in endElement.
			if (elementList != null) {
				mCurrentElement.setIndex(elementList.size());
			}
			// The map is made only when attributes exist, keyed by uppercased local name.
			for (int i = 0; i < attributes.getLength(); i++) {
				if (i == 0) {
					mCurrentElement.setAttributes(new HashMap<String, String>());
				}
				mCurrentElement.getAttributes().put(
						attributes.getLocalName(i).toUpperCase(),
						attributes.getValue(i));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			String key = mCurrentElement.getExtendKey();

			// The first occurrence starts a new list under its key; later ones append to it.
			if (mCurrentElement.getIndex() == 0) {
				ArrayList<Doc.Element> elementList = new ArrayList<Doc.Element>();
				elementList.add(mCurrentElement);
				mDoc.getHashMap().put(key, elementList);
			} else {
				ArrayList<Doc.Element> elementList = mDoc.getHashMap().get(key);
				elementList.add(mCurrentElement);
			}
			// The root is never popped, so it stays current after its end.
			if (!mElements.isEmpty()) {// is not empty
				mCurrentElement = mElements.pop();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver text in several calls and setValue appends, so whitespace between
			// child tags also joins the parent's value.
			mCurrentElement.setValue(String.valueOf(ch, start, length));
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// DefaultHandler.error does nothing, so recoverable errors are printed and parsing
			// continues.
			super.error(e);
			e.printStackTrace();
		}
	}

	public static class Doc implements Serializable {
		private HashMap<String, ArrayList<Element>> mHashMap = null;

		public Doc() {
			mHashMap = new HashMap<String, ArrayList<Element>>();
		}

		private HashMap<String, ArrayList<Element>> getHashMap() {
			return this.mHashMap;
		}

		private Element newElement() {
			Element element = this.new Element();
			return element;
		}

		/**
		 * Keys are uppercased, so lookup ignores case but must carry indices such as
		 * "ROOT.ITEM[1].NAME"; returns null for an unseen path.
		 */
		public ArrayList<Element> get(String key) {
			ArrayList<Element> element = mHashMap.get(key.toUpperCase());
			return element;
		}

		public class Element implements Serializable {
			private static final String mTag = "XMLElement";

			private String mName = null;
			private HashMap<String, String> mAttributes = null;
			private String mValue = null;
			private String mExtendKey = null;
			private int mIndex = 0;

			private void setName(String name) {
				this.mName = name;
			}

			public String getName() {
				return this.mName;
			}

			private void setAttributes(HashMap<String, String> attributes) {
				this.mAttributes = attributes;
			}

			private HashMap<String, String> getAttributes() {
				return mAttributes;
			}

			public String getAttribute(String attributeName) {
				String attribute = null;
				if (attributeName != null && mAttributes != null) {
					attribute = mAttributes.get(attributeName.toUpperCase());
				}
				return attribute;
			}

			/**
			 * Appends rather than replaces, collecting text split across characters calls.
			 */
			private void setValue(String value) {
				if (this.mValue == null) {
					this.mValue = "";
				}
				this.mValue += value;
			}

			public String getValue() {
				return mValue;
			}

			private void setExtendKey(String extendKey) {
				this.mExtendKey = extendKey;
			}

			private String getExtendKey() {
				return this.mExtendKey;
			}

			private void setIndex(int index) {
				this.mIndex = index;
			}

			private int getIndex() {
				return this.mIndex;
			}

			/**
			 * Builds a child's key from this element's path and index: the second ITEM's
			 * get("name") looks up "ROOT.ITEM[1].NAME".
			 */
			public ArrayList<Element> get(String key) {
				String extendKey = mExtendKey;
				if (mIndex > 0) {
					extendKey += "[" + String.valueOf(mIndex) + "]";
				}
				extendKey += ".";
				extendKey += key.toUpperCase();
				ArrayList<Element> element = mHashMap.get(extendKey);
				return element;
			}

			public void debugInfo() {
				if (this.mAttributes != null) {
					Iterator<String> temp = this.mAttributes.keySet().iterator();
					while (temp.hasNext()) {
						String attributeName = temp.next();
						String attributeValue = this.mAttributes
								.get(attributeName);
					}
				}
			}
		}
	}
}
