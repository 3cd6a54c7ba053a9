/*
 * Reads and writes rows of the CommunityContent table by ContentID. addItem inserts inside a
 * transaction and can report the new id. updateItem rewrites a row by its id and can reload it.
 * getItem and deleteItem build single-row SQL from the id.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityContentInfo;

public class CommunityContent extends DBCenter
{
	 public static final String TABLE_NAME = "CommunityContent";
	 public static final String GETID = "select max(ContentID) from CommunityContent";
	 public static final String LOCKTABLE = "LOCK TABLE CommunityContent WRITE";
	 public static final String UNLOCKTABLE = "UNLOCK TABLES";

	 public int addItem(String sDomainName,CommunityContentInfo item,boolean bReturn) {
		 int nContentId = -1;
		 if ( startTransaction(sDomainName, TABLE_NAME) ) {
			 if (setItem(sDomainName,item, TABLE_NAME, null, true) ) {
				 if ( bReturn ) {
					 // The new id is taken as max(ContentID), read inside the same transaction. A
					 // result of -1 means the transaction or the insert failed, and 0 means
					 // success when no id was requested.
					 nContentId = getTotal(sDomainName, GETID);
				 } else {
					 nContentId = 0;
				 }

			 }
			 endTransaction();
		 }
		 return nContentId;
	 }

	 public CommunityContentInfo updateItem(String sDomainName,CommunityContentInfo info,boolean bReturn) {
		String sCondition = "ContentID=" + info.ContentID;
		// A failed write returns null. With bReturn the row is read back so the caller gets the
		// stored values; otherwise the same object passed in is returned.
		if ( !setItem(sDomainName,info, TABLE_NAME, sCondition, false) ) {
			return null;
		}
		if ( bReturn ) {
			return getItem(sDomainName,info.ContentID);
		}
		return info;
	 }

	 public CommunityContentInfo getItem(String sDomainName,int nID) {
		 String sSql = "select * from CommunityContent " +
			 "where ContentID=" + nID;
		 return (CommunityContentInfo) getItem(sDomainName, sSql,new CommunityContentInfo());
	 }

	 public int deleteItem(String sDomainName,int nId  ) {
			String sDeleteSql = "delete from CommunityContent where ContentID=" + nId;
			return deleteItem(sDomainName, sDeleteSql);
	 }


}
