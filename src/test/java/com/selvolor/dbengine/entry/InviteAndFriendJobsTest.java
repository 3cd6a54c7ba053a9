/*
 * Tests Service's jobs for invitations to the site and to a club, one-way friend relations, the
 * clubs matched through friends, and friend groups. The tests run against the database through
 * g_service and g_nClubId, which come from ContentJobsBase. Each test signs up fresh users with
 * TestRoot.signUp, so totals and lists start from that user's empty state. The helpers hasUser and
 * hasClub scan untyped result lists for an id, because the service returns raw Lists of model
 * objects.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityGroupInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.model.CommunityUserInviteInfo;

import java.util.List;

import org.junit.Test;

/** Invitations, friends and friend groups; the invitation's RefID at sign-up is in MemberJobsTest. */
public class InviteAndFriendJobsTest extends ContentJobsBase {

	/**
	 * Scans the list by UserID and returns false for a null list instead of throwing; hasClub
	 * below has no such null check.
	 */
	private static boolean hasUser(List lt, int nUserId) {
		for (int i = 0; lt != null && i < lt.size(); i++)
			if (((CommunityUserInfo)lt.get(i)).UserID == nUserId) return true;
		return false;
	}

	@Test
	public void invitationsToTheSiteAndToAClubAreKeptListedAndRemoved() {
		CommunityUserInfo inviter = signUp("inviter");
		// The nanoTime suffix makes the address unique on each run, so an invitation left behind
		// by an earlier run cannot match the lookups below.
		String sEMail = "invited" + System.nanoTime() + "@test.example";
		assertDone(g_service.insertUserInvite(inviter.UserID, sEMail, 0));
		// Looks the site invitation up by address alone, with -1 in the first slot and club 0.
		CommunityUserInviteInfo invite = g_service.getUserInvite(-1, sEMail, 0);
		assertNotNull(invite);
		assertEquals(inviter.UserID, invite.UserID);

		// the list holds the club invitations
		assertDone(g_service.insertUserInvite(inviter.UserID, sEMail, g_nClubId));
		// Two invitations now exist for this address, but the list holds only one entry: the club
		// invitation, with Type 1. The site invitation with club 0 is not listed.
		List ltInvite = g_service.getUserInviteList(inviter.UserID, null, 0);
		assertEquals(1, ltInvite.size());
		assertEquals(g_nClubId, ((CommunityUserInviteInfo)ltInvite.get(0)).ClubID);
		assertEquals(1, ((CommunityUserInviteInfo)ltInvite.get(0)).Type);
		// Removing by inviter, address and club takes out only the club invitation. The site
		// invitation is then removed by its InviteID, and that call reports 1 removed row.
		assertDone(g_service.removeUserInvite(inviter.UserID, sEMail, g_nClubId));
		assertTrue(g_service.getUserInviteList(inviter.UserID, null, 0).isEmpty());
		assertEquals(1, g_service.removeUserInvite(invite.InviteID));
		assertEquals(null, g_service.getUserInvite(-1, sEMail, 0));
	}

	@Test
	public void friendsAreSetUpdatedListedFedAndRemoved() {
		CommunityUserInfo owner = signUp("owner");
		CommunityUserInfo friend = signUp("friend");
		assertDone(g_service.setRelation(owner.UserID, friend.UserID));
		// setRelation writes only the owner-to-friend row, with type 1; the reverse check on the
		// next line finds nothing.
		assertTrue(g_service.isOwnerFriend(owner.UserID, friend.UserID, (short)1));
		assertFalse(g_service.isOwnerFriend(friend.UserID, owner.UserID, (short)0));
		List ltFriend = g_service.getFriendList(owner.UserID, 0);
		assertTrue(hasUser(ltFriend, friend.UserID));
		// The owner has just this one friend, so index 0 is that friend, and getFriendIds likewise
		// holds it at index 0.
		assertEquals(1, ((CommunityUserInfo)ltFriend.get(0)).m_FriendType);
		assertTrue(hasUser(g_service.getFriendedList(friend.UserID, 0), owner.UserID));
		assertEquals(friend.UserID, g_service.getFriendIds(owner.UserID, 0)[0]);

		// the owner's friends feed shows the friend's new posts once the friend shows a feed
		friend.ShowFeed = 1;
		// The profile change must be stored before the post is added, so the owner's feed includes
		// the friend's post.
		assertDone(g_service.updateUserProfile(friend));
		CommunityBlogInfo blog = CommunityBlogInfo.getInstance(true);
		blog.UserID = friend.UserID;
		blog.Subject = "Friend news";
		blog.AccessMode = 1;
		assertDone(g_service.addBlog(blog));
		// The last argument true asks for the owner's friends feed. Exactly one post is expected
		// because the friend has posted only this one.
		List ltFeed = g_service.getBlogList(owner.UserID, 0, 10, (short)0, (short)0, true);
		assertEquals(1, ltFeed.size());
		assertEquals("Friend news", ((CommunityBlogInfo)ltFeed.get(0)).Subject);

		// the update sets both ways, adding the missing reverse row
		assertDone(g_service.updateRelation(owner.UserID, friend.UserID, (short)8));
		assertTrue(g_service.isOwnerFriend(owner.UserID, friend.UserID, (short)8));
		assertTrue(g_service.isOwnerFriend(friend.UserID, owner.UserID, (short)8));
		// Type 1 no longer matches after the update to 8, so updateRelation replaces the type
		// rather than adding one.
		assertFalse(g_service.isOwnerFriend(owner.UserID, friend.UserID, (short)1));

		assertDone(g_service.removeRelation(owner.UserID, friend.UserID));
		assertFalse(g_service.isOwnerFriend(owner.UserID, friend.UserID, (short)0));
		assertFalse(hasUser(g_service.getFriendList(owner.UserID, 0), friend.UserID));
	}

