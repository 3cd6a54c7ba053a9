/*
 * Reads and writes blog posts and their comments in the CommunityBlog table, where a comment is a
 * row whose ParentID is a post's BlogID and top-level posts have ParentID below 1. New IDs are
 * read back as the highest BlogID while the transaction is still open, and readers strip the first
 * and last character of Tag into m_Tag. Deleting posts cascades to comments, cached view counters,
 * attached files, talk-backs and poll items. View counts here back CommunityActionCount's table
 * type 3, and rows whose ReferenceID is a post's ID are counted and listed as its saves.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommunityBlog extends DBCenter {
	public final static String TABLE_NAME = "CommunityBlog";
	
	public final static String GETID = "select max(BlogID) from " + TABLE_NAME;
	
	/**
	 * Returns -1 when the transaction cannot start or the write fails, the new BlogID read as
	 * max(BlogID) when bReturn is true, and 0 on success otherwise.
	 */
	public int addItem(String sDomainName, CommunityBlogInfo info, boolean bReturn) {
		info.BlogID = -1;
		
		if (startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {
			info.Tag = getTags(info.m_Tag);  //Put Tag inside ,,, and can be searched.	
			
			if (setItem(sDomainName, info, TABLE_NAME, null, true) ) {
				if (bReturn)
					info.BlogID = getTotal(sDomainName, GETID);
				else
					info.BlogID = 0;
			}
							
			endTransaction();
		}
		
		return info.BlogID;
	}

	/**
	 * Overwrites the row with this BlogID, stamping CreateDate with the current time and
	 * LastAction with 1; returns null if the write fails, otherwise the reloaded row when bReturn
	 * is true or info itself.
	 */
	public CommunityBlogInfo updateItem(String sDomainName, CommunityBlogInfo info, boolean bReturn) {
		String sCondition = "BlogID=" + info.BlogID;
		info.CreateDate = Utilities.getTodayDateTime();
		info.Tag = getTags(info.m_Tag);  //Put Tag inside ,,, and can be searched.
		
		info.LastAction = 1;
		
		if (!setItem(sDomainName, info, TABLE_NAME, sCondition, false))
			return null;
	
		//Delete comments
		if (info.m_bEraseComments) {
			deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ParentID=" + info.BlogID);		
		}
	
		if (bReturn)			
			return getItem(sDomainName, info.BlogID);
		else
			return info;
	}
	
	public CommunityBlogInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where BlogID=" + nID;
		CommunityBlogInfo info = (CommunityBlogInfo)getItem(sDomainName, sSql, new CommunityBlogInfo());

		// m_Tag gets Tag without its first and last character, e.g. ",a,b," gives "a,b"; a Tag of
		// two characters or fewer leaves m_Tag unchanged.
		if (info != null) {
			if (info.Tag != null && info.Tag.length() > 2)
				info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);
		}		
		
		return info;
	}
		
	/**
	 * Same lookup as getItem, but tags are unpacked only when bIncludeTag is set, and the result
	 * is returned as JSON.
	 */
	public String getJsonItem(String sDomainName, int nID, boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where BlogID=" + nID;	
		CommunityBlogInfo info = (CommunityBlogInfo)getItem(sDomainName, sSql, new CommunityBlogInfo());
		
		if (info != null 
				&& bIncludeTag 
				&& info.Tag != null 
				&& info.Tag.length() > 2)
				info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);

		return JsonSerializer.serialize2(info);
	}
	
	/**
	 * One mode runs, chosen in order: nId of 0 or more deletes that post and its comments;
	 * otherwise a positive nUserId deletes all that user's rows; otherwise a positive nClubId
	 * deletes all rows posted to that club. With none of these, 0 is returned.
	 */
	public int deleteItem(String sDomainName, int nId, int nUserId, int nClubId) {
		int nRet = 0;
		String sIds = null;
		
		if (nId >= 0) { //delete one record
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where BlogID=" + nId);
			
			if (nRet > 0) {
				sIds = Integer.toString(nId);
				
				//Delete all comments with the same parentID
				String sCommentIds = getIDs(sDomainName, "select BlogID from " + TABLE_NAME + "  where ParentID=" + nId);
				if (sCommentIds != null && sCommentIds.length() > 0) {
					sIds = sIds + "," + sCommentIds;
					
					deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ParentID=" + nId);
				}
			}
		}
		else if (nUserId > 0) { //delete all in user
			// IDs are collected before the delete for the same reason, then used to delete
			// comments on every removed row.
			sIds = getIDs(sDomainName, "select BlogID from " + TABLE_NAME + " where UserID=" + nUserId);
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + nUserId);
			
			if (nRet > 0 
					&& sIds.length() > 0) {
				deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ParentID in (" + sIds + ")");
			}
		}	
		else if (nClubId > 0) { //delete all in club
			sIds = getIDs(sDomainName, "select BlogID from " + TABLE_NAME + " where PostToID=" + nClubId);
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PostToID=" + nClubId);
			
			if (nRet > 0 
					&& sIds.length() > 0) {
				deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ParentID in (" + sIds + ")");
			}
		}
		
		// nRet counts only rows removed by the main delete, not comments; for each ID in sIds,
		// e.g. "12,15", the cached counter for table type 3, attached files, talk-backs and poll
		// items are removed.
		if (nRet > 0 
				&& sIds != null) {
			String[] arId = sIds.split(",");
			CommunityActionCount db = new CommunityActionCount();
			CommunityFile dbFile = new CommunityFile();
			CommunityTalkBack dbTalk = new CommunityTalkBack();
			CommunityPollItem dbPollItem = new CommunityPollItem();
			
			for (int i=0; i<arId.length; i++) {
				db.deleteCount(sDomainName, (short)3, Utilities.getInt(arId[i], -1));
				
				//Delete the all file attach with this blog
				dbFile.removeFile(sDomainName, nUserId, 8, Utilities.getInt(arId[i], -1));
				
				dbTalk.deleteItem(sDomainName, (short)3, Utilities.getInt(arId[i], -1));
				
				dbPollItem.deleteItem(sDomainName, (short)3, Utilities.getInt(arId[i], -1));
			}
		}
		
		return nRet;
	}
	
	/**
	 * Counts top-level posts only; each filter is added only when its argument is positive or
	 * non-null, and sSinceDate is escaped by quoteLiteral.
	 */
	public int getTotal(String sDomainName, int nUserId, short nAccessMode, String sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME + " where ParentID<1";
		if (nUserId > 0)
			sSql += " and UserID=" + nUserId;
		if (nAccessMode > 0)
			sSql += " and AccessMode=" + nAccessMode;
		if (sSinceDate != null)
			sSql += " and CreateDate>='" + quoteLiteral(sSinceDate) + "'";
		
		return getTotal(sDomainName, sSql);		
	}
	
	/**
	 * nUserId above 0 selects that user's posts, or with bFriends the friends' posts from the last
	 * 7 days, returning null when there are no friends; 0 selects premium users' posts, unfiltered
	 * if there are none; a negative value adds no user filter.
	 */
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, int nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends) {
		String sSql = "select * from " + TABLE_NAME + " where ParentID<1";
		if (nUserId > 0) {
			if (bFriends) {  //_MYFRIENDS_
				CommunityUser db = new CommunityUser();
				String sFriendIds = db.getFriendIds(sDomainName,nUserId);
				if (sFriendIds.length() == 0) 
					return null;
				sSql += " and UserID in (" + sFriendIds + ")";
				
				//Get records in a week
				String sWeekBeforeDate = Utilities.getOldDate(7).substring(0, 10) + " 00:00:01";  //7 days before time
				sSql += " and CreateDate>='" + sWeekBeforeDate + "'";
			}
			else
				sSql += " and UserID=" + nUserId;
		}
		else if (nUserId == 0) {  //0=>Premium user's blogs
			CommunityUser db = new CommunityUser();
			String sPremiumIds = db.getPremiumUserIds(sDomainName);
			if (sPremiumIds != null && sPremiumIds.length() > 0)
				sSql += " and UserID in (" + sPremiumIds + ")";
		}
		
		//Access mode query
		String sSubCond = Utilities.getAccessModeQuery2("AccessMode", nAccessMode);
		if (sSubCond.length() > 0)
			sSql += " and " + sSubCond;					
		
		// nPage -1000 starts at row 0 and also keeps posts sent to clubs; any other page keeps
		// only posts with PostToID 0.
		if (nPage == -1000) //get all records
			nPage = 0;
		else
			sSql += " and PostToID=0";
		
		int nStartRow = 0;
		// Page 2 with 10 per page starts at row 20; nMaxPerPage of 0 or less starts at row 0.
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage; 

		String sSortField = "CreateDate";
		String sSequence = "DESC";
		if (nSortField == 2)
			sSortField = "ViewCount";
		
		List ltInfo = getList(sDomainName, sSql, sSortField, sSequence, nStartRow, nMaxPerPage, false, CommunityBlogInfo.class);
		
		// Each returned post costs one extra count query for its saved count.
		for (int i=0; ltInfo != null && i<ltInfo.size(); i++) {
			CommunityBlogInfo info = (CommunityBlogInfo)ltInfo.get(i);
			info.m_SavedCount = getSavedCount(sDomainName, info.BlogID);
		}
		
		//Sort the field
		if (nSortField == 3)
			sortRecords(ltInfo);
		
		if (bIncludeTag) {
			for (int i = 0; i < ltInfo.size(); i ++) {
				CommunityBlogInfo info = (CommunityBlogInfo)(ltInfo.get(i));							
				if (info.Tag != null && info.Tag.length() > 2)
					info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);			
			}
		}
				
		return ltInfo;
	}	
	
    /**
     * Orders by m_SavedCount ascending; Collections.sort is stable, so posts with equal counts
     * keep their newest-first order.
     */
    private void sortRecords(List ltInfo){  
        Collections.sort(ltInfo,new Comparator(){  
  
            public int compare(Object o1, Object o2) { 
            	CommunityBlogInfo info1 = (CommunityBlogInfo)o1;  
                CommunityBlogInfo info2 = (CommunityBlogInfo)o2;  
                
                return info1.m_SavedCount - info2.m_SavedCount;
            }  
    		
        });  
    }
		
	/**
	 * Inserts info as given, so ParentID comes from the caller; returns the new BlogID read as
	 * max(BlogID) inside the transaction, or -1 on failure.
	 */
	public int addComment(String sDomainName, CommunityBlogInfo info) {
		int nCommentId = -1;
		
		if (startTransaction(sDomainName, TABLE_NAME) ) {
			if (setItem(sDomainName, info, TABLE_NAME, null, true) ) {
				nCommentId = getTotal(sDomainName, GETID);
			}				
						
			endTransaction();
		}

		return nCommentId;
	}

	/**
	 * Returns 0 without deleting when the post has no comments; otherwise deletes them, removes
	 * their attached files passing user -1, and returns the delete count.
	 */
	public int deleteComment(String sDomainName, int nParentId) {
		//Get all comment ids with the same parentID
		String sCommentIds = getIDs(sDomainName,"select BlogID from " + TABLE_NAME + " where ParentID=" + nParentId);
		if (sCommentIds != null && sCommentIds.length() > 0) {
			String sDeleteSql = "delete from " + TABLE_NAME + " where ParentID=" + nParentId;
			int nRet = deleteItem(sDomainName, sDeleteSql);
			
			//Delete the all file attach with this comment
			String[] arId = sCommentIds.split(",");
			CommunityFile dbFile = new CommunityFile();
			for (int i=0; i<arId.length; i++) {
				dbFile.removeFile(sDomainName, -1, 8, Utilities.getInt(arId[i], -1));
			}		
						
			return nRet;
		}
		else
			return 0;
	}
	
	public int getCommentTotal(String sDomainName, int nParentId) {
		String sSql = "select count(*) from " + TABLE_NAME + " where ParentID=" + nParentId;
		return getTotal(sDomainName, sSql);		
	}

	public List getCommentList(String sDomainName, int nParentId, int nPage, int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME + " where ParentID=" + nParentId;
		
		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage; 

		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityBlogInfo.class);
	}
	
	//Count the comments written by this user
	public int getCommentTotalByUserId(String sDomainName, int nUserId, String sSinceDate) {
		// ParentID above 0 selects comments; nUserId of 0 or less counts comments by all users.
		String sSql = "select count(*) from " + TABLE_NAME + " where ParentID>0";
		if (nUserId > 0)
			sSql += " and UserID=" + nUserId;
		if (sSinceDate != null)
			sSql += " and CreateDate>='" + quoteLiteral(sSinceDate) + "'";
		
		return getTotal(sDomainName, sSql);		
	}	
	
	/**
	 * Doubles backslashes and single quotes so the value stays inside its quoted SQL literal, e.g.
	 * O'Neil becomes O''Neil.
	 */
	private static String quoteLiteral(String sValue) {
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}
	
	public List getCommentListByUserId(String sDomainName, int nUserId, int nPage, int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME + " where ParentID>0";
		if (nUserId > 0)
			sSql += " and UserId=" + nUserId;
		
		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage; 

		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityBlogInfo.class);
	}

	/**
	 * CommunityActionCount flushes blog counters, table type 3, through here; true only when a row
	 * was updated.
	 */
	public boolean updateViewCount(String sDomainName, int nID, int nCount){
		String sUpdateSql = "update " + TABLE_NAME + " set ViewCount=" + nCount + " where BlogID=" + nID;
		
		return updateItem(sDomainName, sUpdateSql) > 0;
	}
	
	/**
	 * getTotal returns the query's single value, so this yields the stored ViewCount.
	 */
	public int getViewCount(String sDomainName, int nID) {
		String sSql = "select ViewCount from " + TABLE_NAME + " where BlogID=" + nID;
		return getTotal(sDomainName, sSql);		
	}
	
	/**
	 * Sets row nID's ReferenceID to nReferenceID, the link that getSavedCount and getSavedList
	 * follow.
	 */
	public boolean setReferenceID(String sDomainName, int nID, int nReferenceID) {
		String sUpdateSql = "update " + TABLE_NAME + " set ReferenceID=" + nReferenceID +  " where BlogID=" + nID;

		return updateItem(sDomainName, sUpdateSql) > 0;
	}
	
	public int getSavedCount(String sDomainName, int nID) {
		// Counts rows whose ReferenceID is nID.
		String sSql = "select count(*) from " + TABLE_NAME + " where ReferenceID=" + nID;
		return getTotal(sDomainName, sSql);	
	}

	/**
	 * Joins each row referencing nID to its owner in CommunityUser, giving one user entry per
	 * referencing row.
	 */
	public List getSavedList(String sDomainName, int nID) {
		String sSql = "select A.UserID,EMail,FirstName,LastName,NickName,UserCode,Active,PostToFlags,A.Url,UrlBackGround,UserType,ShowFeed,A.CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends" +
						" from CommunityUser A," + TABLE_NAME + " B" +
						" where B.ReferenceID=" + nID + " and A.UserID=B.UserID";

		return getList(sDomainName, sSql, false, CommunityUserInfo.class);
	}

	/**
	 * Lists only rows posted to a club (PostToID above 0), optionally narrowed to one user and one
	 * club, newest first, using getAccessModeQuery for the access filter.
	 */
	public List getListByClubs(String sDomainName, int nUserId, int nClubId, int nPage, int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		String sSql = "select * from " + TABLE_NAME + " where PostToID>0";
		
		if (nUserId > 0)
			sSql += " and UserID=" + nUserId;

		if (nClubId > 0)
			sSql += " and PostToID=" + nClubId;

		//Access mode query
		String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if (sSubCond.length() > 0)
			sSql += " and " + sSubCond;					

		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage; 
		
		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityBlogInfo.class);
		
		if (bIncludeTag) {
			for (int i = 0; i < ltInfo.size(); i ++) {
				CommunityBlogInfo info = (CommunityBlogInfo)(ltInfo.get(i));							
				if (info.Tag != null && info.Tag.length() > 2)
					info.m_Tag = info.Tag.substring(1, info.Tag.length() - 1);			
			}
		}
				
		return ltInfo;
	}	
}
