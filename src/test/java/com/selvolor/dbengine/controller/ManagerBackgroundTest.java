/*
 * Tests Manager's background thread against the shared test root, working on its live
 * selvolor.conf. Each test that edits the settings saves the file's bytes and modification time
 * first, and its finally block writes them back with a later time so the reload brings back the
 * shipped values. writeConf is the step every edit goes through. The first-start case runs in a
 * child JVM that enters through main, so Manager starts fresh there and not from this JVM's
 * already started state.
 */
package com.selvolor.dbengine.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityAction;
import com.selvolor.dbengine.database.CommunityBlog;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityActionInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background thread of Manager: the config load at the first start and its reload, the server
 * map, and one round of its job (idle-session sweep, and on the member server the action and
 * view-count writers).
 */
public class ManagerBackgroundTest {
	private static Service g_service;

	@BeforeClass
	public static void start() throws Exception {
		TestRoot.start();
		g_service = new Service();
	}

	/** Writes the shipped settings plus sExtra, with the given modification time, and lets Manager re-check the file. */
	private static void writeConf(byte[] arConf, String sExtra, long nModified) throws Exception {
		File file = new File(Manager.getDataFileFolder() + "/selvolor.conf");
		// Written beside it and moved in, so the running thread never sees the new text with the wrong time.
		File fileNew = new File(file + ".new");
		Files.write(fileNew.toPath(), (new String(arConf, "UTF-8") + sExtra).getBytes("UTF-8"));
		fileNew.setLastModified(nModified);
		Files.move(fileNew.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		// Setting the same root again is what makes Manager look at the file's modification time
		// and reload the settings only if the file is newer.
		Manager.setRootFolder(Manager.getRootFolder());
	}

	@Test
	public void configFileIsReloadedWhenItIsNewer() throws Exception {
		File file = new File(Manager.getDataFileFolder() + "/selvolor.conf");
		byte[] arConf = Files.readAllBytes(file.toPath());
		long nModified = file.lastModified();
		try {
			// The same modification time as before must not cause a reload, so the added setting
			// is still unseen.
			writeConf(arConf, "\nuser-timeout=61\n", nModified);
			assertEquals("none", Manager.getConfigFileValue("user-timeout", "none"));
			// Two seconds newer than the last load, so this time the file is read again and 61
			// shows up.
			writeConf(arConf, "\nuser-timeout=61\n", nModified + 2000);
			assertEquals("61", Manager.getConfigFileValue("user-timeout", "none"));
		}
		finally {
			// nModified + 4000 is later than the +2000 write, so the shipped text is reloaded and
			// the extra line goes away.
			writeConf(arConf, "", nModified + 4000);
		}
		assertEquals("none", Manager.getConfigFileValue("user-timeout", "none"));
	}

	/**
	 * A first start whose first call is getInstance, with the settings already in the root folder (as
	 * at the default root): prints the domain of the backup job the settings ask for.
	 */
	public static void main(String[] args) throws Exception {
		// A caller that discards every log message, so nothing but the result line reaches the
		// child's output.
		Manager.setCaller((sDomainName, nLevel, sSid, sMsg) -> { });
		// ROOT_FOLDER is set through reflection before the first getInstance, so the very first
		// start reads the settings from the folder given in args[0].
		Field root = Manager.class.getDeclaredField("ROOT_FOLDER");
		root.setAccessible(true);
		root.set(null, args[0]);
		Manager manager = Manager.getInstance();
		Field jobId = Manager.class.getDeclaredField("m_sBackupJobId");
		jobId.setAccessible(true);
		// The domain is read from the scheduled backup job, which is built from the server-name
		// setting.
		System.out.println("job domain=" + manager.getScheduler().getJob((String) jobId.get(manager)).m_sDomainName);
		System.exit(0);
	}

	@Test
	public void firstStartGivesTheJobsTheDomainOfTheSettings() throws Exception {
		// A throwaway root under target holding only the settings file and the English message
		// bundle Manager loads.
		File root = Files.createTempDirectory(new File("target").toPath(), "first").toFile();
		File conf = new File(root, "selvolor/datafiles/selvolor.conf");
		conf.getParentFile().mkdirs();
		Files.copy(new File(Manager.getDataFileFolder(), "MessagesBundle_en_US.properties").toPath(), new File(conf.getParentFile(), "MessagesBundle_en_US.properties").toPath());
		// backup-task=24 turns on the backup job whose domain main prints.
		Files.writeString(conf.toPath(), "server-name=www.firststart.example\nbackup-task=24\n");
		// Same java binary and class path as this run, with the temp root passed as the child's
		// only argument.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				getClass().getName(), root.getPath()).redirectErrorStream(true).start();
		try {
			// waitFor returns false if the child is still running after 60 seconds, which fails
			// the test.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			String sOut = new String(p.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(sOut, sOut.contains("job domain=www.firststart.example\n"));
		}
		finally {
			// Kills the child even when an assertion failed, so no stray JVM outlives the test.
			p.destroyForcibly();
		}
	}

	@Test
	public void serverMapEntryIsFoundByItsWholeName() throws Exception {
		File file = new File(Manager.getDataFileFolder() + "/selvolor.conf");
		byte[] arConf = Files.readAllBytes(file.toPath());
		long nModified = file.lastModified();
		String sMember = "member." + Service.getDomain();
		try {
			// The first entry starts with the member name but is longer; isMemberServer must be
			// decided by the second entry, whose name matches exactly.
			writeConf(arConf, "\nserver-map0=" + sMember + ".other->192.0.2.1:8080/prg\nserver-map1=" + sMember + "->127.0.0.1:8080/prg\n", nModified + 2000);
			assertTrue(Manager.isMemberServer());
		}
		finally {
			writeConf(arConf, "", nModified + 4000);
		}
	}

	private static CommunityUserInfo signIn(String sName) {
		Service.Result ret = g_service.userSignIn(TestRoot.signUp(sName).EMail, "secret1", "127.0.0.1", null, (short)2);
		assertEquals(0, ret.getErrorNo());
		return (CommunityUserInfo)ret.getInfoObject();
	}

	@Test
	public void oneRoundSweepsIdleSessionsAndOnTheMemberServerWritesActionsAndViewCounts() throws Exception {
		File file = new File(Manager.getDataFileFolder() + "/selvolor.conf");
		byte[] arConf = Files.readAllBytes(file.toPath());
		long nModified = file.lastModified();
		try {
			// With user-timeout=60, a member idle for 61 minutes must be swept and one idle for 59
			// minutes kept; this server-name makes this the member server.
			writeConf(arConf, "\nuser-timeout=60\nserver-name=member." + Service.getDomain() + "\n", nModified + 2000);
			CommunityUserInfo idle = signIn("idle");
			CommunityUserInfo busy = signIn("busy");
			long nNow = System.currentTimeMillis();
			// The times are set directly on the signed-in rows, so no real waiting is needed.
			idle.m_nLastAccessTime = nNow - 61 * 60 * 1000;
			busy.m_nLastAccessTime = nNow - 59 * 60 * 1000;

			// A name unique to this run, so no older action row can match it.
			String sAction = "background" + System.nanoTime();
			g_service.updateAction(sAction, 3);
			CommunityBlogInfo blog = new CommunityBlogInfo();
			blog.UserID = busy.UserID;
			blog.Subject = "viewed";
			int nBlogId = g_service.addBlog(blog).m_nKeyId;
			g_service.addViewCount((short)3, nBlogId);

			// One call with the interval of the longest period counts as a full round of every check.
			Manager.getInstance().doingJob(0, UserPool.INTERVALSECONDS_CHECK * 1000L);

			assertNull(g_service.userInfo(idle.m_sSid));
			assertNotNull(g_service.userInfo(busy.m_sSid));
			List ltAction = new CommunityAction().getList(Service.getDomainName());
			// Stays -1 when the action was never written, so a missing row fails the assertion as
			// well.
			long nHits = -1;
			for (int i = 0; i < ltAction.size(); i++) {
				CommunityActionInfo info = (CommunityActionInfo)ltAction.get(i);
				if (sAction.equals(info.Name)) nHits = info.Hits;
			}
			assertEquals(3, nHits);
			// One addViewCount call before the round, so the stored view count is 1.
			assertEquals(1, new CommunityBlog().getViewCount(Service.getDomainName(), nBlogId));
		}
		finally {
			writeConf(arConf, "", nModified + 4000);
		}
	}
}
