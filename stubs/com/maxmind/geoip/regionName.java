/*
 * Plain stand-in, for this project, for the legacy MaxMind GeoIP city lookup (the published
 * geoip-api has no CityCountryLookup and a Location without ip and timezone). The region names
 * come from the plain text range table read by CityCountryLookup.
 */
package com.maxmind.geoip;

public class regionName {
	/**
	 * Gives the region name the loaded range table wrote for this country and region code.
	 * 
	 * @return the name, null if the table names no such region.
	 */
	public static String regionNameByCode(String countryCode, String region) {
		return CityCountryLookup.getRegionName(countryCode + ',' + region);
	}
}
