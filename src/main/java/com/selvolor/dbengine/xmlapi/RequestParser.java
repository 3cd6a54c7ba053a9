/*
 * Fills a request object from an XML request by acting as the callback target of XmlParser.
 * startParse hands the content to a parser wired to this instance. handleAttributes reacts to an
 * object_data element by creating the model object named in its class attribute, and handleNode
 * stores each element's text through reflection. The shared nObjectType records which model object
 * was created last, so later values go to that object's public fields first, then to this class's
 * public fields. Element names must match field names exactly, case included, because getField is
 * used.
 */
package com.selvolor.dbengine.xmlapi;

import com.selvolor.dbengine.model.CommunityActionEventInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityPlayInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityTrackEventInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;
import com.selvolor.dbengine.util.XmlParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestParser implements XmlParser.XmlInterface {
	public String request_action;
	public String account_name;
	public String account_password;
	public String request_agent;
	public String session_id;
	public String user_code;
	public String account_email;
	public String account_md5;
	public String account_id;
	public String local_ip;
	public String local_port;
	public String playid;
	public String subdomain_name;
	public String request_eventday;
	public String table_type;
	public String item_count;
	public String club_id;
	public String trackid;
	public String eventid = null;
	public String domain_name;
	public CommunityFavoriteInfo ftInfo;
	public CommunityPlayInfo pyInfo;
	public CommunitySubdomainInfo subInfo;
	public CommunityFileInfo flInfo;
	public CommunityActionEventInfo aeInfo;
	public CommunityClubInfo cbInfo;
	public CommunityTrackInfo tkInfo;
	public CommunityTrackEventInfo teInfo;
	/**
	 * Collects every CommunityTrackEventInfo block in document order, while teInfo points only at
	 * the most recent one.
	 */
	public List ltTrackEvent;
	public CommunityUserInfo userInfo;
	public boolean bSuccess = false;
	/**
	 * Zero means no known object_data block has been seen yet; 1 to 8 match the branches in
	 * handleAttributes. It is never reset, so after a block closes, values still try that object
	 * first.
	 */
	private int nObjectType = 0;

	/**
	 * Execute the action of parsing the request
	 * 
	 * @param sContent
	 *            XML string
	 * @param bValidate
	 *            indicator whether validate the DTD
	 * @return Funtion's excuting result
	 */
	@SuppressWarnings("unchecked")
	public boolean startParse(String sContent, boolean bValidate) {
		XmlParser xmlp = new XmlParser(this);

		xmlp.enableAttributes();
		return xmlp.StartParseContent(sContent, bValidate);
	}

	/**
	 * 
	 * @see XmlParser.XmlInterface#handleNode(String, String)
	 */
	public void handleNode(String sName, String sValue) {
		// save the data for required fields.
		setFieldValue(sName, sValue);
	}

	/**
	 * 
	 * @see XmlParser.XmlInterface#handleAttributes(String, String, Map)
	 */
	public void handleAttributes(String sName, String sValue, java.util.Map mpAttrs) {
		// The element name is compared ignoring case, as is the class attribute. A missing or
		// unrecognised class leaves nObjectType and the objects unchanged, so values keep flowing
		// to the previous target.
		if ("object_data".equalsIgnoreCase(sName)) {
			String sClassName = (String) mpAttrs.get("class");
			if ("CommunityPlayInfo".equalsIgnoreCase(sClassName)) {
				pyInfo = CommunityPlayInfo.getInstance(true);
				nObjectType = 1;
			} else if ("CommunitySubdomainInfo".equalsIgnoreCase(sClassName)) {
				subInfo = CommunitySubdomainInfo.getInstance(true);
				nObjectType = 2;
			} else if ("CommunityFavoriteInfo".equalsIgnoreCase(sClassName)) {
				ftInfo = CommunityFavoriteInfo.getInstance(true);
				nObjectType = 3;
			} else if ("CommunityFileInfo".equalsIgnoreCase(sClassName)) {
				flInfo = CommunityFileInfo.getInstance(true);
				nObjectType = 4;
			} else if ("CommunityActionEventInfo".equalsIgnoreCase(sClassName)) {
				aeInfo = CommunityActionEventInfo.getInstance(true);
				nObjectType = 5;
			} else if ("CommunityClubInfo".equalsIgnoreCase(sClassName)) {
				cbInfo = CommunityClubInfo.getInstance(true);
				nObjectType = 6;
			} else if ("CommunityTrackInfo".equalsIgnoreCase(sClassName)) {
				tkInfo = CommunityTrackInfo.getInstance(true);
				nObjectType = 7;
			} else if ("CommunityTrackEventInfo".equalsIgnoreCase(sClassName)) {
				teInfo = CommunityTrackEventInfo.getInstance(true);
				nObjectType = 8;
				// The list is created lazily, so it stays null when the request holds no track
				// event block.
				if (ltTrackEvent == null)
					ltTrackEvent = new ArrayList();
				ltTrackEvent.add(teInfo);
			}

		}
	}

	/**
	 * Resolves the target object from nObjectType, then converts the text by the field's declared
	 * type; returns false when no field matches or the type is not handled, and handleNode ignores
	 * that result.
	 */
	private boolean setFieldValue(String sFieldName, String sValue) {
		Field field = null;
		Object obj = this;

		try {
			if (nObjectType == 1) {
				field = pyInfo.getClass().getField(sFieldName);
				obj = pyInfo;
			} else if (nObjectType == 2) {
				field = subInfo.getClass().getField(sFieldName);
				obj = subInfo;
			} else if (nObjectType == 3) {
				field = ftInfo.getClass().getField(sFieldName);
				obj = ftInfo;
			} else if (nObjectType == 4) {
				field = flInfo.getClass().getField(sFieldName);
				obj = flInfo;
			} else if (nObjectType == 5) {
				field = aeInfo.getClass().getField(sFieldName);
				obj = aeInfo;
			} else if (nObjectType == 6) {
				field = cbInfo.getClass().getField(sFieldName);
				obj = cbInfo;
			} else if (nObjectType == 7) {
				field = tkInfo.getClass().getField(sFieldName);
				obj = tkInfo;
			} else if (nObjectType == 8) {
				field = teInfo.getClass().getField(sFieldName);
				obj = teInfo;
			} else
				field = getClass().getField(sFieldName);
		} catch (NoSuchFieldException e) {
			// Not a field of the object data: a request field, such as one after the object_data block.
			try {
				field = getClass().getField(sFieldName);
				obj = this;
			} catch (NoSuchFieldException e1) {
				// A name found on neither the model object nor this class is dropped without any
				// message.
				return false;
			}
		}
		// Dispatch is by type name suffix: java.lang.String ends with String, and primitives
		// report bare names such as int. A boxed Integer field is named java.lang.Integer, so it
		// falls through to the unsupported branch.
		String fieldType = field.getType().getName();
		boolean bRet = true;
		try {
			if (fieldType.endsWith("String")) {
				field.set(obj, sValue);
			} else if (fieldType.endsWith("int")) {
				// Each numeric branch passes -1 as the default argument to the Utilities parser,
				// so -1 in a field may stand for unparseable text rather than a sent value.
				field.setInt(obj, Utilities.getInt(sValue, -1));
			} else if (fieldType.endsWith("short")) {
				field.setShort(obj, Utilities.getShort(sValue, (short) -1));
			} else if (fieldType.endsWith("long")) {
				field.setLong(obj, Utilities.getLong(sValue, -1));
			} else if (fieldType.endsWith("float")) {
				field.setFloat(obj, Utilities.getFloat(sValue, -1));
			} else if (fieldType.endsWith("double")) {
				field.setDouble(obj, Utilities.getDouble(sValue, -1));
			} else {
				// Types with no branch, such as boolean or List, are logged and left at their
				// current value.
				System.out.println(sFieldName + " is not supported by type = " + fieldType);
				bRet = false;
			}

		} catch (IllegalAccessException e) {
			e.printStackTrace();
			bRet = false;
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Demonstrates the flow: request_agent, request_action and session_id arrive while nObjectType
	 * is 0 and land on this object. After object_data with class CommunityPlayInfo, nObjectType is
	 * 1, so Type, Title and Url are set on pyInfo. For example, Type with text 12 becomes 12 if
	 * pyInfo declares a public int Type.
	 */
	public static void main(String[] args) {
		String sContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

		sContent += "<service_provider>\n";
		sContent += "<service_request>\n";
		sContent += "<request_agent>Desktop Client V1.2</request_agent>\n";
		sContent += "<request_action>AddPlayListItem</request_action>\n";
		sContent += "<session_id>ff8dac1e8e190908</session_id>\n";

		sContent += "<object_data class=\"CommunityPlayInfo\">\n";		
		sContent += "<Type type=\"int\">12</Type>\n";			
		// CDATA keeps the ampersands in the title and address from being read as entity
		// references.
		sContent += "<Title type=\"String\"><![CDATA[Good Searched & History  News]]></Title>\n";
		sContent += "<Url type=\"String\"><![CDATA[http://www.sample-host.example/test.php?t1=1&t2=3]]></Url>\n";		
		sContent += "</object_data>\n";

		sContent += "</service_request>\n";
		sContent += "</service_provider>\n";		

		RequestParser xmls = new RequestParser();
		xmls.startParse(sContent, false);

		Utilities.dumpObject(xmls.pyInfo);
	}
}
