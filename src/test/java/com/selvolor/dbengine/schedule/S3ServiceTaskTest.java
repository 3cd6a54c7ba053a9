/*
 * Runs the S3 service task once over a hand-written access log and checks what it leaves:
 * per-member bandwidth and space totals, a fresh storage summary that hides an older one, and an
 * expired file gone from both the database and S3. The sendFile helper stores, uploads and waits
 * for each object, so the task sees three real files. The log, the stale storage row and the
 * back-dated file are planted next, then the job is started and removed from the scheduler in
 * every case.
 */
package com.selvolor.dbengine.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.database.CommunityStorage;
import com.selvolor.dbengine.entry.FileJobsTest;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class S3ServiceTaskTest {

	/** Adds a file of the member and sends it to S3, waiting until it is there. */
	private static CommunityFileInfo sendFile(Service service, CommunityUserInfo user, int nUsageType, String sContent) throws Exception {
		CommunityFileInfo info = FileJobsTest.newFile(user, nUsageType, sContent);
		// The key id returned by addFile becomes FileID, so the later getFile lookups address the
		// stored row.
		info.FileID = service.addFile(info).m_nKeyId;
		service.uploadToS3withEmail(info);
		assertNotNull(TestRoot.readWhenThere(service.getS3FileUrl(info.MD5, info.Name, nUsageType, 5)));
		return info;
	}

	@Test
	public void taskReadsAccessLogsSumsEachMembersSpaceAndRemovesExpiredFiles() throws Exception {
		TestRoot.start();
		Service service = new Service();
		CommunityUserInfo user = TestRoot.signUp("s3task");
		// Contents of 5, 7 and 2 bytes keep the expected totals traceable: public space 5 + 2 = 7,
		// private space 7.
		CommunityFileInfo pub = sendFile(service, user, 0, "12345");
		CommunityFileInfo prv = sendFile(service, user, 1, "1234567");
		CommunityFileInfo old = sendFile(service, user, 0, "ab");
		// The third file gets TableType 12 and a 2001 creation date, which makes it the one the
		// task is expected to remove; the other two keep their current dates.
		new CommunityFile().updateItem(Service.getDomainName(),
				"update CommunityFile set TableType=12, CreateDate='2001-01-01 00:00:00' where FileID=" + old.FileID);

		String sDomain = Service.getDomain();
		// System.nanoTime gives each run its own log name in the shared log folder.
		File log = new File(Manager.getLogFolder(), "access-" + System.nanoTime() + ".log");
		log.getParentFile().mkdirs();
		// Four lines in the S3 server access log layout: a GET on the public bucket with 300 bytes
		// sent, a PUT and a HEAD on the private bucket for the 7-byte object, and a GET on a
		// bucket outside the domain.
		Files.write(log.toPath(), (
				"owner public." + sDomain + " [06/Feb/2024:10:00:00 +0000] 192.0.2.7 - R1 REST.GET.OBJECT " + user.UserCode + "/" + pub.Name + " \"GET / HTTP/1.1\" 200 - 300 5 10 9 \"-\" \"-\" -\n"
				+ "owner private." + sDomain + " [06/Feb/2024:10:01:00 +0000] 192.0.2.7 - R2 REST.PUT.OBJECT " + user.UserCode + "/" + prv.Name + " \"PUT / HTTP/1.1\" 200 - - 7 10 9 \"-\" \"-\" -\n"
				+ "owner private." + sDomain + " [06/Feb/2024:10:02:00 +0000] 192.0.2.7 - R3 REST.HEAD.OBJECT " + user.UserCode + "/" + prv.Name + " \"HEAD / HTTP/1.1\" 200 - - 7 10 9 \"-\" \"-\" -\n"
				+ "owner other.bucket [06/Feb/2024:10:03:00 +0000] 192.0.2.7 - R4 REST.GET.OBJECT " + user.UserCode + "/x \"GET / HTTP/1.1\" 200 - 50 50 10 9 \"-\" \"-\" -\n")
				.getBytes(StandardCharsets.UTF_8));

		// An earlier analysis of the member, which getStorage must no longer show.
		CommunityStorageInfo earlier = new CommunityStorageInfo();
		earlier.UserID = user.UserID;
		earlier.MD5 = user.UserCode;
		earlier.PublicFiles = 9;
		new CommunityStorage().setItem(Service.getDomainName(), earlier, true);
		// Back-dating the row makes it older than the analysis the task writes, so getStorage
		// below has to choose between the two.
		new CommunityStorage().updateItem(Service.getDomainName(),
				"update CommunityStorage set CreateDate='2001-01-01 00:00:00' where UserID=" + user.UserID);

		Scheduler scheduler = Manager.getInstance().getScheduler();
		String sJobId = S3ServiceTask.createJob("member." + sDomain, 1);
		try {
			assertTrue(scheduler.startJobNow(sJobId, true, 60));
		} finally {
			// Removing the job in finally keeps it out of the shared scheduler even when the run
			// fails or times out.
			scheduler.removeJob(sJobId);
		}

		// A file named like the log with .done appended shows the task has read the log.
		assertTrue(new File(log.getPath() + ".done").isFile());
		CommunityStorageInfo info = (CommunityStorageInfo)new CommunityStorage().getSummaryList(Service.getDomainName(), user.UserID, null).get(0);
		// 307 is the 300 bytes of the public GET plus the 7 bytes of the PUT; counting the HEAD as
		// well would give 314, and the other bucket's line would add 50 more.
		assertEquals(307, info.m_BandwidthUsed);
		// The totals still include the expired two-byte file: two public files of 5 and 2 bytes.
		assertEquals(2, info.PublicFiles);
		assertEquals(7, info.PublicSpaceUsed);
		assertEquals(1, info.PrivateFiles);
		assertEquals(7, info.PrivateSpaceUsed);
		// getStorage must return the new analysis, not the back-dated row with PublicFiles 9.
		CommunityStorageInfo stored = service.getStorage(Service.getDomainName(), user.UserID);
		assertEquals(2, stored.PublicFiles);
		assertEquals(7, stored.PrivateSpaceUsed);

		// The expired file is gone from the database and from S3, while the current public file
		// stays.
		assertNull(service.getFile(user.UserID, old.FileID));
		assertNull(TestRoot.read(service.getS3FileUrl(old.MD5, old.Name, 0, 5)));
		assertNotNull(service.getFile(user.UserID, pub.FileID));
	}
}
