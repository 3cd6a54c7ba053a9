/*
 * Exercises Service's jobs for personal page elements and their show codes, stored content,
 * partner acceptance, view counts and references, saved lists and item moves, and tag lists.
 * g_service comes from ServiceJobsBase. The add helpers create one item of a kind for a user and
 * return m_nKeyId as its id, and the assert helpers check a saved list.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityContent;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityContentInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityPersonalPageElementInfo;
import com.selvolor.dbengine.model.CommunityPersonalPageLayoutInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTagInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.util.List;

import org.junit.Test;

public class PageAndItemJobsTest extends ServiceJobsBase {

	@Test
	public void personalPageElementsFollowTheirShowCodeRules() {
		// Three fresh users: the page owner, one friend to add later, and another user who owns
		// the club.
		int nOwner = signUp("page").UserID, nFriend = signUp("friend").UserID, nOther = signUp("other").UserID;
		CommunityPersonalPageElementInfo element = new CommunityPersonalPageElementInfo();
		element.UserID = nOwner;
		element.Position = 1;
		element.Content = "<b>hello</b>";
		Service.Result ret = g_service.addPersonalPageElement(element);
		assertEquals(0, ret.getErrorNo());
		int nElementId = ret.m_nKeyId;
		CommunityPersonalPageLayoutInfo layout = new CommunityPersonalPageLayoutInfo();
		layout.UserID = nOwner;
		layout.PageType = 2;
		layout.PageLayout = 3;
		layout.PageElementID = nElementId;
		assertEquals(0, g_service.addPersonalPageLayout(layout).getErrorNo());
		// The layout ties the element to page type 2, and the listed element carries the layout's
		// value 3 as m_PageLayout.
		List ltPage = g_service.getPersonalPage(nOwner, 2);
		assertEquals(1, ltPage.size());
		assertEquals(3, ((CommunityPersonalPageElementInfo)ltPage.get(0)).m_PageLayout);

		// show code 3: only for members of the club, and only with enough friends
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nOther;
		// The club belongs to another user, so the owner is not a member until joinClub below.
		club.AccessMode = 9;
		int nClubId = g_service.addClub(club).m_nKeyId;
		// Show code 0 gives the content without the club or friend checks.
		assertEquals("<b>hello</b>", g_service.getHTMLElement(nOwner, nElementId, (short)0, nClubId, 1));
		// Code 3 with the club gives an empty string while the owner is not a member, and the
		// content once the owner has joined.
		assertEquals("", g_service.getHTMLElement(nOwner, nElementId, (short)3, nClubId, 0));
		assertEquals(0, g_service.joinClub(nClubId, nOwner).getErrorNo());
		assertEquals("<b>hello</b>", g_service.getHTMLElement(nOwner, nElementId, (short)3, nClubId, 0));
		// With no club and a last argument of 1, an owner with 0 friends gets an empty string, and
		// after one friend is added the content is shown.
		assertEquals("", g_service.getHTMLElement(nOwner, nElementId, (short)3, 0, 1));
		g_service.setRelation(nOwner, nFriend);
		assertEquals("<b>hello</b>", g_service.getHTMLElement(nOwner, nElementId, (short)3, 0, 1));
		// An element id that does not exist gives an empty string, not null.
		assertEquals("", g_service.getHTMLElement(nOwner, -1, (short)0, 0, 0));
	}

	@Test
	public void contentIsReadAndPartnerAcceptanceIsPromoted() {
		CommunityContentInfo content = new CommunityContentInfo();
		content.Content = "terms " + System.nanoTime();
		// The content row is added straight through CommunityContent, and its returned id is read
		// back through the service.
		int nContentId = new CommunityContent().addItem(Service.getDomainName(), content, true);
		assertEquals(content.Content, g_service.getContent(0, nContentId));
		assertNull(g_service.getContent(0, -1));

		// partner users come from the partner's own system
		String sEMail = "partner" + System.nanoTime() + "@test.example";
		CommunityUser db = new CommunityUser();
		db.updateItem("www.partner.example", "insert into UnionWayUser (email) values ('" + sEMail + "')");
		// promoteUserAccept sets Accept to 1 on the partner's row for that address and returns
		// true. An unknown address returns false.
		assertTrue(g_service.promoteUserAccept(sEMail, 1));
		assertEquals(1, db.getTotal("www.partner.example", "select Accept from UnionWayUser where email='" + sEMail + "'"));
		assertFalse(g_service.promoteUserAccept("nobody" + sEMail, 1));
	}

	@Test
	public void viewCountsReferencesSavedListsAndMovedItems() throws Exception {
		int nFirst = signUp("first").UserID, nSecond = signUp("second").UserID, nThird = signUp("third").UserID;
		String sUrl = "http://item.example/" + System.nanoTime();
		// All three favorites share one URL.
		int nFavorite = addFavorite(nFirst, sUrl), nSaved = addFavorite(nSecond, sUrl);
		addFavorite(nThird, sUrl);
		assertEquals(2, g_service.getReferencedList(nFavorite, 0, 2).size());
		assertEquals(1, g_service.getReferencedList(nFavorite, 1, 2).size());
		// An unknown id gives null rather than an empty list.
		assertNull(g_service.getReferencedList(-1, 0, 2));

		// addViewCount returns the new count: 1, then 2, which getViewCount then reads back.
		assertEquals(1, g_service.addViewCount((short)1, nFavorite));
		assertEquals(2, g_service.addViewCount((short)1, nFavorite));
		assertEquals(2, g_service.getViewCount((short)1, nFavorite));

		// the saved list names the users whose items reference the item
		assertTrue(g_service.setReferenceId((short)1, nSaved, nFavorite));
		assertSavedWithoutPassword(nSecond, g_service.getSavedList((short)1, nFavorite));
		assertEquals(1, g_service.getSavedCount((short)1, nFavorite));
		int nShop = addShop(nFirst), nSavedShop = addShop(nSecond);
		assertTrue(g_service.setReferenceId((short)2, nSavedShop, nShop));
		assertSavedWithoutPassword(nSecond, g_service.getSavedList((short)2, nShop));
		int nUnsavedBlog = addBlog(nFirst);
		// Back-dating this post makes it the oldest, so the ordering check below does not depend
		// on creation time.
		TestRoot.sql("update CommunityBlog set CreateDate='2020-01-01 00:00:00' where BlogID=" + nUnsavedBlog);
		int nBlog = addBlog(nFirst), nSavedBlog = addBlog(nSecond);
		assertTrue(g_service.setReferenceId((short)3, nSavedBlog, nBlog));
		assertSavedWithoutPassword(nSecond, g_service.getSavedList((short)3, nBlog));
		assertEquals(1, g_service.getSavedCount((short)3, nBlog));
		// sorted by saved count (3), the older post that nobody saved comes first
		assertEquals(nUnsavedBlog, ((CommunityBlogInfo)g_service.getBlogList(nFirst, 0, 10, (short)0, (short)3, false).get(0)).BlogID);
		int nQA = addQA(nFirst), nSavedQA = addQA(nSecond);
		assertTrue(g_service.setReferenceId((short)4, nSavedQA, nQA));
		assertSavedWithoutPassword(nSecond, g_service.getSavedList((short)4, nQA));
		assertEquals(1, g_service.getSavedCount((short)4, nQA));

		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nFirst;
		int nClubId = g_service.addClub(club).m_nKeyId;
		// Type 3 moves the blog, whose PostToID then becomes the club's id.
		assertEquals(0, g_service.moveItem(nFirst, (short)3, nBlog, nClubId).getErrorNo());
		assertEquals(nClubId, g_service.getBlog(nFirst, nBlog).PostToID);
	}

	@Test
	public void tagsAreListedByCountNameKeyAndClub() {
		int nUser = signUp("tag").UserID;
		String sTag = "tag" + System.nanoTime();
		CommunityBlogInfo blog = new CommunityBlogInfo();
		blog.UserID = nUser;
		blog.Subject = "Tagged";
		// The comma-separated m_Tag gives the post two tags.
		blog.m_Tag = sTag + ",other";
		int nBlog = g_service.addBlog(blog).m_nKeyId;
		List ltTag = g_service.getTagListByMostCount(nUser, (short)3, 0, 0, 10, 0);
		assertEquals(2, ltTag.size());
		// The unique tag comes first in the count list, with the post's id as its ReferenceID.
		assertEquals(sTag, ((CommunityTagInfo)ltTag.get(0)).Name);
		assertEquals(nBlog, ((CommunityTagInfo)ltTag.get(0)).ReferenceID);
		List ltBlog = g_service.getTagListByName(sTag, 0, (short)3, 0, 10, 0, 0, 0);
		assertEquals(1, ltBlog.size());
		assertEquals(nBlog, ((CommunityBlogInfo)ltBlog.get(0)).BlogID);
		// A name with its first letter dropped finds nothing, so the name must match in full.
		assertEquals(0, g_service.getTagListByName(sTag.substring(1), 0, (short)3, 0, 10, 0, 0, 0).size());
		// no name, user or club: the public items of the type, and all of them without an access mode
		CommunityFavoriteInfo favorite = new CommunityFavoriteInfo();
		favorite.UserID = nUser;
		favorite.Url = "http://tag.example/" + sTag;
		favorite.AccessMode = 1;
		int nFavorite = g_service.addFavorite(favorite).m_nKeyId;
		assertTrue(hasFavorite(g_service.getTagListByName(null, 0, (short)1, 0, 0, 1, 0, 0), nFavorite));
		assertTrue(hasFavorite(g_service.getTagListByName(null, 0, (short)1, 0, 0, 0, 0, 0), nFavorite));

		// the tags the item holds, by name
		ltTag = g_service.getTagListByKeyId(nUser, (short)3, nBlog);
		assertEquals(2, ltTag.size());
		// By name, "other" comes before the "tag..." name because "o" sorts before "t".
		assertEquals("other", ((CommunityTagInfo)ltTag.get(0)).Name);
		assertEquals(sTag, ((CommunityTagInfo)ltTag.get(1)).Name);
		assertEquals(nBlog, ((CommunityTagInfo)ltTag.get(1)).ReferenceID);

		// clubs of the member, and the site's own clubs (user 1), that carry tags
		CommunityClubInfo club = new CommunityClubInfo();
		club.UserID = nUser;
		club.m_Tag = sTag;
		int nClubId = g_service.addClub(club).m_nKeyId;
		List ltClub = g_service.getMyPopularTagList(nUser, 0, 10, 0);
		assertEquals(1, ltClub.size());
		assertEquals(nClubId, ((CommunityClubInfo)ltClub.get(0)).ClubID);
		// The same object is added again with owner 1, which creates a second club with its own
		// key. Every club in the site's popular list must have UserID 1.
		club.UserID = 1;
		int nSiteClubId = g_service.addClub(club).m_nKeyId;
		boolean bFound = false;
		for (Object info : g_service.getPopularTagList(0, -1, (short)0)) {
			assertEquals(1, ((CommunityClubInfo)info).UserID);
			bFound |= ((CommunityClubInfo)info).ClubID == nSiteClubId;
		}
		assertTrue(bFound);
	}

	private static int addFavorite(int nUserId, String sUrl) {
		CommunityFavoriteInfo info = new CommunityFavoriteInfo();
		info.UserID = nUserId;
		info.Url = sUrl;
		return g_service.addFavorite(info).m_nKeyId;
	}

	private static boolean hasFavorite(List lt, int nFavoriteId) {
		for (Object info : lt)
			if (((CommunityFavoriteInfo)info).FavoriteID == nFavoriteId) return true;
		return false;
	}

	private static int addBlog(int nUserId) {
		CommunityBlogInfo info = new CommunityBlogInfo();
		info.UserID = nUserId;
		info.Subject = "Blog";
		return g_service.addBlog(info).m_nKeyId;
	}

	private static int addQA(int nUserId) {
		CommunityQAInfo info = new CommunityQAInfo();
		info.UserID = nUserId;
		info.Subject = "Question";
		return g_service.addQA(info).m_nKeyId;
	}

	private static int addShop(int nUserId) {
		CommunityShopInfo info = new CommunityShopInfo();
		info.UserID = nUserId;
		info.Title = "Shop";
		return g_service.addShop(info).m_nKeyId;
	}

	private static void assertSavedBy(int nUserId, List ltUser) {
		assertEquals(1, ltUser.size());
		assertEquals(nUserId, ((CommunityUserInfo)ltUser.get(0)).UserID);
	}

	/**
	 * Checks the saved list names just the given user and that its entry comes without a password.
	 */
	private static void assertSavedWithoutPassword(int nUserId, List ltUser) {
		assertSavedBy(nUserId, ltUser);
		assertNull(((CommunityUserInfo)ltUser.get(0)).Password);
	}
}
