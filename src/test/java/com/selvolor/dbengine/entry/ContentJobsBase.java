package com.selvolor.dbengine.entry;

import static org.junit.Assert.assertEquals;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import org.junit.BeforeClass;

/** A signed-up member with a club of its own, shared by the content job tests. */
public abstract class ContentJobsBase {
	protected static Service g_service;
	protected static CommunityUserInfo g_member;
	protected static int g_nClubId;

	@BeforeClass
	public static void startMember() throws Exception {
		TestRoot.start();
		g_service = new Service();
		g_member = signUp("member");
		CommunityClubInfo club = CommunityClubInfo.getInstance(true);
		club.UserID = g_member.UserID;
		club.Title = "Club of " + g_member.EMail;
		Service.Result ret = g_service.addClub(club);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		g_nClubId = ret.m_nKeyId;
	}

	/** Signs up a member with a unique e-mail and gives its row. */
	protected static CommunityUserInfo signUp(String sName) {
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = sName + System.nanoTime() + "@test.example";
		info.Password = "secret1";
		info.FirstName = sName;
		Service.Result ret = g_service.userSignUp(info);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		return (CommunityUserInfo)ret.getInfoObject();
	}

	protected static void assertDone(Service.Result ret) {
		assertEquals(ret.getError(), 0, ret.getErrorNo());
	}
}
