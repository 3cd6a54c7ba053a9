package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The class that is used to generate and maintain data of Q&A topic and answer
 */
public class CommunityQA extends DBCenter { 

	public static final String TABLE_NAME = "CommunityQA";
	public static final String GETID = "select max(QAID) from CommunityQA";
	
	/**
	 * create Q&A post
	 */
	public int addItem( String sDomainName, CommunityQAInfo info, boolean bReturn ) {
		
		// The return value is -1 on failure, 0 when the row was inserted but bReturn is false, and
		// otherwise the new QAID.
		info.QAID = -1;

		// The table name is passed only when the new id is read back with max(QAID) inside the
		// same transaction.
		if( startTransaction( sDomainName, bReturn ? TABLE_NAME : null ) ) {
			
			info.Tag = getTags( info.m_Tag );
		
			if( setItem( sDomainName, info, TABLE_NAME, null, true ) ) {
				if( bReturn )
					info.QAID = getTotal( sDomainName, GETID );
				else
					info.QAID = 0;				
			}		
			
			endTransaction();
		}
		
		return info.QAID;
	}

	//change an existing Q&A question
	public CommunityQAInfo updateItem( String sDomainName, CommunityQAInfo info, boolean bReturn ) {
		
		String sCondition = "QAID=" + info.QAID;
		
		info.Tag = getTags( info.m_Tag );
		// An edit resets CreateDate to the current time, so the edited post sorts as newest in the
		// CreateDate DESC lists.
		info.LastAction = 1;
		info.CreateDate = Utilities.getTodayDateTime();
		
		if( !setItem( sDomainName, info, TABLE_NAME, sCondition, false ) )
			return null;
		
		if( info.m_bEraseAnswers ) {
			// Removes every answer under the question when the caller asks for it.
			deleteItem(sDomainName, "delete from CommunityQA where ParentID="+info.QAID);
		}
		
		// remove all events of the post
		CommunityActionEvent dbAction = new CommunityActionEvent();
		// Type 4 is the same value passed to the action-count, talk-back and poll-item removals in
		// deleteItem.
		dbAction.deleteItemByTableType( sDomainName, (short) 4, info.QAID );

		if( bReturn )
			return getItem( sDomainName, info.QAID );
		
		return info;
	}
	//get question object with full data by selection id
	public CommunityQAInfo getItem( String sDomainName, int nID ) {
		
		String sSql = "select * from CommunityQA where QAID=" + nID;
		
		CommunityQAInfo info = (CommunityQAInfo)getItem( sDomainName, sSql, new CommunityQAInfo() );	
		if( info != null ) {
			
			info.m_SavedCount = getSavedCount( sDomainName, nID );
			
			if( info.Tag!=null && info.Tag.length()>2 ) {
				// Drops the first and last character of the stored Tag. A five-character Tag
				// "XabcX" gives "abc". Because the length must exceed 2, at least one character is
				// left.
				info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
			}
		}
		
		return info;
	}
	//get json of a record in the table
	public String getJsonItem( String sDomainName, int nID, boolean bIncludeTag ) {
		
		String sSql = "select * from CommunityQA where QAID=" + nID;
		
		CommunityQAInfo info = (CommunityQAInfo)getItem( sDomainName, sSql, new CommunityQAInfo() );	
		if( info != null ) {
			if( bIncludeTag && info.Tag!=null && info.Tag.length()>2 ) {
				info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
			}
		}
		
		return JsonSerializer.serialize2(info);
	}

