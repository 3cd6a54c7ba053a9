/*
 * Plain stand-in, for this project, for the legacy MaxMind GeoIP city lookup (the published
 * geoip-api has no CityCountryLookup and a Location without ip and timezone). The places come
 * from a plain text range table read by CityCountryLookup.
 */
package com.maxmind.geoip;

/**
 * The place of one address, as the matching line of the range table gives it.
 */
public class Location {
	public String ip;
	public String countryCode;
	public String countryName;
	public String region;
	public String city;
	public String postalCode;
	public int area_code;
	public float latitude;
	public float longitude;
	public String timezone;
}
