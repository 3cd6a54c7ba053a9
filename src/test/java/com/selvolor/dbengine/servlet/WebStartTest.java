package com.selvolor.dbengine.servlet;

import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;

import org.junit.Test;

public class WebStartTest {

	@Test
	public void loginThroughTheXmlApiOfTheStartedWebApplication() throws Exception {
		String sBaseUrl = TestRoot.startWeb();
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = "start" + System.nanoTime() + "@test.example";
		info.Password = "secret1";
		info.FirstName = "Start";
		assertTrue(new Service().userSignUp(info).getErrorNo() == 0);

		String sReply = TestRoot.post(sBaseUrl + "/xmlservice", "xml_request",
				"<service_provider><service_request><request_action>login</request_action>"
				+ "<account_name>" + info.EMail + "</account_name><account_password>secret1</account_password>"
				+ "</service_request></service_provider>");
		assertTrue(sReply, sReply.contains("<status_no>0</status_no>"));
		assertTrue(sReply, sReply.matches("(?s).*<session_id>[0-9a-f]{16}</session_id>.*"));
		assertTrue(sReply, sReply.contains("<RemoteIP>127.0.0.1</RemoteIP>"));
	}
}
