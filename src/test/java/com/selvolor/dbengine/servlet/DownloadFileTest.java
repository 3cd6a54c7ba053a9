/*
 * Checks local-storage mode end to end: with the s3- settings stripped from the config, the
 * service keeps files under the storage folder, serves them through the downloadfile servlet,
 * refuses filenames that climb out of that folder, and deletes the file with its row. The finally
 * block writes the saved config back and reloads the root folder, so later tests see S3 again.
 */
package com.selvolor.dbengine.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.entry.FileJobsTest;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class DownloadFileTest {

	@Test
	public void fileInLocalStorageIsStoredDownloadedAndDeletedAndAPathOutOfStorageIsRefused() throws Exception {
		String sBaseUrl = TestRoot.startWeb();
		Path conf = Paths.get(TestRoot.start(), "selvolor/datafiles/selvolor.conf");
		byte[] btConf = Files.readAllBytes(conf);
		try {
			// Without S3 settings the files are kept in the local storage folder.
			Files.write(conf, new String(btConf, StandardCharsets.UTF_8).replaceAll("(?m)^s3-.*$", "").getBytes(StandardCharsets.UTF_8));
			// The multiline pattern above blanks each config line starting with s3- and keeps the
			// line count; setRootFolder then reloads the changed file.
			Manager.setRootFolder(TestRoot.start());
			Service service = new Service();
			CommunityUserInfo user = TestRoot.signUp("local");

			CommunityFileInfo info = FileJobsTest.newFile(user, 0, "local bytes");
			Service.Result ret = service.addFile(info);
			assertEquals(0, ret.getErrorNo());
			assertTrue(info.Url, info.Url.startsWith(CommunityFile.STORAGE_BASEURL));
			// With no S3 settings, uploadToS3withEmail is expected to return null.
			assertNull(service.uploadToS3withEmail(info));
			File stored = new File(Manager.getStorageFolder() + "/" + info.MD5 + "/" + info.Name);
			assertTrue(stored.isFile());

			String sUrl = service.getFileUrl(info.MD5, info.Name, 1, 5);
			assertEquals(CommunityFile.DOWNLOAD_BASEURL + "?filename=" + info.MD5 + "/" + info.Name, sUrl);
			// Only the filename=... part of the returned URL is appended to the test server's
			// servlet path, so the check does not depend on the configured download host.
			assertArrayEquals(info.m_btContent, TestRoot.read(sBaseUrl + "/downloadfile?" + sUrl.substring(sUrl.indexOf("filename="))));

			// A file one level above the storage folder; both traversal forms below must give an
			// empty reply instead of its bytes.
			Files.write(Paths.get(Manager.getStorageFolder(), "../secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
			assertEquals(0, TestRoot.read(sBaseUrl + "/downloadfile?filename=" + info.MD5 + "/../../secret.txt").length);
			assertEquals(0, TestRoot.read(sBaseUrl + "/downloadfile?filename=../secret.txt").length);

			// Deleting takes the member, the key id from addFile and the MD5 folder name, and must
			// remove the stored file as well.
			assertEquals(0, service.deleteFile(user.UserID, ret.m_nKeyId, info.MD5).getErrorNo());
			assertFalse(stored.exists());
		} finally {
			Files.write(conf, btConf);
			Manager.setRootFolder(TestRoot.start());
		}
	}
}
