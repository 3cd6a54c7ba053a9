/*
 * Runs the content jobs of Service, one test per item kind. Each test adds an item for the shared
 * member, reads it back, updates it, counts and lists it, posts a second item to the member's
 * club, and deletes the first. Beyond that common path the tests fix special rules: a club keeps a
 * limited number of favorites, PayPal notifications posted to the web application are recorded as
 * payments, deleting a post takes its comments with it, duplicate track titles are refused, and
 * repeated pages, track events and plays update one entry instead of adding another.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.model.CommunityPlayInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTrackEventInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

import org.junit.Test;

public class ContentJobsTest extends ContentJobsBase {

	@Test
	public void favoritesAreAddedUpdatedListedPostedToClubAndDeleted() {
		// Counted first, because the member is shared by every test in this class and may already
		// own favorites.
		int nTotal = g_service.getFavoriteTotal(g_member.UserID, null, (short)0);
		CommunityFavoriteInfo info = CommunityFavoriteInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Title = "Home";
		info.Url = "http://fav.example/" + System.nanoTime();
		info.Category = "Links";
		info.AccessMode = 1;
		info.m_Tag = "news,web";
		Service.Result ret = g_service.addFavorite(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		CommunityFavoriteInfo saved = g_service.getFavorite(g_member.UserID, nId);
		assertEquals("Home", saved.Title);
		// Favorite tags read back in m_Tag exactly as they were written.
		assertEquals("news,web", saved.m_Tag);

		saved.Title = "Start";
		assertDone(g_service.updateFavorite(saved));
		assertEquals("Start", g_service.getFavorite(g_member.UserID, nId).Title);
		assertEquals(nTotal + 1, g_service.getFavoriteTotal(g_member.UserID, null, (short)0));
		// Only this favorite is in the Links category, so the filtered count is 1.
		assertEquals(1, g_service.getFavoriteTotal(g_member.UserID, "Links", (short)1));
		List lt = g_service.getFavoriteList(g_member.UserID, 0, 10, "Links", (short)1, (short)1, true, false);
		assertEquals(1, lt.size());
		assertEquals("news,web", ((CommunityFavoriteInfo)lt.get(0)).m_Tag);

		CommunityFavoriteInfo posted = CommunityFavoriteInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Url = info.Url;
		posted.AccessMode = 1;
		int nPostedId = g_service.addFavorite(posted).m_nKeyId;
		// The club listing holds only the posted copy and not the member's own favorite with the
		// same Url.
		lt = g_service.getFavoriteListByClub(g_member.UserID, g_nClubId, 0, 10, 0, false);
		assertEquals(1, lt.size());
		assertEquals(nPostedId, ((CommunityFavoriteInfo)lt.get(0)).FavoriteID);
		// a club keeps a number of favorites only
		posted.FavoriteID = -1;
		posted.Url = info.Url + "/newer";
		assertDone(g_service.addFavorite(posted));
		// With two club favorites and a limit of 1, removeItems drops one, which leaves one
		// listed.
		assertEquals(1, g_service.removeItems(posted, 1).size());
		assertEquals(1, g_service.getFavoriteListByClub(0, g_nClubId, 0, 10, 0, false).size());

		assertDone(g_service.deleteFavorite(g_member.UserID, nId));
		assertNull(g_service.getFavorite(g_member.UserID, nId));
	}

	@Test
	public void shopsAreAddedUpdatedListedAndPaidThroughPaypal() throws Exception {
		CommunityShopInfo info = CommunityShopInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Title = "Mug";
		// Price is a float, so the comparisons below use a 0.001 delta.
		info.Price = 9.5f;
		info.Category = "Kitchen";
		info.AccessMode = 1;
		Service.Result ret = g_service.addShop(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		CommunityShopInfo saved = g_service.getShop(g_member.UserID, nId);
		assertEquals(9.5f, saved.Price, 0.001);
		saved.Price = 12f;
		assertDone(g_service.updateShop(saved));
		assertEquals(12f, g_service.getShop(g_member.UserID, nId).Price, 0.001);
		assertEquals(1, g_service.getShopTotal(g_member.UserID, "Kitchen", (short)0));
		assertEquals(1, g_service.getShopList(g_member.UserID, 0, 10, "Kitchen", (short)1, (short)0, false).size());

		CommunityShopInfo posted = CommunityShopInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Title = "Cup";
		assertDone(g_service.addShop(posted));
		List lt = g_service.getShopListByClub(0, g_nClubId, 0, 10, 0, false);
		assertEquals(1, lt.size());
		assertEquals("Cup", ((CommunityShopInfo)lt.get(0)).Title);

		// a buyer pays through PayPal's notification to the started web application
		String sTxnId = "T" + System.nanoTime();
		// Counted first, so the one new payment can be checked as nPaid + 1.
		int nPaid = g_service.getPaypalTotal(g_member.UserID, null);
		// The notification is posted as form fields to /paypalcallback. The custom field names the
		// seller and the shop, and the payment is then found under the seller with this txn_id and
		// ShopID.
		String sReply = TestRoot.post(TestRoot.startWeb() + "/paypalcallback", "action", "notify",
				"txn_id", sTxnId, "txn_type", "web_accept", "invoice", "I" + sTxnId, "mc_gross", "12.00",
				"payer_email", "buyer@test.example", "custom",
				"BuyerID:0, SellerID:" + g_member.UserID + ", ShopID:" + nId + ", ItemType:0");
		assertTrue(sReply, sReply.contains("We got your notify."));
		assertEquals(nPaid + 1, g_service.getPaypalTotal(g_member.UserID, null));
		lt = g_service.getPaypalList(g_member.UserID, 0, 10, null);
		assertEquals(sTxnId, ((CommunityPaypalInfo)lt.get(0)).txn_id);
		assertEquals(nId, ((CommunityPaypalInfo)lt.get(0)).ShopID);
		// Passing getOldDate(1) as the last argument still lists the new payment.
		assertEquals(1, g_service.getPaypalList(g_member.UserID, 0, 10, Utilities.getOldDate(1)).size());
		// all members' payments
		boolean bListed = false;
		// Other members' payments may come first, so up to 50 entries are scanned instead of
		// checking a single one.
		for (Object obj : g_service.getPaypalList(0, 0, 50, null))
			bListed |= sTxnId.equals(((CommunityPaypalInfo)obj).txn_id);
		assertTrue(bListed);

		assertDone(g_service.deleteShop(g_member.UserID, nId));
		assertNull(g_service.getShop(g_member.UserID, nId));
	}

	@Test
	public void blogsAndCommentsAreAddedListedCountedAndDeleted() {
		CommunityBlogInfo info = CommunityBlogInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Subject = "First post";
		info.Content = "Hello";
		info.AccessMode = 1;
		info.m_Tag = "diary";
		Service.Result ret = g_service.addBlog(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		CommunityBlogInfo saved = g_service.getBlog(g_member.UserID, nId);
		assertEquals("diary", saved.m_Tag);
		saved.Subject = "Edited post";
		assertDone(g_service.updateBlog(saved));
		assertEquals("Edited post", g_service.getBlog(g_member.UserID, nId).Subject);

		CommunityBlogInfo comment = CommunityBlogInfo.getInstance(true);
		comment.UserID = g_member.UserID;
		comment.Content = "Nice";
		ret = g_service.addBlogComment(comment, nId);
		assertDone(ret);
		assertEquals(1, g_service.getBlogCommentTotal(nId));
		// The id returned by addBlogComment matches the listed entry's BlogID, and the comment
		// also counts toward the member's own comment totals.
		assertEquals(ret.m_nKeyId, ((CommunityBlogInfo)g_service.getBlogCommentList(nId, 0, 10).get(0)).BlogID);
		assertEquals(1, g_service.getCommentTotalByUserId(g_member.UserID));
		assertEquals(1, g_service.getCommentListByUserId(g_member.UserID, 0, 10).size());
		// comments are not posts
		assertEquals(1, g_service.getBlogTotal(g_member.UserID, (short)0));
		assertEquals(1, g_service.getBlogList(g_member.UserID, 0, 10, (short)0, (short)0, true, false).size());

		CommunityBlogInfo posted = CommunityBlogInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Subject = "Club post";
		assertDone(g_service.addBlog(posted));
		List lt = g_service.getBlogListByClub(0, g_nClubId, 0, 10, 0, false);
		assertEquals(1, lt.size());
		assertEquals("Club post", ((CommunityBlogInfo)lt.get(0)).Subject);

		// Deleting the post also removes its comment, so the comment total falls to 0.
		assertDone(g_service.deleteBlog(g_member.UserID, nId));
		assertEquals(0, g_service.getBlogCommentTotal(nId));
		assertNull(g_service.getBlog(g_member.UserID, nId));
	}

	@Test
	public void questionsAndAnswersAreAddedListedCountedAndDeleted() {
		CommunityQAInfo info = CommunityQAInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Subject = "How?";
		info.AccessMode = 1;
		Service.Result ret = g_service.addQA(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		CommunityQAInfo saved = g_service.getQA(g_member.UserID, nId);
		saved.Subject = "Why?";
		assertDone(g_service.updateQA(saved));
		assertEquals("Why?", g_service.getQA(g_member.UserID, nId).Subject);

		// The answer comes from a second member, so the per-user answer counts below belong to
		// that member.
		CommunityUserInfo helper = signUp("helper");
		CommunityQAInfo answer = CommunityQAInfo.getInstance(true);
		answer.UserID = helper.UserID;
		answer.Content = "Because";
		ret = g_service.addQAAnswer(answer, nId);
		assertDone(ret);
		assertEquals(1, g_service.getQAAnswerTotal(nId));
		assertEquals(ret.m_nKeyId, ((CommunityQAInfo)g_service.getQAAnswerList(nId, 0, 10).get(0)).QAID);
		assertEquals(1, g_service.getQAAnswerTotalByUserId(helper.UserID));
		assertEquals(1, g_service.getQAAnswerListByUserId(helper.UserID, 0, 10).size());
		assertEquals(1, g_service.getQATotal(g_member.UserID, (short)0));
		assertEquals(1, g_service.getQAList(g_member.UserID, 0, 10, (short)0, (short)0, false).size());
		// removeAnswer returns the number removed, here 1, and the question's answer total falls
		// back to 0.
		assertEquals(1, g_service.removeAnswer(helper.UserID, ret.m_nKeyId));
		assertEquals(0, g_service.getQAAnswerTotal(nId));

		CommunityQAInfo posted = CommunityQAInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Subject = "Club question";
		assertDone(g_service.addQA(posted));
		assertEquals("Club question", ((CommunityQAInfo)g_service.getQAListByClub(0, g_nClubId, 0, 10, 0, false).get(0)).Subject);

		assertDone(g_service.deleteQA(g_member.UserID, nId));
		assertNull(g_service.getQA(g_member.UserID, nId));
	}

	@Test
	public void tracksAndTheirEventsAreAddedListedCountedAndDeleted() {
		CommunityTrackInfo info = CommunityTrackInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Title = "Laptop";
		info.MachineID = "M1";
		// The tag is set through Tag but read back in m_Tag, and AccessMode is not set here yet
		// reads back as 1.
		info.Tag = "work";
		Service.Result ret = g_service.addTrack(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		CommunityTrackInfo saved = g_service.getTrack(g_member.UserID, nId);
		assertEquals("work", saved.m_Tag);
		assertEquals(1, saved.AccessMode);
		saved.Title = "Desktop";
		assertDone(g_service.updateTrack(saved));
		assertEquals("Desktop", g_service.getTrack(g_member.UserID, nId).Title);
		assertEquals("work", g_service.getTrack(g_member.UserID, nId).m_Tag);
		assertEquals(1, g_service.getTrackTotal(g_member.UserID, (short)1));
		assertEquals(1, g_service.getTrackList(g_member.UserID, 0, 10, (short)0, (short)0, true, false).size());
		// everyone's public tracks
		boolean bListed = false;
		// User id -1 lists the public tracks of all members, and up to 50 are scanned for this
		// one.
		for (Object obj : g_service.getTrackList(-1, 0, 50, (short)1, (short)0, false))
			bListed |= ((CommunityTrackInfo)obj).TrackID == nId;
		assertTrue(bListed);
		// the same title twice is refused
		info.TrackID = -1;
		info.Title = "Desktop";
		assertEquals(1051, g_service.addTrack(info).getErrorNo());
		// a title with a backslash too
		info.Title = "C:\\Work";
		assertDone(g_service.addTrack(info));
		// Reset again before a second add of the same backslash title, which must also return
		// 1051.
		info.TrackID = -1;
		assertEquals(1051, g_service.addTrack(info).getErrorNo());

		CommunityTrackInfo posted = CommunityTrackInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Title = "Club machine";
		assertDone(g_service.addTrack(posted));
		assertEquals("Club machine", ((CommunityTrackInfo)g_service.getTrackListByClub(0, g_nClubId, 0, 10, 0, false).get(0)).Title);

		CommunityTrackEventInfo event = CommunityTrackEventInfo.getInstance(true);
		event.TrackID = nId;
		event.FilePath = "C:/setup.exe";
		// A unique MD5, so no earlier event matches this file.
		event.MD5 = "md5" + System.nanoTime();
		event.EventDate = Utilities.getTodayDateTime();
		event.NewFile = 1;
		ret = g_service.addTrackEvent(event);
		assertDone(ret);
		int nEventId = ret.m_nKeyId;
		CommunityTrackEventInfo savedEvent = g_service.getTrackEvent(g_member.UserID, nEventId);
		savedEvent.Description = "Installer";
		assertDone(g_service.updateTrackEvent(savedEvent));
		assertEquals("Installer", g_service.getTrackEvent(g_member.UserID, nEventId).Description);
		assertEquals(1, g_service.getTrackEventTotal(nId));
		assertEquals(1, g_service.getTrackEventList(nId, 0, 10, (short)1).size());
		// Range arguments 1 and -1 find the event, while starting at 2 finds none.
		assertEquals(1, g_service.getTrackEventListRange(nId, 0, 10, (short)1, (short)-1).size());
		assertEquals(0, g_service.getTrackEventListRange(nId, 0, 10, (short)2, (short)-1).size());
		// the same file again today replaces the event
		event.EventID = -1;
		assertDone(g_service.addTrackEvent(event));
		// The total stays 1, and event.EventID is used below to delete the event, so it holds the
		// id from this last add.
		assertEquals(1, g_service.getTrackEventTotal(nId));

		assertDone(g_service.deleteTrackEvent(event.EventID, nId));
		assertEquals(0, g_service.getTrackEventTotal(nId));
		assertDone(g_service.deleteTrack(g_member.UserID, nId));
		assertNull(g_service.getTrack(g_member.UserID, nId));
	}

	@Test
	public void pagesAreAddedUpdatedListedAndDeleted() {
		// Counted first, since the shared member may already own pages.
		int nTotal = g_service.getPageTotal(g_member.UserID);
		CommunityPageInfo info = CommunityPageInfo.getInstance(true);
		info.UserID = g_member.UserID;
		info.Title = "News";
		info.PageType = 2;
		info.Category = "Feeds";
		info.AccessMode = 1;
		info.RSSXml = "http://feed.example/" + System.nanoTime();
		Service.Result ret = g_service.addPage(info);
		assertDone(ret);
		int nId = ret.m_nKeyId;
		// the same feed again updates the page
		info.PageID = -1;
		info.Title = "Latest news";
		// The second add returns the first page's id and overwrites its title, so two adds count
		// as one, giving nTotal + 1 below.
		assertEquals(nId, g_service.addPage(info).m_nKeyId);
		assertEquals("Latest news", g_service.getPage(g_member.UserID, nId).Title);

		CommunityPageInfo saved = g_service.getPage(g_member.UserID, nId);
		saved.Title = "Old news";
		assertDone(g_service.updatePage(saved));
		assertEquals("Old news", g_service.getPage(g_member.UserID, nId).Title);
		assertEquals(nTotal + 1, g_service.getPageTotal(g_member.UserID));
		assertEquals(1, g_service.getPageList(g_member.UserID, 0, 10, 2, "Feeds", (short)1, false).size());

		CommunityPageInfo posted = CommunityPageInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		posted.PostToID = g_nClubId;
		posted.Title = "Club page";
		assertDone(g_service.addPage(posted));
		assertEquals("Club page", ((CommunityPageInfo)g_service.getPageListByClub(0, g_nClubId, 0, 10, 0, false).get(0)).Title);

		assertDone(g_service.deletePage(g_member.UserID, nId));
		assertNull(g_service.getPage(g_member.UserID, nId));
	}

	@Test
	public void playsAreAddedOncePerUrlUpdatedListedAndDeleted() {
		// This member is used only here, so play totals start from zero.
		CommunityUserInfo player = signUp("player");
		CommunityPlayInfo info = CommunityPlayInfo.getInstance(true);
		info.UserID = player.UserID;
		info.Title = "Song";
		info.Url = "http://play.example/song";
		assertDone(g_service.addPlay(info));
		// addPlay writes the new id back into PlayID.
		int nId = info.PlayID;
		// playing the same url again keeps one entry
		CommunityPlayInfo again = CommunityPlayInfo.getInstance(true);
		again.UserID = player.UserID;
		again.Title = "Song again";
		again.Url = info.Url;
		assertDone(g_service.addPlay(again));
		// The second add with the same Url reuses the first id and takes the new title.
		assertEquals(nId, again.PlayID);
		assertEquals(1, g_service.getPlayTotal(player.UserID));
		assertEquals("Song again", g_service.getPlay(player.UserID, nId).Title);

		CommunityPlayInfo saved = g_service.getPlay(player.UserID, nId);
		saved.Title = "Tune";
		assertDone(g_service.updatePlay(saved));
		List lt = g_service.getPlayList(player.UserID, 0, 10);
		assertEquals(1, lt.size());
		assertEquals("Tune", ((CommunityPlayInfo)lt.get(0)).Title);
		assertDone(g_service.deletePlay(player.UserID, nId));
		assertEquals(0, g_service.getPlayTotal(player.UserID));

		// a local file path, with backslashes, keeps one entry too
		CommunityPlayInfo file = CommunityPlayInfo.getInstance(true);
		file.UserID = player.UserID;
		file.Url = "C:\\Music\\song.mp3";
		assertDone(g_service.addPlay(file));
		// Adding the backslash path twice still leaves one play.
		assertDone(g_service.addPlay(file));
		assertEquals(1, g_service.getPlayTotal(player.UserID));
	}
}
