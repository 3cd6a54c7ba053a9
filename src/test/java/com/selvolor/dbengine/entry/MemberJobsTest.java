/*
 * Exercises Service's member jobs against the site domain's database and a partner host's
 * database. The jobs covered are sign-up with an invitation, validation, sign-in by password and
 * by session id, online counts and lookups, sign-out, profile and password changes, user lists and
 * account removal. Each test signs up its own users with nanoTime-based addresses and removes them
 * at the end, so the online count and totals return to their starting values.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityUsage;
import com.selvolor.dbengine.database.DBCenter;
import com.selvolor.dbengine.model.CommunityUsageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.CleanUp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The member jobs of Service against the MariaDB of the shipped settings.
 */
public class MemberJobsTest {
	/**
	 * Domain name handed to DBCenter to reach the partner's database, which holds the UnionWayUser
	 * table.
	 */
	private static final String PARTNER = "www.partner.example";

	@BeforeClass
	public static void setUp() throws Exception {
		TestRoot.start();
	}

	private static String newEmail(String sName) {
		return sName + System.nanoTime() + "@test.example";
	}

	@Test
	public void signUpWithInvitationAndPartnerThenValidation() {
		Service service = new Service();
		DBCenter db = new DBCenter();
		CommunityUserInfo inviter = signUp("inviter");
		String sEmail = newEmail("member");
		// The invitation is made before sign-up, so sign-up can use it: the new user's RefID
		// becomes the inviter, and the invitation is gone afterwards.
		assertEquals(0, service.insertUserInvite(inviter.UserID, sEmail, 0).getErrorNo());
		// the e-mail is a partner's user, who had a letter
		db.updateItem(PARTNER, "insert into UnionWayUser (email) values ('" + sEmail + "')");
		int nPartnerId = db.getTotal(PARTNER, "select UserID from UnionWayUser where email='" + sEmail + "'");
		assertTrue(nPartnerId > 0);
		// Turns the clock into a negative letter id. For example, a remainder of 123456789 gives
		// -123456790. Only the status row inserted below carries this id.
		int nLetterId = -(int) (System.nanoTime() % 1000000000L) - 1;
		db.updateItem(Service.getDomainName(), "insert into AutoResponseStatus (LetterID, RecipientID) values (" + nLetterId + "," + nPartnerId + ")");

		CommunityUserInfo user = signUp("Member", sEmail, 0);
		// The later sign-up gets the larger UserID.
		assertTrue(user.UserID > inviter.UserID);
		assertEquals(inviter.UserID, user.RefID);
		assertNull(service.getUserInvite(-1, sEmail, 0));
		// Signing up with the partner user's address sets JoinIn to 1 on that user's letter status
		// row.
		assertEquals(1, db.getTotal(Service.getDomainName(), "select JoinIn from AutoResponseStatus where LetterID=" + nLetterId));
		// The account stays inactive (Active 0) until validated by its code.
		assertEquals(0, service.getUserProfile(user.UserID).Active);

		// the same e-mail again
		CommunityUserInfo dup = new CommunityUserInfo();
		dup.EMail = sEmail;
		dup.Password = "other";
		// A second sign-up with an address already taken gives 1002.
		assertEquals(1002, service.userSignUp(dup).getErrorNo());
		// an e-mail with a backslash is found again at sign-in
		CommunityUserInfo slash = signUp("Member", "back\\slash" + System.nanoTime() + "@test.example", 0);
		assertEquals(0, service.userSignIn(slash.EMail, "secret1", "127.0.0.1", null, (short)2).getErrorNo());
		assertEquals(0, service.removeUser(slash.UserID, "", null).getErrorNo());

		// validation by the code of the confirmation mail
		assertEquals(1009, service.validateUser(sEmail, "nosuchcode").getErrorNo());
		// The user's own UserCode is the code that validates the account; any other code gives
		// 1009.
		assertEquals(0, service.validateUser(sEmail, user.UserCode).getErrorNo());
		assertEquals(1, service.getUserProfile(user.UserID).Active);
		assertEquals(1, service.getUserInfo(sEmail).Active);

		// Clean-up of the partner row, the status row and both users, in that order.
		db.updateItem(PARTNER, "delete from UnionWayUser where UserID=" + nPartnerId);
		db.updateItem(Service.getDomainName(), "delete from AutoResponseStatus where LetterID=" + nLetterId);
		assertEquals(0, service.removeUser(user.UserID, "", null).getErrorNo());
		assertEquals(0, service.removeUser(inviter.UserID, "", null).getErrorNo());
	}

