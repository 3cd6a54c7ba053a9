/*
 * Calls GetUserLocation through the XML API after the lookup file from LocationByIpTest is loaded.
 * A domain_name found in the file gives every location field; no domain_name falls back to the
 * caller's address; an address not in the file gives status 1009 with its message.
 */
package com.selvolor.dbengine.xmlapi;

import static com.selvolor.dbengine.xmlapi.XmlApiTest.assertHas;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.assertStatus;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.call;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.login;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.value;
import static org.junit.Assert.assertEquals;

import com.selvolor.dbengine.entry.LocationByIpTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** GetUserLocation through the XML API of the started web application. */
public class UserLocationTest {

	@BeforeClass
	public static void start() throws Exception {
		LocationByIpTest.useLookupFile();
	}

	@Test
	public void getUserLocationGivesThePlaceOfTheDomainOrTheCallerAndAnErrorOutside() throws Exception {
		String sSid = login("location").m_sSid;

		String sReply = call("GetUserLocation", sSid, "<domain_name>198.51.100.7</domain_name>");
		// Each pair is a reply element and its expected text for this address.
		String[][] arField = {{"IP", "198.51.100.7"}, {"CountryCode", "US"}, {"CountryName", "United States"}, {"Region", "CA"},
				{"RegionName", "California"}, {"City", "Mountain View"}, {"PostalCode", "94043"}, {"AreaCode", "650"},
				{"Longitude", "-122.0574"}, {"Latitude", "37.4192"}, {"timezone", "America/Los_Angeles"}};
		for (String[] arItem : arField) assertEquals(sReply, arItem[1], value(sReply, arItem[0]));

		sReply = call("GetUserLocation", sSid, "");
		assertEquals(sReply, "127.0.0.1", value(sReply, "IP"));
		assertEquals("Loopback Region", value(sReply, "RegionName"));

		// An address missing from the lookup file gives status 1009.
		sReply = call("GetUserLocation", sSid, "<domain_name>203.0.113.9</domain_name>");
		assertStatus(1009, sReply);
		assertHas(sReply, "The user location could not found.");
	}
}
