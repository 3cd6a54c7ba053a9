/*
 * Drives the XML API as a client would. request builds a service_request document, call posts it
 * as the xml_request form field, and the reply is read back as text. login signs a member in and
 * fills m_sSid, UserID and UserCode from the reply. value pulls one element's text, so later calls
 * can reuse ids the server returned. The tests cover sessions, error status numbers, a request
 * sent as the raw body, members and friends, clubs and favorites, lists seen by owner and visitor,
 * play lists, payments, action events, sub-domains, tracks and proxies.
 */
package com.selvolor.dbengine.xmlapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.database.CommunityPaypal;
import com.selvolor.dbengine.database.CommunityProxyClient;
import com.selvolor.dbengine.database.CommunityProxyServer;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.model.CommunityProxyServerInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML API as a client uses it: XML posted to /prg/xmlservice of the started web application,
 * the reply read as XML text.
 */
public class XmlApiTest {
	/**
	 * Only the tests in this class use it; call asks startWeb for the URL each time, which lets
	 * FileXmlTest and UserLocationTest use call without this class's setup.
	 */
	private static String g_sUrl;

	@BeforeClass
	public static void startWeb() throws Exception {
		g_sUrl = TestRoot.startWeb() + "/xmlservice";
	}

	/** A signed-up member logged in through the API; m_sSid holds the session id. */
	static CommunityUserInfo login(String sName) throws Exception {
		return login(TestRoot.signUp(sName));
	}

	/** Logs the member in through the API; m_sSid, UserID and UserCode come from the reply. */
	static CommunityUserInfo login(CommunityUserInfo info) throws Exception {
		// login sends the member's e-mail with the password secret1; the reply must carry
		// session_id, UserID and UserCode, and value fails the test if any is missing.
		String sReply = call("login", null, "<account_name>" + info.EMail + "</account_name><account_password>secret1</account_password>");
		info.m_sSid = value(sReply, "session_id");
		info.UserID = Integer.parseInt(value(sReply, "UserID"));
		info.UserCode = value(sReply, "UserCode");
		return info;
	}

	/** Posts one request as the xml_request field to the started web application; sFields goes inside service_request. */
	public static String call(String sAction, String sSid, String sFields) throws Exception {
		return TestRoot.post(TestRoot.startWeb() + "/xmlservice", "xml_request", request(sAction, sSid, sFields));
	}

	private static String request(String sAction, String sSid, String sFields) {
		// A null session id leaves out the session_id element, as the login request needs.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<service_provider><service_request>"
				+ "<request_action>" + sAction + "</request_action>"
				+ (sSid == null ? "" : "<session_id>" + sSid + "</session_id>")
				+ sFields + "</service_request></service_provider>";
	}

	static String object(String sClass, String sFields) {
		return "<object_data class=\"" + sClass + "\">" + sFields + "</object_data>";
	}

