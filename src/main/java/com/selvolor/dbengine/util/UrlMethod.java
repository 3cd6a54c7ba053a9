package com.selvolor.dbengine.util;

import java.util.List;

import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

/**
 * Gives the url of each kind of item for the XML API and the url lists of CommunityActionEvent,
 * and the item list of a user by table type.
 * 
 * An item is shown on its owner's page http://<subdomain>.<domain>/<UserCode>/index.html, the
 * form CommunityUser.getUrlLink links to, with "#<item id>" added to point at the item. Favorites,
 * blogs, shops and messages that carry their own Url give that. Files give their download or S3
 * url, as CommunityFile.getObjectUrl does. The user passed in is used as the owner when it is the
 * item's owner, otherwise the owner is looked up by the item's UserID.
 */
public class UrlMethod {

	/** minutes a private S3 file url stays valid. */
	private static final int FILEURL_MINUTES = 60;

	private Service m_service = new Service();

	/**
	 * Returns all items of the user for the table type, with tags, club posts included, newest
	 * first, or null for a table type not listed here. nAccessMode is passed on to the list query
	 * (0 for the owner, 1 for public items only).
	 */
	public List getMyTableList(int nUserId, short nTableType, short nAccessMode) {
		int nAll = -1000; // the full list, with the items posted to clubs
		
		switch (nTableType) {
		case 1:
			return m_service.getFavoriteList(nUserId, nAll, -1, null, nAccessMode, (short)0, true, false);
		case 2:
			return m_service.getShopList(nUserId, nAll, -1, null, nAccessMode, (short)0, true, false);
		case 3:
			return m_service.getBlogList(nUserId, nAll, -1, nAccessMode, (short)0, true, false);
		case 4:
			return m_service.getQAList(nUserId, nAll, -1, nAccessMode, (short)0, true, false);
		case 5:
			return m_service.getFileList(nUserId, nAll, -1, nAccessMode, true);
		case 6:
			return m_service.getMessageList(nUserId, 0, -1, null, (short)-1);
		case 7:
			return m_service.getPageList(nUserId, nAll, -1, 0, null, nAccessMode, true, false);
		case 8:
			return m_service.getFriendedList(nUserId, nAccessMode);
		case 16:
			return m_service.getQuizList(nUserId, nAll, -1, nAccessMode, (short)0, true, false);
		case 18:
			return m_service.getTrackList(nUserId, nAll, -1, nAccessMode, (short)0, true, false);
		default:
			return null;
		}
	}

	public String getUrlFavorite(CommunityFavoriteInfo info, CommunityUserInfo urInfo) {
		if (info.Url != null && info.Url.length() > 0) {
			return info.Url;
		}
		return getPageUrl("favorite", getUserCode(info.UserID, urInfo), info.FavoriteID);
	}

	public String getUrlShop(CommunityShopInfo info, CommunityUserInfo urInfo) {
		if (info.Url != null && info.Url.length() > 0) {
			return info.Url;
		}
		return getPageUrl("shop", getUserCode(info.UserID, urInfo), info.ShopID);
	}

	public String getUrlBlog(CommunityBlogInfo info, CommunityUserInfo urInfo) {
		if (info.Url != null && info.Url.length() > 0) {
			return info.Url;
		}
		return getPageUrl("blog", getUserCode(info.UserID, urInfo), info.BlogID);
	}

	public String getUrlQA(CommunityQAInfo info, CommunityUserInfo urInfo) {
		return getPageUrl("qa", getUserCode(info.UserID, urInfo), info.QAID);
	}

	public String getUrlPage(CommunityPageInfo info, CommunityUserInfo urInfo) {
		return getPageUrl("page", getUserCode(info.UserID, urInfo), info.PageID);
	}

	/**
	 * A file in local storage is fetched through /prg/downloadfile, any other from S3 (signed for
	 * FILEURL_MINUTES when private).
	 */
	public String getUrlFile(CommunityFileInfo info, CommunityUserInfo urInfo) {
		CommunityFile db = new CommunityFile(); // sets the base urls
		if (info.Url != null && info.Url.startsWith(CommunityFile.STORAGE_BASEURL)) {
			return CommunityFile.DOWNLOAD_BASEURL + "?filename=" + info.Url.substring(CommunityFile.STORAGE_BASEURL.length() + 1);
		}
		return db.getS3FileUrl(info.MD5, info.Name, info.UsageType, FILEURL_MINUTES);
	}

	public String getUrlQuiz(CommunityQuizInfo info, CommunityUserInfo urInfo) {
		return getPageUrl("quiz", getUserCode(info.UserID, urInfo), info.QuizID);
	}

	public String getUrlTrack(CommunityTrackInfo info, CommunityUserInfo urInfo) {
		return getPageUrl("track", getUserCode(info.UserID, urInfo), info.TrackID);
	}

	/**
	 * A message is on the message page of the user passed in (sender or receiver), or of its
	 * receiver when none is passed.
	 */
	public String getUrlMessage(CommunityMessageInfo info, CommunityUserInfo urInfo) {
		if (info.Url != null && info.Url.length() > 0) {
			return info.Url;
		}
		String sUserCode = urInfo != null ? urInfo.UserCode : getUserCode(info.ReceiveUserID, null);
		return getPageUrl("message", sUserCode, info.MessageID);
	}

	public String getUrlClub(CommunityClubInfo info, CommunityUserInfo urInfo) {
		String sUserCode = info.m_UserCode;
		if (sUserCode == null || sUserCode.length() == 0) {
			sUserCode = getUserCode(info.UserID, urInfo);
		}
		return getPageUrl("clubs", sUserCode, info.ClubID);
	}

	private String getUserCode(int nUserId, CommunityUserInfo urInfo) {
		if (urInfo != null && urInfo.UserID == nUserId) {
			return urInfo.UserCode;
		}
		CommunityUserInfo info = m_service.getUserInfo(nUserId);
		return info != null ? info.UserCode : null;
	}

	/**
	 * An empty string when the owner is not known.
	 */
	private String getPageUrl(String sSubDomain, String sUserCode, int nId) {
		if (sUserCode == null || sUserCode.length() == 0) {
			return "";
		}
		return "http://" + sSubDomain + "." + Service.getDomain() + "/" + sUserCode + "/index.html#" + nId;
	}
}
