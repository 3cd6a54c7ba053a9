/*
 * Stores and reads talk-back rows in the CommunityTalkBack table, keyed by TalkID and attached to
 * a content record through TableType and ReferenceID. addItem inserts inside a transaction and, if
 * the insert fails, falls back to updateItem, which writes by TalkID and can re-read the stored
 * row. getJoinedItem adds the source record's title and access mode and the poster's user code
 * through left outer joins. The remaining methods delete, count and page through rows using SQL
 * built from integer filters, run through DBCenter helpers.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityTalkBackInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityTalkBack extends DBCenter{
	public static final String TABLE_NAME="CommunityTalkBack";
	public static final String GETID="select max(TalkID) from " + TABLE_NAME;
	
	public int addItem(String sDomainName, CommunityTalkBackInfo info, boolean bReturn){
		// Returns -1 when the transaction cannot start or when both the insert and the update
		// fail, 0 after an insert when bReturn is false, and otherwise the TalkID read back.
		int nTalkId=-1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)){
			if(setItem(sDomainName, info, TABLE_NAME, null, true)){
				if(bReturn){
					// The new id is taken as max(TalkID) before endTransaction closes the
					// transaction opened above.
					nTalkId=getTotal(sDomainName, GETID);
				}
				else{
					nTalkId=0;
				}
				info.TalkID=nTalkId;
			}
			// endTransaction runs whether or not the insert succeeded, and before any update
			// fallback.
			endTransaction();
			
			// Insert failed: fall back to updating the record with the same TalkID.
			if(nTalkId==-1){
				// info.TalkID still holds the caller's value here, because it is set only after a
				// successful insert. The re-read row supplies the id.
				CommunityTalkBackInfo newInfo=updateItem(sDomainName, info, true);
				if(newInfo!=null){
					nTalkId=newInfo.TalkID;
					info.TalkID=newInfo.TalkID;
				}
			}
		}
		
		return nTalkId;
	}
	
	/**
	 * Keys on TalkID. Returns null if the write fails.
	 */
	public CommunityTalkBackInfo updateItem(String sDomainName, CommunityTalkBackInfo info, boolean bReturn){
		String sCondition="TalkID=" + info.TalkID;
		// Every update resets CreateDate to the current time, which moves the row in lists ordered
		// by CreateDate.
		info.CreateDate=Utilities.getTodayDateTime();
		if(!setItem(sDomainName, info, TABLE_NAME, sCondition, false)){
			return null;
		}
		if(bReturn){
			// Re-reads by TalkID so the stored row is returned.
			return (CommunityTalkBackInfo)getItem(sDomainName, "select * from " + TABLE_NAME + " where " + sCondition, new CommunityTalkBackInfo());
		}
		else{
			return info;
		}
	}
	
	public CommunityTalkBackInfo getItem(String sDomainName, int nID){
		String sSql="select * from " + TABLE_NAME + " where TalkID=" + nID;
		return (CommunityTalkBackInfo)getItem(sDomainName, sSql, new CommunityTalkBackInfo());
	}
	
	public CommunityTalkBackInfo getJoinedItem(String sDomainName, int nID, short nTableType){
		String sTableName;
		String sKeyId;
		String sTitleName;
		// Each source table has its own title column: Subject for blog and QA, Name for files and
		// Title elsewhere. Any other type number is joined to CommunityQuiz.
		if(nTableType==1){
			sTableName="CommunityFavorite";
			sKeyId="FavoriteID";
			sTitleName="Title";
		}
		else if(nTableType==2){
			sTableName="CommunityShop";
			sKeyId="ShopID";
			sTitleName="Title";
		}
		else if(nTableType==3){
			sTableName="CommunityBlog";
			sKeyId="BlogID";
			sTitleName="Subject";
		}
		else if(nTableType==4){
			sTableName="CommunityQA";
			sKeyId="QAID";
			sTitleName="Subject";
		}
		else if(nTableType==9){
			sTableName="CommunityClub";
			sKeyId="ClubID";
			sTitleName="Title";
		}
		else if(nTableType==7){
			sTableName="CommunityPage";
			sKeyId="PageID";
			sTitleName="Title";
		}
		else if(nTableType==5){
			sTableName="CommunityFile";
			sKeyId="FileID";
			sTitleName="Name";
		}
		else{
			sTableName="CommunityQuiz";
			sKeyId="QuizID";
			sTitleName="Title";
		}
		
		String sSql="select a.*,b." + sTitleName + " as m_Title,b.AccessMode as m_AccessMode,c.UserCode as m_UserCode";
		sSql+=" from " + TABLE_NAME + " as a ";
		// The left outer joins keep the talk-back row even when the source record or the user row
		// is missing.
		sSql+=" left outer join " + sTableName + " as b on a.ReferenceID=b." + sKeyId;
		sSql+=" left outer join CommunityUser as c on a.UserId=c.UserId where TalkID=" + nID;
		return (CommunityTalkBackInfo)getItem(sDomainName, sSql, new CommunityTalkBackInfo());
	}
	
	public int deleteItem(String sDomainName, int nId, int nUserId){
		String sDeleteSql;
		// An nId of 0 or more deletes one row by TalkID. A negative nId deletes every row of
		// nUserId, so (-1, 5) removes all of user 5's talk-backs.
		if(nId>=0){
			sDeleteSql="delete from " + TABLE_NAME + " where TalkID=" + nId;
		}
		else{
			sDeleteSql="delete from " + TABLE_NAME + " where UserID=" + nUserId;
		}
		return deleteItem(sDomainName, sDeleteSql);
	}
	
	public int deleteItem(String sDomainName, short nTableType, int nReferenceId){
		// Removes every talk-back attached to one content record.
		String sDeleteSql="delete from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nReferenceId;
		return deleteItem(sDomainName, sDeleteSql);
	}
	
	public int getTotalSender(String sDomainName, short nTableType, int nReferenceId, int nSenderId){
		String sSql="select count(*) from " + TABLE_NAME;
		sSql+=" where TableType=" + nTableType;
		sSql+=" and ReferenceID=" + nReferenceId;
		sSql+=" and SenderID=" + nSenderId;
		return getTotal(sDomainName, sSql);
	}
	
	public CommunityTalkBackInfo getLatestItem(String sDomainName, short nTableType, int nReferenceId, int nSenderId){
		String sSql="select * from " + TABLE_NAME;
		sSql+=" where TableType=" + nTableType;
		sSql+=" and ReferenceID=" + nReferenceId;
		sSql+=" and SenderID=" + nSenderId;
		sSql+=" order by CreateDate desc";
		// limit 0,1 combined with the descending CreateDate order keeps only the sender's newest
		// row for that record.
		sSql+=" limit 0,1";
		return (CommunityTalkBackInfo)getItem(sDomainName, sSql, new CommunityTalkBackInfo());
	}
	
	public int getTotal(String sDomainName, int nUserId, String sSinceDate){
		String sSql="select count(*) from " + TABLE_NAME;
		String sCondition="";
		if(nUserId>0){sCondition+=" UserID=" + nUserId;}
		// Both filters are optional, and with neither set every row is counted. Backslashes and
		// quotes in the date are doubled before it goes into the literal.
		if(sSinceDate!=null){
			if(sCondition.length()>0){sCondition+=" and";}
			sCondition+=" CreateDate>='" + sSinceDate.replace("\\", "\\\\").replace("'", "''") + "'";
		}
		if(sCondition.length()>0){sSql+=" where" + sCondition;}
		return getTotal(sDomainName, sSql);
	}
	
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode){
		String sSql="select * from " + TABLE_NAME;
		String sCondition="";
		// Non-positive user, type and key values add no filter. With no filter and no access
		// condition, no where clause is written.
		if(nUserId>0){sCondition+="UserID=" + nUserId;}
		if(nTableType>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+="TableType=" + nTableType;
		}
		if(nKeyId>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+=" ReferenceID=" + nKeyId;
		}
		String sSubCond=Utilities.getAccessModeQuery("AccessMode", nAccessMode);
		if(sSubCond.length()>0){
			if(sCondition.length()>0){sCondition+=" and ";}
			sCondition+=sSubCond;
		}
		if(sCondition.length()>0){sSql+=" where " + sCondition;}
		
		// The start row is nPage times nMaxPerPage, so page 3 with 10 per page starts at row 30. A
		// non-positive page size starts at row 0.
		int nStartRow=0;
		if(nMaxPerPage>0){
			nStartRow=nPage*nMaxPerPage;
		}
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityTalkBackInfo.class);
	}
	
	public static void main(String[] args){
		new CommunityTalkBack();
	}
}
