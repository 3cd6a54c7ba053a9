package com.selvolor.dbengine.xmlapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.entry.LocationByIpTest;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** GetUserLocation through the XML API of the started web application. */
public class UserLocationTest {
	private static String g_sUrl;

	@BeforeClass
	public static void startWeb() throws Exception {
		g_sUrl = TestRoot.startWeb() + "/xmlservice";
		LocationByIpTest.useLookupFile();
	}

	private static String call(String sAction, String sSid, String sMore) throws Exception {
		return TestRoot.post(g_sUrl, "xml_request", "<service_provider><service_request><request_action>" + sAction
				+ "</request_action>" + (sSid == null ? "" : "<session_id>" + sSid + "</session_id>") + sMore
				+ "</service_request></service_provider>");
	}

	private static String value(String sReply, String sTag) {
		Matcher m = Pattern.compile("<" + sTag + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + sTag + ">").matcher(sReply);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void getUserLocationGivesThePlaceOfTheDomainOrTheCallerAndAnErrorOutside() throws Exception {
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = "location" + System.nanoTime() + "@test.example";
		info.Password = "secret1";
		info.FirstName = "Location";
		assertEquals(0, new Service().userSignUp(info).getErrorNo());
		String sSid = value(call("login", null, "<account_name>" + info.EMail + "</account_name><account_password>secret1</account_password>"), "session_id");

		String sReply = call("GetUserLocation", sSid, "<domain_name>198.51.100.7</domain_name>");
		assertEquals(sReply, "198.51.100.7", value(sReply, "IP"));
		assertEquals("US", value(sReply, "CountryCode"));
		assertEquals("United States", value(sReply, "CountryName"));
		assertEquals("CA", value(sReply, "Region"));
		assertEquals("California", value(sReply, "RegionName"));
		assertEquals("Mountain View", value(sReply, "City"));
		assertEquals("94043", value(sReply, "PostalCode"));
		assertEquals("650", value(sReply, "AreaCode"));
		assertEquals("-122.0574", value(sReply, "Longitude"));
		assertEquals("37.4192", value(sReply, "Latitude"));
		assertEquals("America/Los_Angeles", value(sReply, "timezone"));

		sReply = call("GetUserLocation", sSid, "");
		assertEquals(sReply, "127.0.0.1", value(sReply, "IP"));
		assertEquals("Loopback Region", value(sReply, "RegionName"));

		sReply = call("GetUserLocation", sSid, "<domain_name>203.0.113.9</domain_name>");
		assertTrue(sReply, sReply.contains("<status_no>1009</status_no>"));
		assertTrue(sReply, sReply.contains("The user location could not found."));
	}
}
