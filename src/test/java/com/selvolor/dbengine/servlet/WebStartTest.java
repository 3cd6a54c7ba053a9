/*
 * Signs a member up and logs in through the XML API of the started web application, checking for
 * status 0, a 16-digit hex session id and the loopback address the server saw.
 */
package com.selvolor.dbengine.servlet;

import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.xmlapi.XmlApiTest;

import org.junit.Test;

public class WebStartTest {

	@Test
	public void loginThroughTheXmlApiOfTheStartedWebApplication() throws Exception {
		TestRoot.startWeb();
		CommunityUserInfo info = TestRoot.signUp("start");

		String sReply = XmlApiTest.call("login", null,
				"<account_name>" + info.EMail + "</account_name><account_password>secret1</account_password>");
		assertTrue(sReply, sReply.contains("<status_no>0</status_no>"));
		assertTrue(sReply, sReply.matches("(?s).*<session_id>[0-9a-f]{16}</session_id>.*"));
		assertTrue(sReply, sReply.contains("<RemoteIP>127.0.0.1</RemoteIP>"));
	}
}
