package com.selvolor.dbengine.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.maxmind.geoip.CityCountryLookup;
import com.maxmind.geoip.Location;
import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocationByIpTest {

	/** Writes a lookup table to the file Manager names in the test root and points the lookup at it, as Manager does. */
	public static void useLookupFile() throws Exception {
		TestRoot.start();
		// The file goes in Manager's data folder, which is available only after TestRoot.start has
		// run.
		String sFile = Manager.getDataFileFolder() + "/GeoLiteCity.dat";
		Files.write(Paths.get(sFile), ("# made for the tests\n"
				+ "127.0.0.0,127.255.255.255,ZZ,Loopland,LB,Loopback Region,Hometown,00001,555,1.5,2.5,Etc/UTC\n"
				+ "198.51.100.0,198.51.100.255,US,United States,CA,California,Mountain View,94043,650,37.4192,-122.0574,America/Los_Angeles\n")
				.getBytes("UTF-8"));
		// After the write, the lookup is pointed at the new file.
		CityCountryLookup.setLookupFile(sFile);
	}

	@BeforeClass
	public static void start() throws Exception {
		useLookupFile();
	}

	@Test
	public void addressInARangeGivesItsPlaceAndAHostNameIsResolvedFirst() {
		Location lt = Service.getLocationByIp("198.51.100.7");
		assertEquals("198.51.100.7", lt.ip);
		assertEquals("US", lt.countryCode);
		assertEquals("CA", lt.region);
		assertEquals("Mountain View", lt.city);
		assertEquals("America/Los_Angeles", lt.timezone);
		assertNull(Service.getLocationByIp("203.0.113.9"));

		lt = Service.getLocationByIp("localhost");
		assertEquals("127.0.0.1", lt.ip);
		assertEquals("Hometown", lt.city);
		assertNull(Service.getLocationByIp("no-such-host.invalid"));
	}
}
