/*
 * Builds file records with newFile, adds them through Service, uploads their bytes to S3 and reads
 * them back over HTTP to check access. Private files are read through signed, time-limited URLs
 * and public ones through plain URLs. Removal is checked the same way: once the record is gone, a
 * read of the old URL must return null.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.read;
import static com.selvolor.dbengine.TestRoot.readWhenThere;
import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityFileShareInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The file jobs of Service against MariaDB and the local S3 server (scripts/servers.sh), which the
 * shipped settings point at.
 */
public class FileJobsTest extends ServiceJobsBase {

	/**
	 * Makes a uniquely named file owned by the user and uses the user's UserCode as MD5, which
	 * later lookups and deletes pass back in. Usage type 1 gets AccessMode 8, and every other type
	 * gets 1.
	 */
	public static CommunityFileInfo newFile(CommunityUserInfo user, int nUsageType, String sContent) {
		CommunityFileInfo info = new CommunityFileInfo();
		info.UserID = user.UserID;
		info.MD5 = user.UserCode;
		info.Name = "file" + System.nanoTime() + ".txt";
		info.UsageType = nUsageType;
		info.AccessMode = (short)(nUsageType == 1 ? 8 : 1);
		info.m_btContent = sContent.getBytes(StandardCharsets.UTF_8);
		return info;
	}

	@Test
	public void privateFileGoesToS3ThroughTheSchedulerAndIsSharedUpdatedAndDeleted() throws Exception {
		CommunityUserInfo user = signUp("filer");
		CommunityFileInfo info = newFile(user, 1, "private bytes");
		Service.Result ret = g_service.addFile(info);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		// Right after addFile the URL does not yet start with STORAGE_BASEURL, and the next call
		// performs the upload.
		assertFalse(info.Url, info.Url.startsWith(CommunityFile.STORAGE_BASEURL));
		assertNotNull(g_service.uploadToS3withEmail(info));

		// A signed URL for the stored file, which must carry Signature and Expires parameters.
		String sUrl = g_service.getS3FileUrl(user.UserID, ret.m_nKeyId, 5);
		assertTrue(sUrl, sUrl.contains("Signature=") && sUrl.contains("Expires="));
		assertArrayEquals(info.m_btContent, readWhenThere(sUrl));
		// Altering the signature makes the read fail, and an unsigned URL with -1 is refused too,
		// while getFileUrl with 8 and 5 returns the bytes.
		assertNull(read(sUrl.replaceAll("Signature=[^&]*", "Signature=x")));
		assertNull(read(g_service.getS3FileUrl(info.MD5, info.Name, 1, -1)));
		assertEquals("private bytes", new String(read(g_service.getFileUrl(info.MD5, info.Name, 8, 5)), StandardCharsets.UTF_8));

		info.Description = "changed";
		assertEquals(0, g_service.updateFile(info).getErrorNo());
		assertEquals("changed", g_service.getFile(user.UserID, ret.m_nKeyId).Description);

		CommunityFileShareInfo share = new CommunityFileShareInfo();
		share.UserID = user.UserID;
		share.ReferenceID = ret.m_nKeyId;
		share.PersonalMessage = "look";
		Service.Result shareRet = g_service.addFileShare(share);
		assertEquals(0, shareRet.getErrorNo());
		assertEquals(1, g_service.getFileTotalShare(user.UserID));
		assertEquals(ret.m_nKeyId, g_service.getFileShare(user.UserID, shareRet.m_nKeyId).ReferenceID);
		assertEquals(0, g_service.deleteFileShare(user.UserID, shareRet.m_nKeyId).getErrorNo());
		assertEquals(0, g_service.getFileTotalShare(user.UserID));

		// Deleting the record also removes the stored object, so the signed URL taken earlier no
		// longer reads.
		assertEquals(0, g_service.deleteFile(user.UserID, ret.m_nKeyId, info.MD5).getErrorNo());
		assertNull(g_service.getFile(user.UserID, ret.m_nKeyId));
		assertNull(read(sUrl));
	}

	@Test
	public void filesOfAKeyAndThenAllFilesOfAMemberAreRemovedWithTheirS3Objects() throws Exception {
		CommunityUserInfo user = signUp("remover");
		CommunityFileInfo keyed = newFile(user, 7, "keyed bytes");
		// Usage type 7 with a key id, so that removeFile can target this file alone.
		keyed.KeyID = 4242;
		CommunityFileInfo pub = newFile(user, 0, "public bytes");
		CommunityFileInfo prv = newFile(user, 1, "private bytes");
		for (CommunityFileInfo info : new CommunityFileInfo[] {keyed, pub, prv}) {
			assertEquals(0, g_service.addFile(info).getErrorNo());
			g_service.uploadToS3withEmail(info);
			// Each stored object must be readable through its signed URL before the test goes on.
			assertNotNull(readWhenThere(g_service.getS3FileUrl(info.MD5, info.Name, info.UsageType, 5)));
		}
		// The keyed file's URL is the public one, which is read below without signing.
		assertTrue(keyed.Url, keyed.Url.startsWith("http://127.0.0.1:9090/public."));

		// Removes only the file with usage type 7 and key 4242 and returns 1, while the public
		// file stays readable.
		assertEquals(1, g_service.removeFile(user.UserID, 7, 4242));
		assertNull(read(keyed.Url));
		assertArrayEquals(pub.m_btContent, read(pub.Url));

		// An id of -1 with the UserCode deletes every remaining file of the member, so the total
		// is 0 and neither the public object nor the private one can be read.
		assertEquals(0, g_service.deleteFile(user.UserID, -1, user.UserCode).getErrorNo());
		assertEquals(0, g_service.getFileTotal(user.UserID, (short)0));
		assertNull(read(pub.Url));
		assertNull(read(g_service.getS3FileUrl(prv.MD5, prv.Name, 1, 5)));
	}
}
