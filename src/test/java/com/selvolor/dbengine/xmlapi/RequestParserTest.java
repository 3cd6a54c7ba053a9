/*
 * Feeds one request with a CommunityPlayInfo object_data block to RequestParser and checks where
 * each field lands. The header fields go to the parser, the typed children go to pyInfo with CDATA
 * unwrapped and & kept literal, and ftInfo stays null.
 */
package com.selvolor.dbengine.xmlapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * XmlParser feeding RequestParser: the fields before object_data land in the parser, the ones
 * inside it in the object its class attribute names.
 */
public class RequestParserTest {

	@Test
	public void objectDataGoesToItsObject() {
		String sContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<service_provider>\n"
				+ "<service_request>\n"
				+ "<request_agent>Desktop Client V1.2</request_agent>\n"
				+ "<request_action>AddPlayListItem</request_action>\n"
				+ "<session_id>ff8dac1e8e190908</session_id>\n"
				+ "<object_data class=\"CommunityPlayInfo\">\n"
				+ "<Type type=\"int\">12</Type>\n"
				+ "<Title type=\"String\"><![CDATA[Good Searched & History  News]]></Title>\n"
				+ "<Url type=\"String\"><![CDATA[http://www.sample-host.example/test.php?t1=1&t2=3]]></Url>\n"
				+ "</object_data>\n"
				+ "</service_request>\n"
				+ "</service_provider>\n";

		RequestParser xmls = new RequestParser();
		// startParse returns true when the content parsed.
		assertTrue(xmls.startParse(sContent, false));

		assertEquals("Desktop Client V1.2", xmls.request_agent);
		assertEquals("AddPlayListItem", xmls.request_action);
		assertEquals("ff8dac1e8e190908", xmls.session_id);
		assertNotNull(xmls.pyInfo);
		assertEquals(12, xmls.pyInfo.Type);
		// Inside CDATA the & and the double space reach the object unchanged.
		assertEquals("Good Searched & History  News", xmls.pyInfo.Title);
		assertEquals("http://www.sample-host.example/test.php?t1=1&t2=3", xmls.pyInfo.Url);
		assertNull(xmls.ftInfo);
	}
}
