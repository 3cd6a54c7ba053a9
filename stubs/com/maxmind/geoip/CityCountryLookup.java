/*
 * Plain stand-in, for this project, for the legacy MaxMind GeoIP city lookup (the published
 * geoip-api has no CityCountryLookup and a Location without ip and timezone). It reads a plain
 * text range table instead of a binary database: one line per IPv4 range,
 *   startIP,endIP,countryCode,countryName,region,regionName,city,postalCode,areaCode,latitude,longitude,timezone
 * Both ends of a range are included; the first line that holds an address wins. Empty lines and
 * lines starting with '#' are skipped; empty areaCode, latitude or longitude read as 0.
 */
package com.maxmind.geoip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityCountryLookup {
	private static class Range {
		long m_nStart;
		long m_nEnd;
		Location m_location;
	}

	private static List<Range> m_ltRanges = new ArrayList<Range>();
	private static Map<String, String> m_mapRegionNames = new HashMap<String, String>();

	/**
	 * Loads the range table from this file. A missing or unreadable file leaves the table empty,
	 * so every lookup gives null.
	 */
	public static void setLookupFile(String sPath) {
		List<Range> ltRanges = new ArrayList<Range>();
		Map<String, String> mapNames = new HashMap<String, String>();
		File file = new File(sPath);
		if (!file.exists()) {
			System.err.println("CityCountryLookup: no lookup file " + sPath);
		}
		else {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
				String sLine;
				while ((sLine = reader.readLine()) != null) {
					sLine = sLine.trim();
					if (sLine.length() == 0 || sLine.charAt(0) == '#') {
						continue;
					}
					String[] asField = sLine.split(",", -1);
					if (asField.length != 12) {
						throw new Exception("not 12 fields in line: " + sLine);
					}
					Range range = new Range();
					range.m_nStart = getAddress(asField[0].trim());
					range.m_nEnd = getAddress(asField[1].trim());
					if (range.m_nStart < 0 || range.m_nEnd < 0) {
						throw new Exception("bad address in line: " + sLine);
					}
					Location lt = new Location();
					lt.countryCode = asField[2].trim();
					lt.countryName = asField[3].trim();
					lt.region = asField[4].trim();
					lt.city = asField[6].trim();
					lt.postalCode = asField[7].trim();
					lt.area_code = (int)getNumber(asField[8]);
					lt.latitude = getNumber(asField[9]);
					lt.longitude = getNumber(asField[10]);
					lt.timezone = asField[11].trim();
					range.m_location = lt;
					ltRanges.add(range);
					mapNames.put(lt.countryCode + ',' + lt.region, asField[5].trim());
				}
			}
			catch (Exception x) {
				System.err.println("CityCountryLookup: cannot read " + sPath + ": " + x.toString());
				ltRanges.clear();
				mapNames.clear();
			}
		}
		m_ltRanges = ltRanges;
		m_mapRegionNames = mapNames;
	}

	/**
	 * Finds the place of a dotted IPv4 address.
	 * 
	 * @return a new Location with ip set to sIp, null if no range holds the address.
	 */
	public static Location getLocationByIp(String sIp) {
		long nAddress = getAddress(sIp);
		if (nAddress < 0) {
			return null;
		}
		for (Range range : m_ltRanges) {
			if (nAddress >= range.m_nStart && nAddress <= range.m_nEnd) {
				Location lt = new Location();
				lt.ip = sIp;
				lt.countryCode = range.m_location.countryCode;
				lt.countryName = range.m_location.countryName;
				lt.region = range.m_location.region;
				lt.city = range.m_location.city;
				lt.postalCode = range.m_location.postalCode;
				lt.area_code = range.m_location.area_code;
				lt.latitude = range.m_location.latitude;
				lt.longitude = range.m_location.longitude;
				lt.timezone = range.m_location.timezone;
				return lt;
			}
		}
		return null;
	}

	static String getRegionName(String sKey) {
		return m_mapRegionNames.get(sKey);
	}

	/** Gives the dotted IPv4 address as a number, -1 if it is not one. */
	private static long getAddress(String sIp) {
		String[] asPart = sIp.split("\\.", -1);
		if (asPart.length != 4) {
			return -1;
		}
		long nAddress = 0;
		for (int i = 0; i < 4; i++) {
			if (asPart[i].length() == 0 || asPart[i].length() > 3) {
				return -1;
			}
			int nPart = 0;
			for (int j = 0; j < asPart[i].length(); j++) {
				char c = asPart[i].charAt(j);
				if (c < '0' || c > '9') {
					return -1;
				}
				nPart = nPart * 10 + (c - '0');
			}
			if (nPart > 255) {
				return -1;
			}
			nAddress = nAddress * 256 + nPart;
		}
		return nAddress;
	}

	private static float getNumber(String sValue) {
		sValue = sValue.trim();
		return sValue.length() == 0 ? 0 : Float.parseFloat(sValue);
	}
}
