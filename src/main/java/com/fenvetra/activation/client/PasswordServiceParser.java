/*
 * A SAX handler that fills a PasswordRequest from the service's XML reply. Each parseDocument call
 * starts a fresh request and parses the whole stream into it. characters keeps the latest text
 * seen, and endElement copies that text into the field named by the closing tag. Elements that are
 * not recognized are ignored, and a missing element leaves the field's default, such as resultcode
 * 503. Because request and tempval are instance fields, one parser must not run two parses at
 * once.
 */
package com.fenvetra.activation.client;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The PasswordServiceParser class is used internally by the
 * PasswordService implementations to convert an XML document that is returned by
 * PasswordService request.
 * 
 * 
 */
public class PasswordServiceParser extends DefaultHandler {

	private PasswordRequest request;
	private String tempval;

	public PasswordServiceParser() {
	}

	// Parse the document that was received and return the result.
	public PasswordRequest parseDocument(InputStream xmlStream)
			throws SAXException, ParserConfigurationException, IOException {

		request = new PasswordRequest();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// These features turn off resolution of external entities, so the reply cannot pull in
		// outside files or URLs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		parser.parse(xmlStream,this);

		return request;
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Holds only the text from the most recent characters call before the element closes.
		tempval = new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Tag names match case-insensitively, so both ResultCode and resultcode fill the result
		// code.
		if (qName.equalsIgnoreCase("name")) {
			request.userName = tempval.trim();
		}
		if (qName.equalsIgnoreCase("organization")) {
			request.orgName = tempval.trim();
		}
		if (qName.equalsIgnoreCase("registered")) {
			// Only the exact text true, in any case, sets the flag, because this value is not
			// trimmed.
			request.registered = tempval.equalsIgnoreCase("true");
		}
		if (qName.equalsIgnoreCase("temp")) {
			request.temporary = tempval.equalsIgnoreCase("true");
		}
		if (qName.equalsIgnoreCase("password")) {
			request.password = tempval.trim();
		}
		if (qName.equalsIgnoreCase("resulttype")) {
			request.resulttype = tempval.trim();
		}
		if (qName.equalsIgnoreCase("resultcode")) {
			// Non-numeric text throws NumberFormatException out of parse.
			request.resultcode = Integer.parseInt(tempval.trim());
		}
		if (qName.equalsIgnoreCase("message")) {
			request.message = tempval.trim();
		}
	}
}
