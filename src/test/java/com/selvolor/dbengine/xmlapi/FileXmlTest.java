/*
 * Runs file and storage requests of the XML API against the started web application. One test
 * uploads Base64 content and checks the stored size and the bytes served at the returned URL. The
 * other builds a member with a referral, a back-dated sign-up and one recorded transfer, then
 * checks the quota, transfer and space figures that getstoragestat reports.
 */
package com.selvolor.dbengine.xmlapi;

import static com.selvolor.dbengine.TestRoot.readWhenThere;
import static com.selvolor.dbengine.TestRoot.signUp;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.call;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.login;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.object;
import static com.selvolor.dbengine.xmlapi.XmlApiTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityFileTransfer;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file requests of the XML API against MariaDB and the local S3 server. */
public class FileXmlTest {

	@BeforeClass
	public static void startWeb() throws Exception {
		TestRoot.startWeb();
	}

	@Test
	public void uploadfileStoresTheBytesInS3() throws Exception {
		CommunityUserInfo info = signUp("xmlfile");
		byte[] btContent = "xml file bytes".getBytes(StandardCharsets.UTF_8);
		// MD5 is set to the member's UserCode, the name is made unique per run, and m_Base64
		// carries the content.
		String sReply = call("uploadfile", login(info).m_sSid, object("CommunityFileInfo", "<MD5>" + info.UserCode
				+ "</MD5><Name>x" + System.nanoTime() + ".txt</Name><UsageType>0</UsageType><AccessMode>1</AccessMode><m_Base64>"
				+ Base64.getEncoder().encodeToString(btContent) + "</m_Base64>"));
		String sUrl = value(sReply, "Url");
		assertNotNull(sReply, value(sReply, "FileID"));
		assertEquals(btContent.length, new Service().getFile(info.UserID, Integer.parseInt(value(sReply, "FileID"))).ContentSize);
		// readWhenThere waits for the object to appear at the returned URL before the bytes are
		// compared.
		assertArrayEquals(sUrl, btContent, readWhenThere(sUrl));
	}

	@Test
	public void storageStatShowsQuotaBandwidthAndSpaceOfAMemberWithoutStorageRow() throws Exception {
		CommunityUserInfo info = signUp("xmlstorage");
		int nUserId = info.UserID;
		// A referred sign-up earns 1 GB; two months since sign-up earn the free 1 GB each.
		signUp("xmlreferred", "xmlreferred" + System.nanoTime() + "@test.example", nUserId);
		// 65 days back spans two whole months since sign-up.
		new CommunityUser().updateItem(Service.getDomainName(), "update CommunityUser set CreateDate=date_sub(now(), interval 65 day) where UserID=" + nUserId);
		new Service().getUserInfo(info.EMail);	// reads the row again into the user cache
		CommunityFileTransferInfo transfer = new CommunityFileTransferInfo();
		transfer.UserID = nUserId;
		transfer.Method = "Get";
		transfer.FileSize = 300;
		new CommunityFileTransfer().setItem(Service.getDomainName(), transfer, true);

		String sReply = call("getstoragestat", login(info).m_sSid, "");
		long lGB = 1024L * 1024 * 1024;
		// The 3 GB quota is 3221225472 bytes, and Available is that minus the 300 bytes of the Get
		// transfer, 3221225172.
		assertEquals(sReply, "" + 3 * lGB, value(sReply, "Quota"));
		assertEquals(sReply, "300", value(sReply, "Transferred"));
		assertEquals(sReply, "" + (3 * lGB - 300), value(sReply, "Available"));
		assertEquals(sReply, "0", value(sReply, "PublicSpace"));
		// With no storage row the member shows no public space and an empty expiry date.
		assertEquals(sReply, "", value(sReply, "ExpiredDate"));
	}
}
