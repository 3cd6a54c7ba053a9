/*
 * Sets up, once for each test class, a fresh member and a club that member owns, and keeps both in
 * static fields that subclass tests read. If addClub fails, setup stops with the result's error
 * text. assertDone makes the same check for any Result, failing with getError() as its message
 * when the error number is not 0.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;

import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import org.junit.BeforeClass;

/** A signed-up member with a club of its own, shared by the content job tests. */
public abstract class ContentJobsBase extends ServiceJobsBase {
	protected static CommunityUserInfo g_member;
	protected static int g_nClubId;

	@BeforeClass
	public static void startMember() throws Exception {
		g_member = signUp("member");
		CommunityClubInfo club = CommunityClubInfo.getInstance(true);
		club.UserID = g_member.UserID;
		club.Title = "Club of " + g_member.EMail;
		Service.Result ret = g_service.addClub(club);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		g_nClubId = ret.m_nKeyId;
	}

	protected static void assertDone(Service.Result ret) {
		assertEquals(ret.getError(), 0, ret.getErrorNo());
	}
}
