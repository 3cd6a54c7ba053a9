/*
 * Runs the club and activity-feed jobs of the shared Service in g_service against the database.
 * The tests create, update, list and delete clubs, join them under their member policies, list the
 * items members post to them, and read day-based event feeds and the URLs built from them. Each
 * test signs up its own members and uses nanoTime-based e-mail domains, so counts can be asserted
 * exactly even though the database is shared. The private helpers create a public shop, scan a
 * club list for an id, record an action event directly, and reduce events to "type_id" strings so
 * lists can be compared.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.database.CommunityActionEvent;
import com.selvolor.dbengine.model.CommunityActionEventInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.UrlMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClubAndFeedJobsTest extends ServiceJobsBase {

	@Test
	public void clubsAreKeptListedAndDeleted() {
		CommunityUserInfo owner = signUp("owner");
		String sDomain = "club" + System.nanoTime() + ".example";
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = owner.UserID;
		club.Title = "Readers";
		club.Description = "readers of " + sDomain;
		club.AccessMode = 1;
		club.MemberPolicyEmail = sDomain;
		// Stored tags are trimmed and wrapped in commas: "books, news" reads back as
		// ",books,news,".
		club.m_Tag = "books, news";
		Service.Result ret = g_service.addClub(club);
		assertEquals(0, ret.getErrorNo());
		int nClubId = ret.m_nKeyId;
		assertEquals(",books,news,", g_service.getClub(owner.UserID, nClubId).Tag);
		club.Title = "Book readers";
		assertEquals(0, g_service.updateClub(club).getErrorNo());
		assertEquals("Book readers", g_service.getClub(owner.UserID, nClubId).Title);
		// The club's policy e-mail and its description both hold the domain string, and querying
		// by that string finds this club.
		assertEquals(nClubId, g_service.getItemByQuery(owner.UserID, sDomain).ClubID);
		// Looking up the club id returns the owner's UserCode in m_UserCode.
		assertEquals(owner.UserCode, g_service.getItemWithMD5(nClubId).m_UserCode);

		// The owner is fresh, so each of these counts and listings sees exactly this one club.
		assertEquals(1, g_service.getClubTotal(owner.UserID, (short)0, (short)-1));
		assertEquals(1, g_service.getClubTotalList(owner.UserID, 0, 10, (short)0, (short)-1, true).size());
		assertEquals(1, g_service.getClubList(owner.UserID, 0, 10, (short)0, (short)1, true).size());
		assertEquals(1, g_service.getPopularClubList(owner.UserID, 0, 10, (short)0).size());
		// a member of the club's e-mail domain is matched to it
		int nMatched = signUp("reader", "reader" + System.nanoTime() + "@" + sDomain, 0).UserID;
		List ltMatched = g_service.getMatchedClubList(nMatched, 0, -1, (short)0);
		// Exactly one match, since the domain is unique to this club.
		assertEquals(1, ltMatched.size());
		assertEquals(nClubId, ((CommunityClubInfo)ltMatched.get(0)).ClubID);

		// a club's posts go with it, and so do their answers and comments
		CommunityQAInfo question = new CommunityQAInfo();
		question.UserID = owner.UserID;
		question.PostToID = nClubId;
		question.Subject = "Which book?";
		int nQuestion = g_service.addQA(question).m_nKeyId;
		CommunityQAInfo answer = new CommunityQAInfo();
		answer.UserID = nMatched;
		answer.Content = "This one";
		// The answer and the comment come from the matched reader, so their removal below follows
		// from deleting the club and not from anything done to the reader.
		assertEquals(0, g_service.addQAAnswer(answer, nQuestion).getErrorNo());
		CommunityBlogInfo post = new CommunityBlogInfo();
		post.UserID = owner.UserID;
		post.PostToID = nClubId;
		post.Subject = "Reading list";
		int nPost = g_service.addBlog(post).m_nKeyId;
		CommunityBlogInfo comment = new CommunityBlogInfo();
		comment.UserID = nMatched;
		comment.Content = "Nice list";
		assertEquals(0, g_service.addBlogComment(comment, nPost).getErrorNo());

		assertTrue(g_service.isClubMember(nClubId, owner.UserID, (short)0));
		// Deleting ends the owner's membership and takes the club's posts, with their answer and
		// comment, so both totals below drop to zero.
		assertEquals(0, g_service.deleteClub(owner.UserID, nClubId).getErrorNo());
		assertNull(g_service.getClub(owner.UserID, nClubId));
		assertFalse(g_service.isClubMember(nClubId, owner.UserID, (short)0));
		assertEquals(0, g_service.getQAAnswerTotal(nQuestion));
		assertEquals(0, g_service.getBlogCommentTotal(nPost));
	}

	@Test
	public void siteClubsAndOpenClubsAreListedToAll() {
		// the site's own clubs (user 1) make the popular list of a visitor, listed before the club is added
		g_service.getPopularClubList(0, 0, -1, (short)0);
		CommunityClubInfo site = new CommunityClubInfo();
		site.UserID = 1;
		site.Title = "Site club";
		int nSiteClub = g_service.addClub(site).m_nKeyId;
		assertTrue(listed(g_service.getPopularClubList(0, 0, -1, (short)0), nSiteClub));
		// Removed again so the site club does not stay in later popular lists.
		assertEquals(0, g_service.deleteClub(1, nSiteClub).getErrorNo());

		// clubs open to every member are listed as clubs
		CommunityClubInfo open = new CommunityClubInfo();
		open.UserID = signUp("open").UserID;
		open.Title = "Open club";
		// With this member type, the club appears in the item list a visitor reads with club id 0
		// and type 9.
		open.MemberPolicyMemberType = 65;
		int nOpenClub = g_service.addClub(open).m_nKeyId;
		assertTrue(listed(g_service.getTableItemListByClub(0, 0, -1, (short)9, (short)0, (short)0, 0, null), nOpenClub));
		assertEquals(0, g_service.deleteClub(open.UserID, nOpenClub).getErrorNo());
	}

	@Test
	public void joiningFollowsTheClubPolicyAndMembersPostTheClubItems() {
		int nOwner = signUp("owner").UserID, nFriend = signUp("friend").UserID, nStranger = signUp("stranger").UserID;
		String sDomain = "club" + System.nanoTime() + ".example";
		int nColleague = signUp("colleague", "colleague" + System.nanoTime() + "@" + sDomain, 0).UserID;
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nOwner;
		club.AccessMode = 1;
		club.MemberPolicyEmail = sDomain;
		club.MemberPolicyMemberType = 1;
		club.m_Tag = "club";
		int nClubId = g_service.addClub(club).m_nKeyId;

		// The colleague's address is in the club's domain, so joining succeeds, and joining a
		// second time also returns 0.
		assertEquals(0, g_service.joinClub(nClubId, nColleague).getErrorNo());
		assertEquals(0, g_service.joinClub(nClubId, nColleague).getErrorNo());
		// Without a relation to the owner the friend gets error 8, and the same call succeeds
		// after setRelation. A stranger with neither tie still gets 8, and club id -1 gets 1.
		assertEquals(8, g_service.joinClub(nClubId, nFriend).getErrorNo());
		g_service.setRelation(nOwner, nFriend);
		assertEquals(0, g_service.joinClub(nClubId, nFriend).getErrorNo());
		assertEquals(8, g_service.joinClub(nClubId, nStranger).getErrorNo());
		assertEquals(1, g_service.joinClub(-1, nStranger).getErrorNo());
		assertTrue(g_service.isClubMember(nClubId, nColleague, (short)0));
		assertFalse(g_service.isClubMember(nClubId, nStranger, (short)0));

		// the club lists the items its members post to it
		int nShop = addShop(nColleague, nClubId);
		addShop(nStranger, nClubId);
		List ltItem = g_service.getTableItemListByClub(nClubId, 0, 10, (short)2, (short)0, (short)0, nOwner, null);
		assertEquals(1, ltItem.size());
		assertEquals(nShop, ((CommunityShopInfo)ltItem.get(0)).ShopID);

		// Once the colleague is removed, their shop also drops out of the club list.
		assertTrue(g_service.removeClubMember(nClubId, nColleague));
		assertFalse(g_service.isClubMember(nClubId, nColleague, (short)0));
		assertEquals(0, g_service.getTableItemListByClub(nClubId, 0, 10, (short)2, (short)0, (short)0, nOwner, null).size());
	}

	@Test
	public void activityFeedShowsOwnFriendsAndClubItems() {
		int nUser = signUp("user").UserID, nFriend = signUp("friend").UserID;
		g_service.setRelation(nUser, nFriend);
		CommunityBlogInfo blog = new CommunityBlogInfo();
		blog.UserID = nFriend;
		blog.Subject = "Public";
		blog.AccessMode = 1;
		// Only the public blog (AccessMode 1) reaches the user's today feed. The private one
		// (AccessMode 0) does not, though the friend owns both.
		int nBlog = g_service.addBlog(blog).m_nKeyId;
		blog.Subject = "Private";
		blog.AccessMode = 0;
		int nPrivateBlog = g_service.addBlog(blog).m_nKeyId;
		// The user's own shop, made today, is in the today list but in neither the yesterday list
		// nor the this-week list.
		int nShop = addShop(nUser, 0);
		List ltToday = events(g_service.getEventItemListToday(0, 50, nUser, (short)0, 0, (short)0, 0));
		assertTrue(ltToday.toString(), ltToday.containsAll(Arrays.asList("3_" + nBlog, "2_" + nShop)));
		assertFalse(ltToday.contains("3_" + nPrivateBlog));
		assertFalse(events(g_service.getEventItemListYesterday(0, 50, nUser, (short)0, 0, (short)0, 0)).contains("2_" + nShop));
		assertFalse(events(g_service.getEventItemListThisweek(0, 50, nUser, (short)0, 0, (short)0, 0)).contains("2_" + nShop));

		// the recorded events, as the XML API's AddActionEvent hands them on
		addEvent(nFriend, (short)3, nBlog);
		addEvent(nUser, (short)2, nShop);
		// Blog events carry type 3 and shop events type 2, matching the strings built by events,
		// and getEventList with 7 returns both.
		assertTrue(events(g_service.getEventList(nUser, 7)).containsAll(Arrays.asList("3_" + nBlog, "2_" + nShop)));
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nUser;
		club.AccessMode = 9;
		club.m_Tag = "feed";
		// With the friend joined, the club's today feed holds two items, which the URL list below
		// shows to be the friend's blog and the user's shop. The yesterday and this-week lists are
		// empty.
		int nClubId = g_service.addClub(club).m_nKeyId;
		assertEquals(0, g_service.joinClub(nClubId, nFriend).getErrorNo());
		assertEquals(2, g_service.getTodayEventListByClub(nClubId, 0, 10, (short)0).size());
		// Date frame 4 gives the same two items as the today list.
		assertEquals(2, g_service.getListByDateFrame(nClubId, 0, 10, (short)0, (short)4).size());
		assertEquals(0, g_service.getYesterdayEventLisByClub(nClubId, 0, 10, (short)0).size());
		assertEquals(0, g_service.getThisweekEventListByClub(nClubId, 0, 10, (short)0).size());

		String sBlogUrl = "http://blog." + Service.getDomain() + "/" + g_service.getUserInfo(nFriend).UserCode + "/index.html#" + nBlog;
		String sShopUrl = "http://shop." + Service.getDomain() + "/" + g_service.getUserInfo(nUser).UserCode + "/index.html#" + nShop;
		List ltUrl = g_service.getUrlActionListByClub(nClubId, 0, 10, (short)0, (short)0, new UrlMethod());
		assertTrue(ltUrl.toString(), ltUrl.containsAll(Arrays.asList(sBlogUrl, sShopUrl)));
		// For a single user, only that user's shop is listed and the friend's blog is not.
		assertEquals(Arrays.asList(sShopUrl), g_service.getUrlActionListByUser(nUser, 0, 10, (short)0, 0, new UrlMethod()));
	}

	/**
	 * Creates a public shop for the user, posted to the given club id, and returns its new id.
	 */
	private static int addShop(int nUserId, int nClubId) {
		CommunityShopInfo info = new CommunityShopInfo();
		info.UserID = nUserId;
		info.PostToID = nClubId;
		info.Title = "Shop";
		info.AccessMode = 1;
		return g_service.addShop(info).m_nKeyId;
	}

	/**
	 * Linear scan of a club list for one ClubID.
	 */
	private static boolean listed(List ltClub, int nClubId) {
		for (Object info : ltClub)
			if (((CommunityClubInfo)info).ClubID == nClubId) return true;
		return false;
	}

	/**
	 * Records an action event straight through CommunityActionEvent under the service's domain
	 * name, and fails the test if the event is not stored.
	 */
	private static void addEvent(int nUserId, short nTableType, int nKeyId) {
		CommunityActionEventInfo info = CommunityActionEventInfo.getInstance(true);
		info.UserID = nUserId;
		info.TableType = nTableType;
		info.ReferenceID = nKeyId;
		info.AccessMode = 1;
		assertTrue(new CommunityActionEvent().addItem(Service.getDomainName(), info));
	}

	/** "tabletype_id" of each event. */
	private static List events(List ltEvent) {
		// Keeps the feed's order, so callers compare with containsAll or with equals.
		List lt = new ArrayList();
		for (Object info : ltEvent)
			lt.add(((CommunityActionEventInfo)info).TableType + "_" + ((CommunityActionEventInfo)info).ReferenceID);
		return lt;
	}
}