	//delete Q&A post by selection id
	public int deleteItem(String sDomainName, int nId, int nUserId, int nClubId) {
		int nRet = 0;

		String sIds = null;
		
		if (nId >= 0) {
			nRet = deleteItem(sDomainName,
					"delete from CommunityQA where QAID=" + nId);
			if (nRet > 0) {
				sIds = Integer.toString(nId);
				// Answer ids are collected before the answers are deleted, so they can still be
				// found and passed to the cleanup below.
				String sAnswerIds = getIDs(sDomainName,
						"select QAID from CommunityQA where ParentID=" + nId);
				if (sAnswerIds != null && sAnswerIds.length() > 0) {
					sIds += "," + sAnswerIds;
					deleteItem(sDomainName,
							"delete from CommunityQA where ParentID=" + nId);
				}
			}
		} else if (nUserId > 0) {
			// remove all questions posted by the user
			sIds = getIDs(sDomainName,
					"select QAID from CommunityQA where UserID=" + nUserId);
			nRet = deleteItem(sDomainName,
					"delete from CommunityQA where UserID=" + nUserId);
			if (nRet > 0 && sIds.length()>0) {
				deleteItem(sDomainName,"delete from CommunityQA where ParentID in (" + sIds + ")");
			}
		} else if (nClubId > 0) {
			sIds = getIDs(sDomainName,
					"select QAID from CommunityQA where PostToID=" + nClubId);
			nRet = deleteItem(sDomainName,
					"delete from CommunityQA where PostToID=" + nClubId);
			if (nRet > 0 && sIds.length()>0) {
				deleteItem(sDomainName,"delete from CommunityQA where ParentID in (" + sIds + ")");
			}
		}

		// Cleanup runs only when rows were deleted. An id that fails to parse is passed on as -1.
		if (nRet > 0 && sIds!=null) {
			// remove all action counts, associated files, talk-backs and poll items
			String[] arId = sIds.split(",");
			CommunityActionCount db = new CommunityActionCount();
			CommunityFile dbFile = new CommunityFile();
			CommunityTalkBack dbTalk = new CommunityTalkBack();
			CommunityPollItem dbPollItem = new CommunityPollItem();
			for (int i = 0; i < arId.length; i++) {
				db.deleteCount(sDomainName, (short) 4,
						Utilities.getInt(arId[i], -1));
				// The file owner passed here is nUserId, which may be 0 or negative in the
				// single-post and club modes.
				dbFile.removeFile(sDomainName, nUserId, 16, Utilities.getInt(arId[i], -1));
				dbTalk.deleteItem(sDomainName, (short) 4,Utilities.getInt(arId[i], -1));
				dbPollItem.deleteItem(sDomainName, (short) 4,Utilities.getInt(arId[i], -1));
			}
		}

		return nRet;
	}
	//delete an answer by selection id
	public int removeAnswer( String sDomainName, int nId, int nUserId ){
		return deleteItem( sDomainName, "delete from CommunityQA where QAID="+nId );
	}
	// get total number of table by user id and access mode and since date
	public int getTotal( String sDomainName, int nUserId, short nAccessMode, String sSinceDate) { 
		
		// Filter out all answers
		String sSql = "select count(*) from CommunityQA where ParentID<1";
		if( nUserId > 0 )
			sSql += " and UserID=" + nUserId;
		if( nAccessMode > 0 )
			sSql += " and AccessMode=" + nAccessMode;
		if( sSinceDate!=null )
			sSql += " and CreateDate>='" + escapeLiteral( sSinceDate ) + "'";
		return getTotal( sDomainName, sSql );
	}
	
	// escape a value for use inside a quoted SQL string literal
	private static String escapeLiteral( String sValue ) {
		// Doubles backslashes and single quotes. "O'Brien" becomes "O''Brien", and a\b becomes
		// a\\b.
		return sValue.replace( "\\", "\\\\" ).replace( "'", "''" );
	}
	
