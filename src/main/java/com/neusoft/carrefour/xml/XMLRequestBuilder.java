/*
 * Builds an XML request as text in one growing buffer, ending each tag line with CRLF; callers
 * pair addBodyStart with addBodyEnd, and values are appended as given.
 */
package com.neusoft.carrefour.xml;

public class XMLRequestBuilder {
	private StringBuilder str;
	
	public XMLRequestBuilder(){
		str = new StringBuilder(2000);
	}
	
	public StringBuilder getRequestXML(){
		return str;
	}

	public void addBodyStart(String bodyStartLable) {
		str.append("<"+bodyStartLable+">");
		newLine();
	}
	
	public void addBodyEnd(String bodyEndLable) {
		str.append("</"+bodyEndLable+">");
		newLine();
	}
	
	public void addKeyValue(String key,String value){
		str.append("<" + key + ">");
		str.append(value);
		str.append("</" + key + ">");
		newLine();
	}
	
	private void newLine(){
		str.append("\r\n");
	}
}
