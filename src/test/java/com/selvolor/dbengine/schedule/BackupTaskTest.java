/*
 * Runs the backup and restore tasks end to end against the test root, an embedded FTP server on a
 * free local port and an S3 endpoint. start() saves the shipped selvolor.conf, seeds website,
 * cache and storage files so each backup kind has something to pack, and starts FTP with a user
 * whose home holds a backups folder. Each test appends its settings through setConfig, launches a
 * backup, checks new copies and pruned old ones, and puts the shipped settings back in finally so
 * later tests see them.
 */
package com.selvolor.dbengine.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.FileStorage;
import com.selvolor.dbengine.util.Utilities;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup and restore as the scheduler runs them: the shipped scripts, an embedded FTP server and the
 * local s3proxy (scripts/servers.sh). Settings go into the test root's selvolor.conf and are reloaded.
 */
public class BackupTaskTest {
	/**
	 * One day in milliseconds; files aged 8 * DAY are old enough to be removed as the tests
	 * expect.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static String g_sRoot;
	private static String g_sConfig;
	private static File g_ftpFolder;
	private static int g_nFtpPort;
	private static FtpServer g_ftp;

	@BeforeClass
	public static void start() throws Exception {
		g_sRoot = TestRoot.start();
		// Kept so that setConfig always starts from the shipped text and additions never pile up.
		g_sConfig = Files.readString(new File(Manager.getDataFileFolder(), "selvolor.conf").toPath());
		// The website, its cache and storage folders, as a deployed site has them.
		new File(Manager.getWebsiteFolder(), "cachefile").mkdirs();
		new File(Manager.getStorageFolder()).mkdirs();
		Files.writeString(new File(Manager.getWebsiteFolder(), "index.html").toPath(), "site");
		Files.writeString(new File(Manager.getStorageFolder(), "stored.txt").toPath(), "file");

		g_ftpFolder = Files.createTempDirectory(new File("target").toPath(), "ftp").toFile();
		new File(g_ftpFolder, "backups").mkdir();
		// A throwaway socket finds a free port and is closed before the FTP listener binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			g_nFtpPort = socket.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(g_nFtpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("secret");
		user.setHomeDirectory(g_ftpFolder.getAbsolutePath());
		// Write permission lets the backup task upload copies into the user's home and delete old
		// ones.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		g_ftp = factory.createServer();
		g_ftp.start();
	}

	@AfterClass
	public static void stop() {
		if (g_ftp != null) g_ftp.stop();
	}

	/** Appends the lines to the shipped settings (later keys win), or puts them back, and lets Manager reload them. */
	private static void setConfig(String sLines) throws Exception {
		File f = new File(Manager.getDataFileFolder(), "selvolor.conf");
		long nOld = f.lastModified();
		Files.writeString(f.toPath(), g_sConfig + sLines);
		// The time is moved at least a second past the previous one, so the file counts as changed
		// even if the write kept the same timestamp.
		f.setLastModified(Math.max(f.lastModified(), nOld + 1000));
		Manager.setRootFolder(g_sRoot);
	}

	private static int countUser(String sEMail) throws Exception {
		return TestRoot.sql("SELECT COUNT(*) FROM CommunityUser WHERE EMail=?", sEMail);
	}

