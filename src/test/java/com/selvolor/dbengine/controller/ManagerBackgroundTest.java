package com.selvolor.dbengine.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityAction;
import com.selvolor.dbengine.database.CommunityBlog;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityActionInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background thread of Manager: the config reload, and one round of its job (idle-session
 * sweep, and on the member server the action and view-count writers).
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
		Manager.setRootFolder(Manager.getRootFolder());
	}

	@Test
	public void configFileIsReloadedWhenItIsNewer() throws Exception {
		File file = new File(Manager.getDataFileFolder() + "/selvolor.conf");
		byte[] arConf = Files.readAllBytes(file.toPath());
		long nModified = file.lastModified();
		try {
			writeConf(arConf, "\nuser-timeout=61\n", nModified);
			assertEquals("none", Manager.getConfigFileValue("user-timeout", "none"));
			writeConf(arConf, "\nuser-timeout=61\n", nModified + 2000);
			assertEquals("61", Manager.getConfigFileValue("user-timeout", "none"));
		}
		finally {
			writeConf(arConf, "", nModified + 4000);
		}
		assertEquals("none", Manager.getConfigFileValue("user-timeout", "none"));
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
			writeConf(arConf, "\nuser-timeout=60\nserver-name=member." + Service.getDomain() + "\n", nModified + 2000);
			CommunityUserInfo idle = signIn("idle");
			CommunityUserInfo busy = signIn("busy");
			long nNow = System.currentTimeMillis();
			idle.m_nLastAccessTime = nNow - 61 * 60 * 1000;
			busy.m_nLastAccessTime = nNow - 59 * 60 * 1000;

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
			long nHits = -1;
			for (int i = 0; i < ltAction.size(); i++) {
				CommunityActionInfo info = (CommunityActionInfo)ltAction.get(i);
				if (sAction.equals(info.Name)) nHits = info.Hits;
			}
			assertEquals(3, nHits);
			assertEquals(1, new CommunityBlog().getViewCount(Service.getDomainName(), nBlogId));
		}
		finally {
			writeConf(arConf, "", nModified + 4000);
		}
	}
}