	@Test
	public void signInBySessionIdAccessAndSignOut() throws Exception {
		Service service = new Service();
		String sEmail = newEmail("signin");
		CommunityUserInfo user = signUp("Member", sEmail, 0);
		// Baseline count of online users, so the checks hold even with other sessions open.
		int nOnline = service.getUserTotal(true);

		// A wrong password gives 1013 and adds no session, so the count below rises by exactly
		// one.
		assertEquals(1013, service.userSignIn(sEmail, "wrong", "127.0.0.1").getErrorNo());
		Service.Result ret = service.userSignIn(sEmail, "secret1", "127.0.0.1");
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		String sSid = ((CommunityUserInfo) ret.getInfoObject()).m_sSid;
		assertEquals(nOnline + 1, service.getUserTotal(true));
		// The online members array holds the very info object returned by the sign-in.
		assertTrue(Arrays.asList(Service.getOnlineMembers()).contains(ret.getInfoObject()));

		// by session id, from memory and (as after a restart) from the session's usage record
		assertEquals(user.UserID, ((CommunityUserInfo) service.userSignInBySid(sSid).getInfoObject()).UserID);
		assertEquals(1013, service.userSignInBySid("nosuchsid").getErrorNo());
		CommunityUsageInfo ugInfo = CommunityUsageInfo.getInstance(true);
		ugInfo.UserID = user.UserID;
		ugInfo.SessionID = Long.toHexString(System.nanoTime());
		ugInfo.ClientIP = "127.0.0.2";
		assertEquals(0, new CommunityUsage().login(Service.getDomainName(), ugInfo, false));
		CommunityUserInfo rebuilt = (CommunityUserInfo) service.userSignInBySid(ugInfo.SessionID).getInfoObject();
		assertEquals(user.UserID, rebuilt.UserID);
		assertEquals("127.0.0.2", rebuilt.m_sClientIp);
		assertTrue(rebuilt.m_nSignInTime > 0);

		// access: the session's user, the online lookups, keeping the session alive
		CommunityUserInfo urInfo = service.userInfo(sSid);
		assertEquals(user.UserID, urInfo.UserID);
		// The user now has two sessions, the password one and the rebuilt one, so each lookup (by
		// address, code or id) returns 2.
		assertEquals(2, service.userInfoList(sEmail, null, null).size());
		assertEquals(2, service.userInfoList(null, user.UserCode, null).size());
		assertEquals(2, service.userInfoList(null, null, "" + user.UserID).size());
		long lLastAccess = urInfo.m_nLastAccessTime;
		// The short sleep lets the clock move, so userAccess visibly raises the last access time.
		Thread.sleep(5);
		service.userAccess(sSid);
		assertTrue(urInfo.m_nLastAccessTime > lLastAccess);

		// sign-out ends the session in memory and in the database
		assertTrue(service.userSignOut(sSid, (short) 1));
		assertNull(service.userInfo(sSid));
		assertEquals(1013, service.userSignInBySid(sSid).getErrorNo());
		// Signing out an ended session returns false.
		assertFalse(service.userSignOut(sSid, (short) 1));
		// The rebuilt session is signed out as well, so the online count and lookups below are
		// back to none for this user.
		assertTrue(service.userSignOut(ugInfo.SessionID, (short) 1));
		// the usage record keeps the way of the sign-out
		assertEquals(1, service.getLatestUsage(user.UserID, (short) 0).LogoutWay);
		assertEquals(nOnline, service.getUserTotal(true));
		// With no session left, the lookup gives null rather than an empty list.
		assertNull(service.userInfoList(sEmail, null, null));

		// a session of a proxy client keeps its addresses and is among the proxy sessions
		sSid = ((CommunityUserInfo) service.userSignIn(sEmail, "secret1", "127.0.0.1", "192.168.0.5", (short) 2).getInfoObject()).m_sSid;
		assertEquals("127.0.0.1", service.userInfo(sSid).m_sClientIp);
		assertTrue(Manager.getInstance().getUserPool(Service.getDomainName()).getXmlUserSids().contains("'" + sSid + "'"));
		assertTrue(service.userSignOut(sSid, (short) 1));

		assertEquals(0, service.removeUser(user.UserID, "", null).getErrorNo());
	}