	@Test
	public void backupToFtpPrunesOldCopiesAndRestoreBringsTheRowsBack() throws Exception {
		CommunityUserInfo info = TestRoot.signUp("backup");
		String sToday = Utilities.getTodayDateTime().substring(0, 10);
		String sRecent = Utilities.getOldDate(2).substring(0, 10);
		File backups = new File(g_ftpFolder, "backups");
		// The copy dated 2000 must be pruned, while the one from getOldDate(2) is kept.
		File oldCopy = new File(backups, "bk-www.hostsite.example-db-2000-01-01.tar.gz");
		File recentCopy = new File(backups, "bk-www.hostsite.example-db-" + sRecent + ".tar.gz");
		oldCopy.createNewFile();
		recentCopy.createNewFile();

		try {
			setConfig("\nbackup-task=24\nftp-ipport=127.0.0.1:" + g_nFtpPort + "\nftp-userinfo=backup:secret\n"
					+ "ftp-folder=backups\nfiles-prefix=bk-\n");
			assertTrue(Service.launchBackup(true, 120));
			// Each kind, db, website and files, must have a non-empty copy named with the prefix,
			// host, kind and today's date.
			for (String sKind : new String[] {"db", "website", "files"}) {
				File copy = new File(backups, "bk-www.hostsite.example-" + sKind + "-" + sToday + ".tar.gz");
				assertTrue(Arrays.toString(backups.list()), copy.length() > 0);
			}
			assertFalse(oldCopy.exists());
			assertTrue(recentCopy.exists());

			// Deleting the member's row lets the restore show it coming back.
			TestRoot.sql("DELETE FROM CommunityUser WHERE EMail=?", info.EMail);
			assertEquals(0, countUser(info.EMail));
			File oldRestore = new File(Manager.getRestoreFolder(), "old-restore.tar.gz");
			oldRestore.getParentFile().mkdirs();
			oldRestore.createNewFile();
			// Aged eight days, this file must be removed by the restore run.
			oldRestore.setLastModified(System.currentTimeMillis() - 8 * DAY);

			Scheduler scheduler = Manager.getInstance().getScheduler();
			String sJobId = RestoreTask.createJob("member.hostsite.example", 24);
			try {
				// The first run is tomorrow at 02:59:59, also on the last day of a year.
				assertEquals(LocalDate.now().plusDays(1).atTime(2, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond(),
						scheduler.getJob(sJobId).m_nExecuteTime / 1000);
				// startJobNow runs the job at once instead of waiting for its first run.
				assertTrue(scheduler.startJobNow(sJobId, true, 120));
			}
			finally {
				// Removed in finally so the job cannot fire later in the shared scheduler.
				scheduler.removeJob(sJobId);
			}
			assertEquals(1, countUser(info.EMail));
			// The restore has fetched today's db copy into the restore folder.
			assertTrue(new File(Manager.getRestoreFolder(), "bk-www.hostsite.example-db-" + sToday + ".tar.gz").exists());
			assertFalse(oldRestore.exists());
		}
		finally {
			setConfig("");
		}
	}

	@Test
	public void backupToS3PrunesOldCopies() throws Exception {
		// The nanoTime prefix keeps this test's objects apart from others in the bucket.
		String sPrefix = "s3" + System.nanoTime() + "-";
		File local = new File(g_ftpFolder, "old.tar.gz");
		Files.writeString(local.toPath(), "old");
		try {
			setConfig("\nbackup-task=24\nbackup-site=s3\nfiles-prefix=" + sPrefix + "\n");
			FileStorage storage = new FileStorage();
			// A null result from storeFile is a failure, and getLastError gives its reason.
			assertTrue(storage.getLastError(), storage.storeFile(null, local.getPath(), sPrefix + "old-2000-01-01.tar.gz", 8) != null);
			// s3proxy keeps each object as a file and gives its time as the object's LastModified.
			File stored = new File(System.getenv().getOrDefault("S3_DIR", "/tmp/dbengine-s3"),
					"data/backup.hostsite.example/" + sPrefix + "old-2000-01-01.tar.gz");
			assertTrue(stored.setLastModified(System.currentTimeMillis() - 8 * DAY));

			assertTrue(Service.launchBackup(true, 120));
			// The backup removed the old-dated object and left three, today's db, website and
			// files copies.
			assertEquals(0, new FileStorage().listFiles(null, sPrefix + "old-"));
			assertEquals(3, new FileStorage().listFiles(null, sPrefix));
		}
		finally {
			setConfig("");
		}
	}
}
