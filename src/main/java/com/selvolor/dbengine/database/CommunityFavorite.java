/*
 * Stores and reads community bookmarks in the CommunityFavorite table for one domain, building SQL
 * text and passing it to inherited helpers such as getItem, setItem, getList, getTotal and
 * deleteItem. Adding first looks for a row with the same user, target club and Url, and updates
 * that row instead of inserting when one exists. A bookmark can point at another through
 * ReferenceID, which feeds the saved count, the saved-user list and the re-rooting done when a
 * bookmark is deleted. Deleting by id, user or club also removes the talk-back and poll rows tied
 * to each removed id.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommunityFavorite extends DBCenter
{
	public static final String TABLE_NAME = "CommunityFavorite";
	/**
	 * Reads the highest FavoriteID; addItem runs it after its insert to learn the new row's id.
	 */
	public static final String GETID  = "select max(FavoriteID) from " + TABLE_NAME;

	/**
	 * Returns the new id when bReturn is set, 0 after an insert without read-back, and -1 when the
	 * transaction does not start or the insert fails; for a duplicate it returns the existing id,
	 * or -1 if that update fails.
	 */
	public int addItem(String sDomainName, CommunityFavoriteInfo info, boolean bReturn) {
		// The Url is trimmed and its single quotes are replaced by double backticks so the quoted
		// literal stays intact.
		String sSql = "select * from " + TABLE_NAME + " where UserID=" + info.UserID + " and PostToID=" +
					  info.PostToID + " and Url='" + Utilities.getValue(info.Url).trim().replaceAll("'", "``") + "'";
		
		CommunityFavoriteInfo oldInfo = (CommunityFavoriteInfo)getItem(sDomainName, sSql, new CommunityFavoriteInfo());
		if ( oldInfo == null ) { 
			// Stays the result unless the insert succeeds.
			info.FavoriteID = -1;
			// The table name is passed only when the id must be read back, and getID runs before
			// endTransaction.
			if ( startTransaction(sDomainName, bReturn ? TABLE_NAME : null) ) {
				// Tag is rebuilt from m_Tag; the read methods later drop Tag's first and last
				// characters to restore m_Tag.
				info.Tag = getTags(info.m_Tag);
				if ( setItem(sDomainName, info, TABLE_NAME, null, true) ) {
					if ( bReturn ) {
						info.FavoriteID = getID(sDomainName, GETID);
					}
					else info.FavoriteID = 0;
				}
				endTransaction();
			}
			return info.FavoriteID;
		}
		else {
			// Copying the old id makes updateItem's FavoriteID condition target the existing row.
			info.FavoriteID = oldInfo.FavoriteID;
			// Try to update/change tags
			System.out.println("Try to update favorite = " + oldInfo.FavoriteID);
			// With bReturn false, updateItem hands back info itself rather than re-reading it.
			CommunityFavoriteInfo newInfo = updateItem(sDomainName, info, false);
			return newInfo == null ? -1 : newInfo.FavoriteID;
		}
	}
	
	/**
	 * Overwrites the row matching info.FavoriteID and resets CreateDate to now, so an updated
	 * bookmark moves to the top of the CreateDate DESC lists; returns null if the write fails,
	 * otherwise a fresh read when bReturn is set.
	 */
	public CommunityFavoriteInfo updateItem(String sDomainName, CommunityFavoriteInfo info, boolean bReturn) {
		String sCondition = "FavoriteID=" + info.FavoriteID;
		info.Tag = getTags(info.m_Tag);
		info.LastAction = 1;
		info.CreateDate = Utilities.getTodayDateTime();
		if( !setItem(sDomainName, info, TABLE_NAME, sCondition, false) ) return null;
		
		if ( bReturn ) return getItem(sDomainName, info.FavoriteID);
		else return info;
	}
	
	/**
	 * Loads one row, adds how many bookmarks reference it, and unwraps the tag text; for example,
	 * a five-character Tag yields its middle three characters, while a Tag of two characters or
	 * fewer leaves m_Tag untouched.
	 */
	public CommunityFavoriteInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where FavoriteID=" + nID;
		CommunityFavoriteInfo info = (CommunityFavoriteInfo)getItem(sDomainName, sSql, new CommunityFavoriteInfo());
		if ( info != null ) {
			info.m_SavedCount = getSavedCount(sDomainName, nID);
			if ( info.Tag != null && info.Tag.length() > 2 )
				info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		}
		
		return info;
	}
	
	/**
	 * Same row read as getItem but without the saved count, and the tag is unwrapped only when
	 * asked; a missing row still goes to the serializer as null.
	 */
	public String getJsonItem(String sDomainName, int nID, boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where FavoriteID=" + nID;
		CommunityFavoriteInfo info = (CommunityFavoriteInfo)getItem(sDomainName, sSql, new CommunityFavoriteInfo());
		if ( info != null && bIncludeTag ) {
			if ( info.Tag != null && info.Tag.length() > 2 )
				info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		}
		
		return JsonSerializer.serialize2(info);
	}
		
	/**
	 * Picks one mode in priority order: a non-negative nId, then a positive user, then a positive
	 * club. For example, deleteItem(d, -1, 7, 3) removes all of user 7's rows and ignores club 3;
	 * if no argument qualifies, nothing runs and 0 is returned.
	 */
	public int deleteItem(String sDomainName, int nId, int nUserId, int nClubId) {
		String sSql;
		int nRet = 0;
		String sIds = null;
		
		if ( nId >= 0 ) {
			sSql = "delete from " + TABLE_NAME + " where FavoriteID=" + nId;
			nRet = deleteItem(sDomainName, sSql);
			if (nRet > 0) sIds = Integer.toString(nId);
		}
		else if ( nUserId > 0 ) {
			// Delete all User's information
			sIds =  getIDs(sDomainName, "select FavoriteID from " + TABLE_NAME + " where UserID=" + nUserId);
			sSql = "delete from " + TABLE_NAME + " where UserID=" + nUserId;
			nRet = deleteItem(sDomainName, sSql);
		}
		else if ( nClubId > 0 ) {
			// Delete all information for this club
			sIds = getIDs(sDomainName, "select FavoriteID from " + TABLE_NAME + " where PostToID=" + nClubId); 
			sSql = "delete from " + TABLE_NAME + " where PostToID=" + nClubId;
			nRet = deleteItem(sDomainName, sSql);
		}
		
		if ( nRet > 0 && sIds != null ) {
			String[] arId = sIds.split(",");
			CommunityPollItem dbPollItem = new CommunityPollItem();
			CommunityTalkBack dbTalk = new CommunityTalkBack();
			for (int i = 0; i < arId.length; ++i ) {
				// Each removed id first hands its referencing bookmarks to a new root, then its
				// type 1 talk-back and poll rows are deleted.
				updateReferenceId(sDomainName, Integer.parseInt(arId[i]));	
				dbTalk.deleteItem(sDomainName, (short) 1,  Utilities.getInt(arId[i], -1));
				dbPollItem.deleteItem(sDomainName, (short) 1,  Utilities.getInt(arId[i], -1));
				
			}
		}
		
		return nRet;
	}
	
	// Delete items from club that exceeds more than X entries
	public List removeItems(String sDomainName, CommunityFavoriteInfo info, int nMoreThan) {
		// Skips the nMoreThan newest rows of the club and selects the rest; the row count is the
		// largest unsigned 64-bit value, meaning every remaining row. With nMoreThan 20 and 25
		// rows, the 5 oldest are returned and deleted.
		String sSql = "select FavoriteID, UserId, PostToId from " + TABLE_NAME + " where PostToID=" + info.PostToID + " order by CreateDate desc limit " + nMoreThan + ",18446744073709551615";
		List ltInfo = super.getList(sDomainName, sSql, false, CommunityFavoriteInfo.class);

		for (int i = 0; i < ltInfo.size(); ++i) {
			CommunityFavoriteInfo ftInfo = (CommunityFavoriteInfo)ltInfo.get(i);
			// With a non-negative FavoriteID, deleteItem takes its single-id branch, so the user
			// and club ids passed along do not widen the delete.
			deleteItem(sDomainName, ftInfo.FavoriteID, ftInfo.UserID, ftInfo.PostToID);
		}
		
		// Clear club cache count
		if ( ltInfo.size() > 0 ) CommunityClub.clearCache(sDomainName, info.UserID);
		return ltInfo;
	}

	/**
	 * Each optional filter is joined with " and" only when one comes before it; for example, user
	 * 5 and access mode 2 give "select count(*) from CommunityFavorite where UserID=5 and
	 * AccessMode=2".
	 */
	public int getTotal(String sDomainName, int nUserId, String sCategory, short nAccessMode, String  sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME;
		String sCondition = "";
		if ( nUserId > 0 )
			sCondition = " UserID=" + nUserId;
		
		if ( sCategory != null ) {
			if ( sCondition.length() > 0 ) sCondition += " and";
			sCondition += " Category='" + escapeLiteral(sCategory) + "'";
		}
		
		if ( nAccessMode > 0 ) {
			if ( sCondition.length() > 0 ) sCondition += " and";
			sCondition += " AccessMode=" + nAccessMode;
		}
		
		if ( sSinceDate != null ) {
			if ( sCondition.length() > 0 ) sCondition += " and";
			sCondition += " CreateDate>='" + escapeLiteral(sSinceDate) + "'";
		}
		
		if ( sCondition.length() > 0 )
			sSql += " where" + sCondition;
		
		return getTotal(sDomainName, sSql);
	}
	
	// nSortField:
	// 1.  -- Sort by time
	// 2.  -- Sort by View Count
	// bFriend:   true -- Events of friend of this user whose ID is nUserId
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, String sCategory, int nAccessMode, 
			              short nSortField, boolean bIncludeTag, boolean bFriends) {
		String sSql = "select * from " + TABLE_NAME;
		if ( nUserId > 0 ) {
			if ( bFriends ) {
				CommunityUser db = new CommunityUser();
				String sFriendIds = db.getFriendIds(sDomainName, nUserId);
				// No friends means null is returned, not an empty list.
				if (sFriendIds.length() == 0) return null;
				
				sSql += " where UserID in (" + sFriendIds + ")";
				
				// Only items from the last week
				String sWeekBeforeDate = Utilities.getOldDate(7).substring(0, 10) + " 00:00:01";
				sSql += " and CreateDate>='" + sWeekBeforeDate + "'";
			}
			else sSql += " where UserID=" + nUserId;
		}
		else if ( nUserId == 0 ) {
			// The public feed shows only root bookmarks, limited to premium users when any exist
			// and open to every user otherwise.
			sSql += " where ReferenceID<=0";
			CommunityUser db = new CommunityUser();
			String sPremiumIds = db.getPremiumUserIds(sDomainName);
			
			// Only items of premium members
			if (sPremiumIds != null && sPremiumIds.length() > 0) {
				sSql += " and UserID in (" + sPremiumIds + ")";
			}
		}
		else sSql += " where ReferenceID<=0";

		// Every branch above already opened a where clause, so these filters can always start with
		// " and".
		if ( sCategory != null)
			sSql += " and Category='" + escapeLiteral(sCategory) + "'";
		
		String sSubCond = Utilities.getAccessModeQuery2("AccessMode", nAccessMode);
		if ( sSubCond.length() > 0 )
			sSql += " and " + sSubCond;
		
		// If nPage==-1000 it means get full list
		if ( nPage == -1000 ) nPage = 0;
		// PostToID=0 means not post to club
		else sSql += " and PostToID=0";
		// Calculate startRow
		int nStartRow = 0;
		// Page 2 with 10 per page starts at row 20; a non-positive page size keeps row 0.
		if ( nMaxPerPage > 0 )
			nStartRow = nPage * nMaxPerPage;
		
		String sSortField = "CreateDate";
		String sSequence = "DESC";
		
		// Any sort field other than 2 falls back to CreateDate, always newest first.
		if ( nSortField == 2 )
			sSortField = "ViewCount";
		
		List ltInfo = getList(sDomainName, sSql, sSortField, sSequence, nStartRow, nMaxPerPage, false, CommunityFavoriteInfo.class );
		if ( bIncludeTag ) {
			getEachTagsOfList(sDomainName, ltInfo);
		}
		
		return ltInfo;
	}
	
	public List getListByClubs(String sDomainName, int nUserId, int nClubId, int nPage, int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		// The club filter narrows the results only when it is positive; the access condition comes
		// from getAccessModeQuery, not getAccessModeQuery2 as in getList.
		String sSql = "select * from " + TABLE_NAME + " where PostToID>0";  // Only items posted to Clubs
		if ( nUserId > 0 )
			sSql += " and UserID=" + nUserId;
		
		if (  nClubId > 0 )
			sSql += " and PostToID=" + nClubId;

		String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if ( sSubCond.length() > 0 )
			sSql += " and " + sSubCond;
		
		int nStartRow = 0;
		if ( nMaxPerPage > 0 ) nStartRow = nPage * nMaxPerPage;
		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityFavoriteInfo.class );
		if ( bIncludeTag ) {
			getEachTagsOfList(sDomainName, ltInfo);
		}
		return ltInfo;
	}

	// Give back tag info to each member of the list
	public void getEachTagsOfList(String sDomainName, List ltInfo) {
		// Changes the list's objects in place, using the same tag unwrapping as getItem.
		for (int i = 0; i < ltInfo.size(); ++i ) {
			CommunityFavoriteInfo info = (CommunityFavoriteInfo)ltInfo.get(i);
			if ( info.Tag != null && info.Tag.length() > 2 )
				info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
		}
	}
	
	// Get list of bookmarks bookmarked by members
	public List getReferencedList(String sDomainName, int nId, int nPage, int nMaxPerPage) {
		
		// The id only supplies a Url; the result then holds every bookmark of that Url from any
		// user, not only those linked by ReferenceID, or null if the id is missing.
		String sSql = "select * from " + TABLE_NAME + " where FavoriteID=" + nId;
		CommunityFavoriteInfo info = (CommunityFavoriteInfo)getItem(sDomainName, sSql, new CommunityFavoriteInfo());
		if ( info == null ) return null;

		sSql = "select * from CommunityFavorite where url='" + escapeLiteral(info.Url) + "'";
		int nStartRow = 0;
		if ( nMaxPerPage > 0 ) nStartRow = nPage * nMaxPerPage;
		
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityFavoriteInfo.class );
	}
	
	// Escape a value for use inside a single-quoted SQL string literal
	private static String escapeLiteral(String sValue) {
		// Backslashes are doubled first, then quotes, so O'Brien becomes O''Brien and a\b becomes
		// a\\b.
		if ( sValue == null ) return null;
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}
	
	// Sort records in the order of saved count
	private void sortRecords(List ltInfo) {
		// Orders the list in place by saved count, fewest first.
		Collections.sort(ltInfo, new Comparator() {
			public int compare(Object o1, Object o2) {
				CommunityFavoriteInfo info1 = (CommunityFavoriteInfo)o1;
				CommunityFavoriteInfo info2 = (CommunityFavoriteInfo)o2;
				return info1.m_SavedCount - info2.m_SavedCount;
			}
		});
	}
	
	public boolean updateViewCount(String sDomainName, int nID, int nCount) {
		// Sets an absolute count rather than adding to the stored one; true when at least one row
		// changed.
		String sUpdateSql = "update " + TABLE_NAME + " set ViewCount=" + nCount + " where FavoriteID=" + nID;
		return ( updateItem(sDomainName, sUpdateSql) > 0 );
	}
	
	public int getViewCount(String sDomainName, int nID) {
		// getTotal reads back the single number that the query selects.
		String sSql = "select ViewCount from " + TABLE_NAME + " where FavoriteID=" + nID;
		return  getTotal(sDomainName, sSql);
	}
	
	public boolean setReferenceID(String sDomainName, int nID, int nReferenceID) {
		String sUpdateSql = "update " + TABLE_NAME + " set ReferenceID=" + nReferenceID + " where FavoriteID=" + nID;
		return ( updateItem(sDomainName, sUpdateSql) > 0 );
	}
	
	// Get count of how many user bookmarked this
	public int getSavedCount(String sDomainName, int nID) {
		// Counts bookmarks whose ReferenceID is this id, that is, copies saved from it.
		String sSql= "select count(*) from " + TABLE_NAME + " where ReferenceID=" + nID;
		return  getTotal(sDomainName, sSql);
	}
	
	// Get list of user who bookmarked this
	public List getSavedList(String sDomainName, int nID) {
		// Joins users to the bookmarks that reference nID, returning one user row per referencing
		// bookmark.
		String sSql = "select A.UserID,EMail,FirstName,LastName,NickName,UserCode,Active,PostToFlags,A.Url," + 
					  "UrlBackGround,UserType,ShowFeed,A.CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends " + 
					  "from CommunityUser A,CommunityFavorite B where B.ReferenceID=" + nID + " and A.UserID=B.UserID";
		return getList(sDomainName, sSql, false, CommunityUserInfo.class);
	}
	

	public boolean updateAccessMode(String sDomainName, int nID, short nMode) {
		String sUpdateSql = "update " + TABLE_NAME + " set AccessMode=" + nMode + " where FavoriteID=" + nID;
		return ( updateItem(sDomainName, sUpdateSql) > 0 );
	}
	
	public boolean updateAccessModeByUserId(String sDomainName, int nUserId, short nMode) {
		// Changes the access mode of every bookmark the user owns.
		String sUpdateSql = "update " + TABLE_NAME + " set AccessMode=" + nMode + " where UserID=" + nUserId;
		return ( updateItem(sDomainName, sUpdateSql) > 0 );
	}
	
	// Update referenced bookmark
	// When delete a bookmark - if it has sub-referenced bookmarks then update referenced bookmarks
	private boolean updateReferenceId(String sDomainName, int nId) {
		// Update referenceID
		CommunityActionCount db = new CommunityActionCount();
		// Clears the type 1 action count of the deleted bookmark, then promotes the first bookmark
		// found that references it. If 10 is deleted and 11, 12 and 13 point at it, promoting 11
		// sets it to 0 and moves 12 and 13 to 11; with no referencing bookmark or a failed
		// promotion, false is returned.
		db.deleteCount(sDomainName, (short) 1, nId);
		int nFavoriteId = getID(sDomainName, "select FavoriteID from " + TABLE_NAME + " where ReferenceID=" + nId + " limit 0,1");
		if ( nFavoriteId > 0 ) {
			String sUpdateSql = "update " + TABLE_NAME + " set ReferenceID=0 where FavoriteID=" + nFavoriteId; 
			if ( updateItem(sDomainName, sUpdateSql) > 0 ) {
				// Remaining sub-references point to the new root bookmark
				sUpdateSql = "update " + TABLE_NAME + " set ReferenceID=" + nFavoriteId + " where ReferenceID=" + nId; 
				updateItem(sDomainName, sUpdateSql);
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
		String sSql = "select UserID, PostToID, Url, count(*) as Total from CommunityFavorite";
		sSql += " group by UserID, PostToID,Url order by Total desc";
	}
	
}