	//get UserID's question list in QA
	//set nSortField=2 to sort by views, otherwise sorted by date
	public List getList( String sDomainName, int nUserId, int nPage, int nMaxPerPage, int nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends ) {
		
		// ParentID < 1 selects questions. Answers carry their question's id in ParentID.
		String sSql = "select * from CommunityQA where ParentID<1";
		
		if( nUserId > 0 ) {
			if( bFriends ) {
				
				CommunityUser db = new CommunityUser();
				String sFriendIds = db.getFriendIds(sDomainName,nUserId);
				// With no friends the method returns early, so it never builds an empty "in ()"
				// clause.
				if( sFriendIds.length() == 0 )
					return new ArrayList();
				sSql += " and UserID in (" + sFriendIds + ")";
				
				// seven days ago
				String sWeekBeforeDate = Utilities.getOldDate( 7 ).substring(0, 10) + " 00:00:01";
				sSql  += " and CreateDate>='" + sWeekBeforeDate +"'";
			}
			else 
				sSql += " and UserID=" + nUserId;
		}
		else if( nUserId == 0 ) {
			// get the list of premium members
			CommunityUser db = new CommunityUser();
			String sPremiumIds = db.getPremiumUserIds(sDomainName);
			if( sPremiumIds!=null && sPremiumIds.length()>0 )
				sSql += " and UserID in (" + sPremiumIds + ")";
		}
		
		String sSubCond = Utilities.getAccessModeQuery2( "AccessMode", nAccessMode );
		if( sSubCond.length() > 0 )
			sSql += " and " + sSubCond;
		
		// A page of -1000 means page 0 with club posts included. Otherwise, unless nAccessMode is
		// 1, only posts with PostToID=0 are listed.
		if( nPage == -1000 ) {
			nPage = 0;
		}
		else {
			if( nAccessMode != 1 )
				sSql += " and PostToID=0";
		}
		
		int nStartRow = 0;
		// The start row is page times page size. Page 2 with 20 per page starts at row 40. A page
		// size of 0 or less keeps the start at 0.
		if(nMaxPerPage>0) 
			nStartRow = nPage*nMaxPerPage;
		
		String sSortField = "CreateDate";
		String sSequence = "DESC";
		
		if( nSortField == 2 ) {
			sSortField = "ViewCount";
		}
		
		List ltInfo = getList( sDomainName, sSql, sSortField, sSequence, nStartRow, nMaxPerPage, false, CommunityQAInfo.class );
		
		if( bIncludeTag ) {
			for( int i=0; i<ltInfo.size(); i++ ) {
				CommunityQAInfo info = (CommunityQAInfo)ltInfo.get(i);
				if( info.Tag!=null && info.Tag.length()>2 ) {
					info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
				}
			}
		}
		
		return ltInfo;
	}
	
	private void sortRecords( List ltInfo ) {
		Collections.sort( ltInfo, 
			new Comparator() {
				public int compare( Object o1, Object o2 ) {
					CommunityQAInfo info1 = (CommunityQAInfo)o1;
					CommunityQAInfo info2 = (CommunityQAInfo)o2;
					// Sorts in ascending order of m_SavedCount.
					return info1.m_SavedCount-info2.m_SavedCount;
				}
			}
		);
	}
	
	//post an answer under certain question
	public int addAnswer( String sDomainName, CommunityQAInfo info ){
		int nAnswerId = -1;
		if( startTransaction( sDomainName, TABLE_NAME ) ) {
			if( setItem( sDomainName, info, TABLE_NAME, null, true ) ) {
				nAnswerId = getTotal( sDomainName, GETID );
			}		
			endTransaction();
		}
		return nAnswerId;
	}
	//delete certain answer with parent id
	public int deleteAnswer( String sDomainName, int nParentId ){
		// Get the ids of the answers
		String sAnswerIds = getIDs( sDomainName, "select QAID from CommunityQA where ParentID="+nParentId );
		// When a question has no answers, nothing is deleted and 0 is returned.
		if( sAnswerIds==null || sAnswerIds.length() <= 0 )
			return 0;
		
		String sDeleteSql = "delete from CommunityQA where ParentID=" + nParentId;
		int nRet = deleteItem( sDomainName, sDeleteSql );
		
		// delete all files belong to the answers
		String[] arId = sAnswerIds.split(",");
		CommunityFile dbFile = new CommunityFile();
		for( int i=0; i<arId.length; i++ ) {
			dbFile.removeFile( sDomainName, -1, 16, Utilities.getInt(arId[i], -1) );
		}
		
		return nRet;
	}
	//get total number of answers under a question
	public int getAnswerTotal( String sDomainName, int nParentId ){
		String sSql = "select count(QAID) from CommunityQA where ParentID="+nParentId;
		return getTotal( sDomainName, sSql );
	}
	//get answer list of a question
	public List getAnswerList( String sDomainName, int nParentId, int nPage, int nMaxPerPage ){
		
		String sSql = "select * from CommunityQA where ParentID="+nParentId;
		
		int nStartRow = 0;
		if(nMaxPerPage>0) 
			nStartRow = nPage*nMaxPerPage;
		
		return getList( sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityQAInfo.class );
	}
	//get answer total number of a user in certain time period
	public int getAnswerTotalByUserId( String sDomainName, int nUserId, String sSinceDate ){
		
		String sSql = "select count(*) from CommunityQA where ParentID>0";
		if( nUserId > 0 )
			sSql += " and UserID=" + nUserId;
		if( sSinceDate!=null )
			sSql += " and CreateDate>='" + escapeLiteral( sSinceDate ) + "'";
		return getTotal( sDomainName, sSql );
	}
	//get answer list of a user in certain page and number of items per page
	public List getAnswerListByUserId( String sDomainName, int nUserId, int nPage, int nMaxPerPage ){
		
		String sSql = "select * from CommunityQA where ParentID>0";
		
		if( nUserId > 0 ) // list only answers posted by the user
			sSql += " and UserId=" + nUserId;
				
		int nStartRow = 0;
		if(nMaxPerPage>0) 
			nStartRow = nPage*nMaxPerPage;
		
		return getList( sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityQAInfo.class );
	}
	//update viewcounts by id and count total
	public boolean updateViewCount( String sDomainName, int nID, int nCount ){
        String sUpdateSql = "update CommunityQA set ViewCount="+nCount+" where QAID="+nID;
		return (updateItem( sDomainName, sUpdateSql)>0);
	}
	//get view count by selection id
	public int getViewCount( String sDomainName, int nID ){
        String sSql = "select ViewCount from CommunityQA where QAID="+nID;
        return getTotal( sDomainName, sSql );
	}
	//set referenceid by qaid and reference id
	public boolean setReferenceID( String sDomainName, int nID, int nReferenceID )
	{
        String sUpdateSql = "update CommunityQA set ReferenceID="+nReferenceID+" where QAID="+nID;
		return (updateItem( sDomainName, sUpdateSql )>0);
	}
	
	
	public int getSavedCount( String sDomainName, int nID )
	{
        // Counts the rows whose ReferenceID is nID, which are the saves of that post.
        String sSql = "select count(*) from CommunityQA where ReferenceID="+nID;
        return getTotal(sDomainName, sSql );
	}

