package com.selvolor.dbengine.xmlapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityFileTransfer;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.entry.FileJobsTest;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file requests of the XML API against MariaDB and the local S3 server. */
public class FileXmlTest {
	private static String g_sUrl;

	@BeforeClass
	public static void startWeb() throws Exception {
		g_sUrl = TestRoot.startWeb() + "/xmlservice";
	}

	private static String call(String sAction, String sSid, String sFields) throws Exception {
		return TestRoot.post(g_sUrl, "xml_request", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<service_provider><service_request>"
				+ "<request_action>" + sAction + "</request_action>" + (sSid == null ? "" : "<session_id>" + sSid + "</session_id>")
				+ sFields + "</service_request></service_provider>");
	}

	/** The text of the first element sName in the reply, CDATA unwrapped. */
	private static String value(String sReply, String sName) {
		Matcher m = Pattern.compile("<" + sName + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + sName + ">", Pattern.DOTALL).matcher(sReply);
		return m.find() ? m.group(1) : null;
	}

	private static CommunityUserInfo signUp(String sName, int nRefId) {
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = sName + System.nanoTime() + "@test.example";
		info.Password = "secret1";
		info.RefID = nRefId;
		Service.Result ret = new Service().userSignUp(info);
		assertEquals(0, ret.getErrorNo());
		return (CommunityUserInfo)ret.getInfoObject();
	}

	private static String login(CommunityUserInfo info) throws Exception {
		String sSid = value(call("login", null, "<account_name>" + info.EMail + "</account_name><account_password>secret1</account_password>"), "session_id");
		assertNotNull(sSid);
		return sSid;
	}

	@Test
	public void uploadfileStoresTheBytesInS3() throws Exception {
		CommunityUserInfo info = signUp("xmlfile", 0);
		byte[] btContent = "xml file bytes".getBytes(StandardCharsets.UTF_8);
		String sReply = call("uploadfile", login(info), "<object_data class=\"CommunityFileInfo\"><MD5>" + info.UserCode
				+ "</MD5><Name>x" + System.nanoTime() + ".txt</Name><UsageType>0</UsageType><AccessMode>1</AccessMode><m_Base64>"
				+ Base64.getEncoder().encodeToString(btContent) + "</m_Base64></object_data>");
		String sUrl = value(sReply, "Url");
		assertNotNull(sReply, value(sReply, "FileID"));
		assertArrayEquals(sUrl, btContent, FileJobsTest.readWhenThere(sUrl));
	}

	@Test
	public void storageStatShowsQuotaBandwidthAndSpaceOfAMemberWithoutStorageRow() throws Exception {
		CommunityUserInfo info = signUp("xmlstorage", 0);
		int nUserId = info.UserID;
		// A referred sign-up earns 1 GB; two months since sign-up earn the free 1 GB each.
		signUp("xmlreferred", nUserId);
		new CommunityUser().updateItem(Service.getDomainName(), "update CommunityUser set CreateDate=date_sub(now(), interval 65 day) where UserID=" + nUserId);
		new Service().getUserInfo(info.EMail);	// reads the row again into the user cache
		CommunityFileTransferInfo transfer = new CommunityFileTransferInfo();
		transfer.UserID = nUserId;
		transfer.Method = "Get";
		transfer.FileSize = 300;
		new CommunityFileTransfer().setItem(Service.getDomainName(), transfer, true);

		String sReply = call("getstoragestat", login(info), "");
		long lGB = 1024L * 1024 * 1024;
		assertEquals(sReply, "" + 3 * lGB, value(sReply, "Quota"));
		assertEquals(sReply, "300", value(sReply, "Transferred"));
		assertEquals(sReply, "" + (3 * lGB - 300), value(sReply, "Available"));
		assertEquals(sReply, "0", value(sReply, "PublicSpace"));
		assertEquals(sReply, "", value(sReply, "ExpiredDate"));
	}
}