	/** The text of the first element sName in the reply, CDATA unwrapped. */
	static String value(String sReply, String sName) {
		// The pattern allows attributes such as type="int" on the start tag and strips an optional
		// CDATA wrapper; the reluctant group stops at the first closing tag, DOTALL lets the text
		// span lines, and entities such as &amp; come back unescaped only if the reply had them in
		// CDATA.
		Matcher m = Pattern.compile("<" + sName + "(?: [^>]*)?>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + sName + ">", Pattern.DOTALL).matcher(sReply);
		// A missing element fails the test here instead of returning null.
		assertTrue(sReply, m.find());
		return m.group(1);
	}

	static void assertStatus(int nStatus, String sReply) {
		// The status is matched as the whole status_no element, so 100 would not match 1000.
		assertTrue(sReply, sReply.contains("<status_no>" + nStatus + "</status_no>"));
	}

	static void assertHas(String sReply, String sPart) {
		assertTrue(sReply, sReply.contains(sPart));
	}

	@Test
	public void sessionKeepsAliveAndEndsAtLogout() throws Exception {
		CommunityUserInfo info = login("session");
		// After logout the same session id gets status 1001.
		assertStatus(0, call("keepmelive", info.m_sSid, ""));
		assertStatus(0, call("logout", info.m_sSid, ""));
		assertStatus(1001, call("keepmelive", info.m_sSid, ""));
	}

	@Test
	public void errorReplies() throws Exception {
		// A blank request gives 1004 and a cut-off document 1009; an unknown action gives 1000,
		// and Addfavorite without object_data gives 1002.
		assertStatus(1004, TestRoot.post(g_sUrl, "xml_request", " "));
		assertStatus(1009, TestRoot.post(g_sUrl, "xml_request", "<service_provider><service_request>"));
		CommunityUserInfo info = login("errors");
		assertStatus(1000, call("nosuchaction", info.m_sSid, ""));
		assertStatus(1002, call("Addfavorite", info.m_sSid, ""));
	}

	@Test
	public void requestInTheBody() throws Exception {
		CommunityUserInfo info = login("body");
		HttpURLConnection con = (HttpURLConnection) new URL(g_sUrl).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml");
		try (OutputStream out = con.getOutputStream()) {
			out.write(request("getmemberinfo", info.m_sSid, "").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			assertHas(new String(in.readAllBytes(), StandardCharsets.UTF_8), "<EMail>" + info.EMail + "</EMail>");
		}
	}

	@Test
	public void membersAndFriends() throws Exception {
		CommunityUserInfo owner = login("owner");
		// The & in the first name must come back escaped as &amp; in the member list.
		CommunityUserInfo friend = login(TestRoot.signUp("Ann & Bob", "friend" + System.nanoTime() + "@test.example", 0));
		// setRelation with type 1 links owner to friend: owner sees friend in getfriendlist and
		// friend sees owner in getfriendedlist, while friend's own getfriendlist gets status 1003.
		assertEquals(0, new Service().setRelation(owner.UserID, friend.UserID, (short)1).getErrorNo());

		String sReply = call("getmemberlist", owner.m_sSid, "<account_email>" + friend.EMail + "</account_email>");
		assertHas(sReply, "<Member_Info>");
		assertHas(sReply, "<EMail>" + friend.EMail + "</EMail>");
		// getmemberlist also returns the friend's SessionId, which must equal the one from the
		// friend's own login.
		assertHas(sReply, "<SessionId>" + friend.m_sSid + "</SessionId>");
		assertHas(sReply, "<FirstName>Ann &amp; Bob</FirstName>");
		assertHas(call("getmemberinfo", owner.m_sSid, ""), "<EMail>" + owner.EMail + "</EMail>");
		sReply = call("getfriendlist", owner.m_sSid, "");
		assertHas(sReply, "<Friend_Info>");
		assertHas(sReply, "<EMail>" + friend.EMail + "</EMail>");
		assertHas(call("getfriendedlist", friend.m_sSid, ""), "<EMail>" + owner.EMail + "</EMail>");
		assertStatus(1003, call("getfriendlist", friend.m_sSid, ""));
	}

	@Test
	public void favoritesClubsAndItemLists() throws Exception {
		CommunityUserInfo info = login("club");
		String sTitle = "Club" + System.nanoTime();
		// CreateSearchClub returns the new ClubID, which both the club list and the search list
		// must show.
		String sReply = call("CreateSearchClub", info.m_sSid, object("CommunityClubInfo", "<Title>" + sTitle + "</Title><Description>About</Description>"));
		int nClubId = Integer.parseInt(value(sReply, "ClubID"));
		assertHas(call("GetClubList", info.m_sSid, ""), "<ClubID>" + nClubId + "</ClubID>");
		assertHas(call("getSearchList", info.m_sSid, ""), "<ClubID>" + nClubId + "</ClubID>");

		sReply = call("Addfavorite", info.m_sSid, object("CommunityFavoriteInfo",
				"<Title>Fav " + sTitle + "</Title><Url>http://site.example/" + sTitle + "</Url><AccessMode>1</AccessMode>"));
		int nFavoriteId = Integer.parseInt(value(sReply, "FavoriteID"));
		assertHas(call("getfavoritelist", info.m_sSid, ""), "<FavoriteID>" + nFavoriteId + "</FavoriteID>");
		// A favorite with PostToID set is posted into the club: GetAlltemsByClub lists it by Id
		// but not the first favorite, which has no PostToID.
		sReply = call("Addfavorite", info.m_sSid, object("CommunityFavoriteInfo",
				"<Title>Posted " + sTitle + "</Title><Url>http://site.example/p" + sTitle + "</Url><AccessMode>1</AccessMode><PostToID>" + nClubId + "</PostToID>"));
		int nPostedId = Integer.parseInt(value(sReply, "FavoriteID"));
		assertHas(call("getFavoriteListByClubs", info.m_sSid, ""), "<FavoriteID>" + nPostedId + "</FavoriteID>");
		sReply = call("GetAlltemsByClub", info.m_sSid, "<club_id>" + nClubId + "</club_id><item_count>10</item_count>");
		assertHas(sReply, "<Id>" + nPostedId + "</Id>");
		assertFalse(sReply, sReply.contains("<Id>" + nFavoriteId + "</Id>"));

		// table_type 1 includes the favorite; the other types are only checked to return a closing
		// ItemList element.
		assertHas(call("getItemList", info.m_sSid, "<table_type>1</table_type><item_count>50</item_count>"), "<Id>" + nFavoriteId + "</Id>");
		for (int nType : new int[] {2, 3, 4, 5, 7, 9, 16, 18, 21, 22}) {
			assertHas(call("getItemList", info.m_sSid, "<table_type>" + nType + "</table_type><item_count>5</item_count>"), "</ItemList>");
		}
	}

	@Test
	public void contentListsOfOwnerAndOfVisitor() throws Exception {
		Service service = new Service();
		CommunityUserInfo owner = login("lists");
		CommunityUserInfo visitor = login("visitor");
		String sTag = "L" + System.nanoTime();

		// Each item is created through Service with AccessMode 1 and the run's tag, so its list
		// entry can be told apart from other runs' items.
		CommunityBlogInfo blog = CommunityBlogInfo.getInstance(true);
		blog.UserID = owner.UserID; blog.Subject = "Blog " + sTag; blog.Content = "text"; blog.AccessMode = 1;
		assertEquals(0, service.addBlog(blog).getErrorNo());
		CommunityShopInfo shop = CommunityShopInfo.getInstance(true);
		shop.UserID = owner.UserID; shop.Title = "Shop " + sTag; shop.AccessMode = 1;
		assertEquals(0, service.addShop(shop).getErrorNo());
		CommunityQAInfo qa = CommunityQAInfo.getInstance(true);
		qa.UserID = owner.UserID; qa.Subject = "QA " + sTag; qa.Content = "text"; qa.AccessMode = 1;
		assertEquals(0, service.addQA(qa).getErrorNo());
		CommunityQuizInfo quiz = CommunityQuizInfo.getInstance(true);
		quiz.UserID = owner.UserID; quiz.Title = "Quiz " + sTag; quiz.AccessMode = 1;
		assertEquals(0, service.addQuiz(quiz).getErrorNo());
		CommunityPageInfo page = CommunityPageInfo.getInstance(true);
		page.UserID = owner.UserID; page.Title = "Page " + sTag; page.PageType = 7; page.AccessMode = 1;
		assertEquals(0, service.addPage(page).getErrorNo());
		CommunityMessageInfo message = CommunityMessageInfo.getInstance(true);
		// The message goes from visitor to owner, so it appears in owner's message list.
		message.SendUserID = visitor.UserID; message.ReceiveUserID = owner.UserID; message.Subject = "Message " + sTag; message.Content = "text";
		assertEquals(0, service.sendMessage(message).getErrorNo());
		String sFile = call("uploadfile", owner.m_sSid, object("CommunityFileInfo", "<Name>" + sTag + ".txt</Name><UsageType>1</UsageType><AccessMode>1</AccessMode><m_Base64>"
				+ Base64.getEncoder().encodeToString("file content".getBytes(StandardCharsets.UTF_8)) + "</m_Base64>"));
		assertHas(sFile, "<FileID>");

		String[][] arList = {{"getbloglist", "Blog "}, {"getshoplist", "Shop "}, {"getqalist", "QA "}, {"getquizlist", "Quiz "},
				{"getpagelist", "Page "}, {"getfilelist", ""}, {"getmessagelist", "Message "}};
		// Owner sees every item in its own lists. Visitor, asking by user_code, sees the blog,
		// shop, Q&A, quiz and page entries but gets 1003 for files and messages. The file entry is
		// matched by the tag alone because its name starts with it.
		for (String[] arItem : arList) {
			assertHas(call(arItem[0], owner.m_sSid, ""), arItem[1] + sTag);
			String sReply = call(arItem[0], visitor.m_sSid, "<user_code>" + owner.UserCode + "</user_code>");
			if (arItem[0].equals("getfilelist") || arItem[0].equals("getmessagelist")) {
				assertStatus(1003, sReply);
			} else {
				assertHas(sReply, arItem[1] + sTag);
			}
		}
	}

	@Test
	public void playListAddGetDelete() throws Exception {
		CommunityUserInfo info = login("play");
		// The &amp; in the title is sent escaped; the returned PlayID is then listed and, after
		// deleteplaylistitem, no longer listed.
		String sReply = call("addplaylistitem", info.m_sSid, object("CommunityPlayInfo", "<Type>12</Type><Title>Song &amp; Dance</Title><Url>http://site.example/song</Url>"));
		assertStatus(0, sReply);
		String sPlayId = value(sReply, "PlayID");
		assertHas(call("getplaylist", info.m_sSid, ""), "<PlayID>" + sPlayId + "</PlayID>");
		assertStatus(0, call("deleteplaylistitem", info.m_sSid, "<playid>" + sPlayId + "</playid>"));
		assertFalse(call("getplaylist", info.m_sSid, "").contains("<PlayID>" + sPlayId + "</PlayID>"));
	}

	@Test
	public void paypalListShowsThePayments() throws Exception {
		CommunityUserInfo info = login("paypal");
		// A member with no payments gets status 1003 for the list.
		assertStatus(1003, call("getpaypallist", info.m_sSid, ""));
		CommunityPaypalInfo ppInfo = CommunityPaypalInfo.getInstance(true);
		// The payment is inserted directly with the member as seller; addItem is expected to fill
		// PaymentID, which the reply must repeat.
		ppInfo.SellerID = info.UserID;
		ppInfo.txn_id = "T" + System.nanoTime();
		ppInfo.txn_type = "web_accept";
		ppInfo.item_name = "Storage & space";
		assertTrue(new CommunityPaypal().addItem(Service.getDomainName(), ppInfo, true) > 0);
		String sReply = call("getpaypallist", info.m_sSid, "");
		// List replies carry a type attribute on each field and escape the & in item_name.
		assertHas(sReply, "<txn_id type=\"String\">" + ppInfo.txn_id + "</txn_id>");
		assertHas(sReply, "<PaymentID type=\"int\">" + ppInfo.PaymentID + "</PaymentID>");
		assertHas(sReply, "<item_name type=\"String\">Storage &amp; space</item_name>");
	}

	@Test
	public void actionEventIsListed() throws Exception {
		CommunityUserInfo info = login("event");
		String sEvent = "Event" + System.nanoTime();
		String sReply = call("Addfavorite", info.m_sSid, object("CommunityFavoriteInfo", "<Title>" + sEvent + "</Title><Url>http://site.example/" + sEvent + "</Url>"));
		// The event refers to the new favorite through TableType 1 and its FavoriteID; the list
		// for request_eventday 1 shows the event and the favorite's Url, both in CDATA.
		assertStatus(0, call("AddActionEvent", info.m_sSid, object("CommunityActionEventInfo",
				"<TableType>1</TableType><ReferenceID>" + value(sReply, "FavoriteID") + "</ReferenceID><Event>" + sEvent + "</Event><AccessMode>1</AccessMode>")));
		sReply = call("GetActionEventList", info.m_sSid, "<request_eventday>1</request_eventday>");
		assertHas(sReply, "<Event><![CDATA[" + sEvent + "]]></Event>");
		assertHas(sReply, "<Url><![CDATA[http://site.example/" + sEvent + "]]></Url>");
	}

	@Test
	public void subdomains() throws Exception {
		CommunityUserInfo info = login("sub");
		CommunitySubdomainInfo subInfo = CommunitySubdomainInfo.getInstance(true);
		subInfo.UserID = info.UserID;
		subInfo.EMail = info.EMail;
		subInfo.Name = "sub" + System.nanoTime();
		// Once the sub-domain row is written directly, its name counts as taken and the same name
		// plus x as free.
		assertTrue(new CommunitySubdomain().setItem(Service.getDomainName(), subInfo, true) != null);

		assertHas(call("isSubDomainAvailable", info.m_sSid, "<subdomain_name>" + subInfo.Name + "</subdomain_name>"), "<Available>false</Available>");
		assertHas(call("isSubDomainAvailable", info.m_sSid, "<subdomain_name>" + subInfo.Name + "x</subdomain_name>"), "<Available>true</Available>");
		// updateSubdomain by the owner succeeds and echoes the new HomeUrl.
		String sReply = call("updateSubdomain", info.m_sSid, object("CommunitySubdomainInfo", "<SubID>" + subInfo.SubID + "</SubID><UserID>" + info.UserID
				+ "</UserID><Name>" + subInfo.Name + "</Name><EMail>" + info.EMail + "</EMail><HomeUrl>http://home.example/" + subInfo.Name + "</HomeUrl>"));
		assertStatus(0, sReply);
		assertHas(sReply, "http://home.example/" + subInfo.Name);
		assertHas(call("getSubDomainList", info.m_sSid, ""), "<Name>" + subInfo.Name + "</Name>");
		// Another member can not change it.
		CommunityUserInfo other = login("subother");
		// The other member's update of the same SubID gets 1003, and the owner's HomeUrl stays.
		assertStatus(1003, call("updateSubdomain", other.m_sSid, object("CommunitySubdomainInfo", "<SubID>" + subInfo.SubID
				+ "</SubID><HomeUrl>http://other.example/</HomeUrl>")));
		assertHas(call("getSubDomainList", info.m_sSid, ""), "http://home.example/" + subInfo.Name);
	}

	@Test
	public void tracksAndTheirEvents() throws Exception {
		CommunityUserInfo info = login("track");
		String sTitle = "Track" + System.nanoTime();
		// AddTrack returns the TrackID. AddTrackEvents accepts two object_data blocks in one
		// request and reports "total 2", and with no block it gives 1004. Only the first event
		// sends an EventDate, which comes back as sent.
		String sReply = call("AddTrack", info.m_sSid, object("CommunityTrackInfo", "<Title>" + sTitle + "</Title><MachineID>M1</MachineID>"));
		String sTrackId = value(sReply, "TrackID");
		sReply = call("AddTrackEvents", info.m_sSid,
				object("CommunityTrackEventInfo", "<TrackID>" + sTrackId + "</TrackID><Description>first</Description><EventDate>2026-01-02</EventDate>")
				+ object("CommunityTrackEventInfo", "<TrackID>" + sTrackId + "</TrackID><Description>second</Description>"));
		assertStatus(0, sReply);
		assertHas(sReply, "total 2");
		assertStatus(1004, call("AddTrackEvents", info.m_sSid, ""));
		assertHas(call("GetTrackList", info.m_sSid, ""), "<TrackID>" + sTrackId + "</TrackID>");
		sReply = call("GetTrackEvents", info.m_sSid, "<trackid>" + sTrackId + "</trackid>");
		assertHas(sReply, "<Description><![CDATA[first]]></Description>");
		assertHas(sReply, "<EventDate>2026-01-02</EventDate>");
		assertHas(sReply, "<Description><![CDATA[second]]></Description>");
	}

	@Test
	public void proxyConnectAndDisconnect() throws Exception {
		CommunityUserInfo info = login("proxy");
		CommunityProxyServerInfo psInfo = CommunityProxyServerInfo.getInstance(true);
		psInfo.IP = "127.0.0.1";
		psInfo.Port = 3128;
		psInfo.Active = 1;
		// addItem returns the stored server with its ServerID, which is used to delete it at the
		// end.
		psInfo = new CommunityProxyServer().addItem(Service.getDomainName(), psInfo);
		CommunityProxyClient dbClient = new CommunityProxyClient();
		String sMine = "UserID=" + info.UserID;

		// getProxyInfo hands out the active server and records one client row for the member;
		// DisconnectProxy removes it, as the count on the UserID condition shows.
		String sReply = call("getProxyInfo", info.m_sSid, "");
		assertHas(sReply, "<ProxyServer_Info>");
		assertHas(sReply, "<IP>127.0.0.1</IP>");
		assertEquals(1, dbClient.getTotal(Service.getDomainName(), CommunityProxyClient.TABLE_NAME, sMine));
		sReply = call("DisconnectProxy", info.m_sSid, "");
		assertStatus(0, sReply);
		assertEquals(0, dbClient.getTotal(Service.getDomainName(), CommunityProxyClient.TABLE_NAME, sMine));
		new CommunityProxyServer().deleteItem(Service.getDomainName(), psInfo.ServerID);
	}
}