	@Test
	public void profilePasswordLookupsListsAndRemoval() throws Exception {
		Service service = new Service();
		int nTotal = service.getUserTotal(false);
		String sEmail = newEmail("profile");
		CommunityUserInfo user = signUp("Member", sEmail, 0);
		assertTrue(service.getUserTotal(false) > nTotal);

		// profile update
		CommunityUserInfo profile = service.getUserProfile(user.UserID);
		profile.LastName = "Changed";
		profile.City = "Springfield";
		Service.Result ret = service.updateUserProfile(profile);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		assertEquals("Changed", ((CommunityUserInfo) ret.getInfoObject()).LastName);
		assertEquals("Springfield", service.getUserProfile(user.UserID).City);
		assertEquals("Changed", service.getUserInfo(user.UserID).LastName);

		// password change: a wrong old password is refused, the old one no longer signs in
		assertEquals(-101, service.changePassword(sEmail, "secret2", "wrong").getErrorNo());
		assertEquals(0, service.changePassword(sEmail, "secret2", "secret1").getErrorNo());
		assertEquals(1013, service.userSignIn(sEmail, "secret1", "127.0.0.1").getErrorNo());
		ret = service.userSignIn(sEmail, "secret2", "127.0.0.1");
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		String sSid = ((CommunityUserInfo) ret.getInfoObject()).m_sSid;

		// lookups by e-mail, id and user code
		assertEquals(user.UserID, service.getUserInfo(sEmail).UserID);
		assertEquals(sEmail, service.getUserInfo(user.UserID).EMail);
		// The user code also finds the account through getUserInfoByMD5.
		assertEquals(user.UserID, service.getUserInfoByMD5(user.UserCode).UserID);
		assertNull(service.getUserInfo(newEmail("nobody")));

		// user lists
		List lt = service.getUserList(0, 0, -1);
		int nPage = -1;
		for (int i = 0; i < lt.size(); i++) {
			CommunityUserInfo info = (CommunityUserInfo) lt.get(i);
			if (info.UserID == user.UserID) nPage = i;
			assertTrue(i == 0 || info.UserID > ((CommunityUserInfo) lt.get(i - 1)).UserID);
		}
		assertTrue(nPage >= 0);
		// With a page size of 1, the page number equals the index found above, so this page holds
		// just the user.
		lt = service.getUserList(nPage, 1, -1);
		assertEquals(1, lt.size());
		assertEquals(user.UserID, ((CommunityUserInfo) lt.get(0)).UserID);

		// removal: the row, the rows that hang on it, the session and the static pages
		assertEquals(0, service.insertUserInvite(user.UserID, newEmail("invited"), 0).getErrorNo());
		File folder = new File(Service.getWebsiteFolder() + "/home/" + user.UserCode);
		folder.mkdirs();
		Files.write(new File(folder, "index.html").toPath(), "<html></html>".getBytes());
		ret = service.removeUser(user.UserID, sSid, new CleanUp());
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		assertFalse(folder.exists());
		assertNull(service.getUserProfile(user.UserID));
		assertNull(service.getUserInfo(sEmail));
		assertNull(service.getUserInfo(user.UserID));
		assertNull(service.userInfo(sSid));
		// No invitation rows remain for the removed user.
		assertEquals(0, new DBCenter().getTotal(Service.getDomainName(), "CommunityUserInvite", "UserID=" + user.UserID));
		// Removing the same user again gives 1015.
		assertEquals(1015, service.removeUser(user.UserID, "", null).getErrorNo());
	}
}
