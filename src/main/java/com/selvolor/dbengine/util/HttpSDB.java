/*
 * Calls the Amazon SimpleDB query API directly over HTTPS, signing each request with signature
 * version 1. Every action method builds two strings from one timestamp: a signing string of
 * parameter names and values concatenated in case-insensitive name order, and a URL carrying the
 * same parameters. hmacSha1 signs the first with the instance's secret on the shared Mac. The
 * signature is then base64-encoded, URL-encoded and appended as Signature. A status of 300 or
 * above raises an Exception with the status message; otherwise getString returns the body as text.
 */
package com.selvolor.dbengine.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class HttpSDB {
	/**
	 * One Mac is shared by all instances. hmacSha1 re-initialises it with the caller's key before
	 * every signature, holding the class lock while it signs.
	 */
	static Mac mac;
	/**
	 * Sent as AWSAccessKeyId and also placed inside every signed string.
	 */
	private final String id;
	private final SecretKeySpec secret;
	static {
		try {
			// If no HmacSHA1 provider exists, the error is only printed and mac stays null, so the
			// failure shows up at the first hmacSha1 call instead.
			mac = Mac.getInstance("HmacSHA1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String ACCESSKEY_ID = "YOUR_ACCESS_KEY_ID";
	public static final String SECRET_ACCESSKEY_ID = "YOUR_SECRET_ACCESS_KEY";
	
	public HttpSDB(String id, String key) {
		this.id = id;
		// The key bytes come from the platform default charset, so a non-ASCII key yields
		// different bytes under different JVM settings.
		this.secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
	}

	/**
	 * Buffers the whole stream before decoding, so multi-byte characters split across 8 KB reads
	 * still decode correctly; the stream is closed in every case, and null is returned if reading
	 * or decoding fails.
	 */
	static String getString(InputStream is, String charEncoding) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] ba = new byte[8192];
			int read = is.read(ba);
			while (read > -1) {
				out.write(ba, 0, read);
				read = is.read(ba);
			}
			return (out.toString(charEncoding));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each action method calls this once, so the Timestamp it signs equals the one it sends.
	 */
	public static String httpDate() {
		final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'"; // ISO 8601
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		// GMT makes the literal 'Z' suffix true whatever the JVM's default zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}

	String base64(byte[] b) {
		// Standard alphabet with padding; the result can contain +, / and =, which is why callers
		// URL-encode the signature.
		return Base64.getEncoder().encodeToString(b);
	}

	public String createDomain(String name) throws Exception {
		String time = httpDate();
		// Names follow case-insensitive order: Action, AWSAccessKeyId, DomainName,
		// SignatureVersion, Timestamp, Version; Action comes before AWSAccessKeyId because c sorts
		// before w.
		String toSign = "ActionCreateDomain" + "AWSAccessKeyId" + id
				+ "DomainName" + name + "SignatureVersion" + "1"
				+ "Timestamp" + time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=CreateDomain"
				+ "&AWSAccessKeyId=" + id + "&DomainName=" + name 
				+ "&SignatureVersion=" + "1" + "&Timestamp=" + time + 
				"&Version=" + "2007-11-07"
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),
						"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Any status from 300 up, redirects included, is thrown with the status text, and the
		// response body is not read.
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}
	public String deleteAttributes(String domain, String item, Map<String,String> map) throws Exception {
		String time = httpDate();

		StringBuffer signPart = new StringBuffer();
		StringBuffer queryPart = new StringBuffer();
		Map<String,String> signMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		int count = 0;
		// Indexes start at 0 in map iteration order. Signed pieces and query are built in the same
		// pass so their indexes line up; the pieces are then signed in string order of their names,
		// so "Attribute.10" comes before "Attribute.2".
		for(Map.Entry<String,String> x: map.entrySet()) {
			signMap.put("Attribute."+count+".Name", x.getKey());
			signMap.put("Attribute."+count+".Value", x.getValue());
			queryPart.append("&Attribute."+count+".Name").append("=").append(URLEncoder.encode(x.getKey(), "utf-8"));
			queryPart.append("&Attribute."+count+".Value").append("=").append(URLEncoder.encode(x.getValue(), "utf-8"));
			count++;
		}
		for(Map.Entry<String,String> x: signMap.entrySet()) {
			signPart.append(x.getKey()).append(x.getValue());
		}
		
		// The attribute pieces sit between Action and AWSAccessKeyId because "att" sorts after
		// "act" and before "aws". Example: a map {color=red} signs
		// "ActionDeleteAttributesAttribute.0.NamecolorAttribute.0.ValueredAWSAccessKeyId..."; an
		// empty map signs and sends no attribute pieces.
		String toSign = "ActionDeleteAttributes" + signPart + "AWSAccessKeyId"
				+ id + "DomainName" + domain
				+ "ItemName" + item 
				+ "SignatureVersion" + "1" + "Timestamp"
				+ time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=DeleteAttributes"
				+ queryPart
				+ "&AWSAccessKeyId="+ id + "&DomainName=" + domain 
				+ "&ItemName="+URLEncoder.encode(item, "utf-8")
				+ "&SignatureVersion=" + "1"
				+ "&Timestamp=" + time + "&Version=" + "2007-11-07" 
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}
	public String deleteDomain(String name) throws Exception {
		String time = httpDate();
		String toSign = "ActionDeleteDomain" + "AWSAccessKeyId" + id
				+ "DomainName" + name + "SignatureVersion" + "1"
				+ "Timestamp" + time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=DeleteDomain"
				+ "&AWSAccessKeyId=" + id + "&DomainName=" + name 
				+ "&SignatureVersion=" + "1" + "&Timestamp=" + time + 
				"&Version=" + "2007-11-07"
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),
						"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}

	public String getAttributes(String domain, String item) throws Exception {
		String time = httpDate();
		// ItemName sorts between DomainName and SignatureVersion, which fixes its place in the
		// signed string.
		String toSign = "ActionGetAttributes" + "AWSAccessKeyId"
				+ id + "DomainName" + domain
				+ "ItemName" + item 
				+ "SignatureVersion" + "1" + "Timestamp"
				+ time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=GetAttributes"
		+ "&AWSAccessKeyId="+ id + "&DomainName=" + domain 
		+ "&ItemName="+URLEncoder.encode(item, "utf-8")
		+ "&SignatureVersion=" + "1"
		+ "&Timestamp=" + time + "&Version=" + "2007-11-07" 
		+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),
				"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}

	/**
	 * The text is signed as UTF-8, the encoding of the values in the URL. The shared Mac serves one
	 * signature at a time.
	 */
	byte[] hmacSha1(String str) {
		synchronized (HttpSDB.class) {
			try {
				// Re-initialised on every call because instances with different keys share this
				// Mac; an invalid key surfaces as a RuntimeException.
				mac.init(secret);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// doFinal also resets the Mac, leaving it ready for the next caller that takes the
			// lock.
			return mac.doFinal(str.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String listDomains() throws Exception {
		String time = httpDate();
		// With no domain or item, the signed names are only Action, AWSAccessKeyId,
		// SignatureVersion, Timestamp and Version.
		String toSign = "ActionListDomains" + "AWSAccessKeyId" + id
				+ "SignatureVersion" + "1" + "Timestamp" + time + "Version"
				+ "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=ListDomains"
				+ "&AWSAccessKeyId=" + id + "&SignatureVersion=" + "1"
				+ "&Timestamp=" + time + "&Version=" + "2007-11-07"
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),
						"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}

	public String putAttributes(String domain, String item, Map<String,String> map) throws Exception {
		String time = httpDate();
		StringBuffer signPart = new StringBuffer();
		StringBuffer queryPart = new StringBuffer();
		Map<String,String> signMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		int count = 0;
		// The entry at position n in map iteration becomes Attribute.n.Name and Attribute.n.Value
		// in both the signed map and the query, so names and values stay paired within one call.
		for(Map.Entry<String,String> x: map.entrySet()) {
			signMap.put("Attribute."+count+".Name", x.getKey());
			signMap.put("Attribute."+count+".Value", x.getValue());
			queryPart.append("&Attribute."+count+".Name").append("=").append(URLEncoder.encode(x.getKey(), "utf-8"));
			queryPart.append("&Attribute."+count+".Value").append("=").append(URLEncoder.encode(x.getValue(), "utf-8"));
			count++;
		}
		for(Map.Entry<String,String> x: signMap.entrySet()) {
			signPart.append(x.getKey()).append(x.getValue());
		}
		
		// Example: a map {color=red} signs
		// "ActionPutAttributesAttribute.0.NamecolorAttribute.0.ValueredAWSAccessKeyId..." followed
		// by the domain, item, version and timestamp pieces in name order.
		String toSign = "ActionPutAttributes" + signPart + "AWSAccessKeyId"
				+ id + "DomainName" + domain
				+ "ItemName" + item 
				+ "SignatureVersion" + "1" + "Timestamp"
				+ time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=PutAttributes"
				+ queryPart
				+ "&AWSAccessKeyId="+ id + "&DomainName=" + domain 
				+ "&ItemName="+URLEncoder.encode(item, "utf-8")
				+ "&SignatureVersion=" + "1"
				+ "&Timestamp=" + time + "&Version=" + "2007-11-07" 
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}

	public String query(String domain, String q, String tok) throws Exception {
		String time = httpDate();
		String tokstr = "";
		String utokstr = "";
		// When tok is null both strings stay empty, so NextToken is neither signed nor sent and
		// the first page is requested; passing the token from a previous response continues from
		// there.
		if (tok != null)
		{
			tokstr = "NextToken" + tok;
			utokstr = "&NextToken=" + URLEncoder.encode(tok, "utf-8");
		}
		// MaxNumberOfItems, NextToken, then QueryExpression keeps the case-insensitive order. The
		// token and the expression are signed raw but URL-encoded in the endpoint.
		String toSign = "ActionQuery" + "AWSAccessKeyId" + id + "DomainName"
				+ domain + "MaxNumberOfItems" + "250" + tokstr
				+ "QueryExpression" + q + "SignatureVersion" + "1" + "Timestamp"
				+ time + "Version" + "2007-11-07";
		String endpoint = "https://sdb.amazonaws.com/?Action=Query"
				+ "&AWSAccessKeyId=" + id + "&DomainName=" + domain 
				+ "&MaxNumberOfItems=" + "250" + utokstr
				+ "&QueryExpression=" + URLEncoder.encode(q,"utf-8") 
				+ "&SignatureVersion=" + "1"
				+ "&Timestamp=" + time + "&Version=" + "2007-11-07" 
				+ "&Signature=" + URLEncoder.encode(base64(hmacSha1(toSign)),"utf-8");
		URL url = new URL(endpoint);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con.getResponseCode() >= 300) {
			throw new Exception(con.getResponseMessage());
		}
		return getString(con.getInputStream(), "utf-8");
	}

	public static void main(String... args) {
		// Signs with the class constants and prints the ListDomains response body, or the stack
		// trace if the call fails.
		HttpSDB sdb = new HttpSDB(ACCESSKEY_ID, SECRET_ACCESSKEY_ID);
		try {
			String sDomain = sdb.listDomains();
			System.out.println("sDomain=" + sDomain);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