	@Test
	public void clubsMatchedByFriendsFollowARemovedFriendAndARemovedMember() {
		// Three fresh users: the owner befriends both others, and each of them owns a club made by
		// addFriendsClub.
		CommunityUserInfo owner = signUp("matcher"), friend = signUp("matched"), member = signUp("leaver");
		int nFriendClub = addFriendsClub(friend.UserID), nMemberClub = addFriendsClub(member.UserID);
		assertDone(g_service.setRelation(owner.UserID, friend.UserID));
		assertDone(g_service.setRelation(owner.UserID, member.UserID));
		List ltClub = g_service.getMatchedClubList(owner.UserID, 0, 0, (short)0);
		// Both clubs are matched while both relations exist.
		assertTrue(hasClub(ltClub, nFriendClub) && hasClub(ltClub, nMemberClub));

		// the owner drops a friend, then a member who was a friend leaves the site
		assertDone(g_service.removeRelation(owner.UserID, friend.UserID));
		// Dropping one relation takes only that friend's club out of the matches; the other club
		// is still listed.
		assertFalse(hasClub(g_service.getMatchedClubList(owner.UserID, 0, 0, (short)0), nFriendClub));
		assertTrue(hasClub(g_service.getMatchedClubList(owner.UserID, 0, 0, (short)0), nMemberClub));
		// Removing the member's whole account, with an empty session id and no clean-up object,
		// also drops that member's club from the owner's matches.
		assertEquals(0, g_service.removeUser(member.UserID, "", null).getErrorNo());
		assertFalse(hasClub(g_service.getMatchedClubList(owner.UserID, 0, 0, (short)0), nMemberClub));
	}

	/** A club that takes the friends of its owner as members. */
	private static int addFriendsClub(int nUserId) {
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nUserId;
		club.MemberPolicyMemberType = 1;
		// m_nKeyId of the result is used as the new ClubID.
		return g_service.addClub(club).m_nKeyId;
	}

	/**
	 * Unlike hasUser, this helper does not accept a null list.
	 */
	private static boolean hasClub(List lt, int nClubId) {
		for (int i = 0; i < lt.size(); i++)
			if (((CommunityClubInfo)lt.get(i)).ClubID == nClubId) return true;
		return false;
	}

	@Test
	public void friendGroupsAreAddedUpdatedListedAndDeleted() {
		CommunityUserInfo owner = signUp("grouper");
		CommunityGroupInfo info = CommunityGroupInfo.getInstance(true);
		info.UserID = owner.UserID;
		info.Name = "Team";
		info.WorkerMax = 5;
		assertDone(g_service.addGroup(info));
		// The owner is freshly signed up, so the total counts only this group.
		assertEquals(1, g_service.getGroupTotal(owner.UserID));
		List ltGroup = g_service.getGroupList(owner.UserID, 0, 10);
		assertEquals(1, ltGroup.size());
		CommunityGroupInfo group = (CommunityGroupInfo)ltGroup.get(0);
		assertEquals("Team", group.Name);

		group.Name = "Crew";
		assertDone(g_service.updateGroup(group));
		assertEquals("Crew", g_service.getGroup(owner.UserID, group.GroupID).Name);
		// The update changed only Name, and WorkerMax 5 from the insert is read back unchanged.
		assertEquals(5, g_service.getGroup(owner.UserID, group.GroupID).WorkerMax);
		assertDone(g_service.deleteGroup(owner.UserID, group.GroupID));
		// Deleting the only group brings the owner's total back to 0.
		assertEquals(0, g_service.getGroupTotal(owner.UserID));
	}
}