	public List getSavedList( String sDomainName, int nID )
	{
		String sSql = "select A.UserID,EMail,FirstName,LastName,NickName,UserCode,Active,PostToFlags,A.Url,UrlBackGround,UserType,ShowFeed,A.CreateDate,ExpiredDate,GoogleClient,GoogleChannel,FBUid,RefID,ViewByFriends from CommunityUser A,CommunityQA B where B.ReferenceID="+nID+" and A.UserID=B.UserID";
		return getList( sDomainName, sSql, false, CommunityUserInfo.class );
	}	
	
	//update access mode by certain mode id and selection id
	public boolean updateAccessMode( String sDomainName, int nID, short nMode )
	{
        String sUpdateSql = "update CommunityQA set AccessMode="+nMode+" where QAID="+nID;
		return (updateItem( sDomainName, sUpdateSql )>0);
	}
	//update access mode by certain mode id and user id
	public boolean updateAccessModeByUserId( String sDomainName, int nUserId, short nMode )
	{
        String sUpdateSql = "update CommunityQA set AccessMode="+nMode+" where UserID="+nUserId;
		return (updateItem( sDomainName, sUpdateSql )>0);
	}
	//get list of questions posted to clubs by user id, club id and access mode by page
	public List getListByClubs( String sDomainName, int nUserId, int nClubId, int nPage, int nMaxPerPage, int nAccessMode, boolean bIncludeTag ) {
		
		String sSql = "select * from CommunityQA where PostToID>0";
		
		if( nUserId > 0 )
			sSql += " and UserID=" + nUserId;
		if( nClubId > 0 )
			sSql += " and PostToID=" + nClubId;
		
		String sSubCond = Utilities.getAccessModeQuery( "AccessMode", nAccessMode );
		if( sSubCond.length() > 0 )
			sSql += " and " + sSubCond;
		
		int nStartRow = 0;
		if(nMaxPerPage>0) 
			nStartRow = nPage*nMaxPerPage;
		
		List ltInfo = getList( sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityQAInfo.class );
		
		if( bIncludeTag ) {
			for( int i=0; i<ltInfo.size(); i++ ) {
				CommunityQAInfo info = (CommunityQAInfo)ltInfo.get(i);
				if( info.Tag!=null && info.Tag.length()>2 ) {
					info.m_Tag = info.Tag.substring(1, info.Tag.length()-1);
				}
			}
		}
		
		return ltInfo;
		
	}
	
}
