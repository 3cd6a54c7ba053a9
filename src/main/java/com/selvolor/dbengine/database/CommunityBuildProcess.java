/*
 * Stores and reads per-user build entries in the CommunityBuildProcess table, found by BuildID or
 * by the pair of user and file URL. Each query is built by string concatenation: ids go in as ints
 * and file URLs pass through escapeSql first. getBuildStatus ties the pieces together. It looks up
 * the entry for a user's file, then either creates it through addItem or moves it to status 1 with
 * a direct update, and it reports the status the entry had before the call.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityBuildProcessInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityBuildProcess extends DBCenter
{
	 public static final String TABLE_NAME = "CommunityBuildProcess";
	 public static final String GETID = "select max(BuildID) from CommunityBuildProcess";

	 /**
	  * The insert runs inside a transaction on the table, and endTransaction runs only when
	  * startTransaction succeeded. The returned value stays -1 in every path.
	  */
	 public int addItem(String sDomainName,CommunityBuildProcessInfo item) {
		 int nBuildId = -1;
		 if ( startTransaction(sDomainName, TABLE_NAME) ) {
			 if ( setItem(sDomainName,item, TABLE_NAME, null, true) ) {
			 }
			 endTransaction();
		 }
		 return nBuildId;
	 }

	 public CommunityBuildProcessInfo getItem(String sDomainName,int nID) {
		 String sSql = "select * from CommunityBuildProcess " +
			 "where BuildID=" + nID;
		 return (CommunityBuildProcessInfo) getItem(sDomainName, sSql,new CommunityBuildProcessInfo());
	 }

	 /**
	  * With nID -1 the delete covers every entry of nUserId. Any other nID deletes that one
	  * BuildID and ignores nUserId.
	  */
	 public int deleteItem(String sDomainName,int nID,int nUserId) {
		 int nRet = -1;
		 if(nID != -1) {
			 nRet = deleteItem(sDomainName, "delete from CommunityBuildProcess where BuildID=" + nID);
		 } else {
			 nRet = deleteItem(sDomainName, "delete from CommunityBuildProcess where UserID=" + nUserId);
		 }
		 return nRet;
	 }



	 /**
	  * An nUserId below 0 lists all users. Pages count from zero, so page 2 with 20 per page
	  * starts at row 40, and a non-positive nMaxPerPage starts at row 0. Rows come newest
	  * CreateDate first.
	  */
	 public List getList(String sDomainName,int nPage, int nMaxPerPage, int nUserId) {
		 String sSql = "select * from CommunityBuildProcess";

		 if ( nUserId >= 0 ) {
			 sSql += (" where UserID=" + nUserId);
		 }
		 int nStartRow = 0;
		 if ( nMaxPerPage > 0 ) {
			nStartRow = nPage * nMaxPerPage;
		 }

		 return getList(sDomainName,sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage,false, CommunityBuildProcessInfo.class);
	 }

	 /**
	  * Returns the current build status for the user's file, registering a new
	  * build entry when none exists yet.
	  */
	 public short getBuildStatus(String sDomainName,int nUserId,String sFileUrl) {
		 String sSql = "select * from CommunityBuildProcess " +
			 "where UserID=" + nUserId + " and FileUrl='" + escapeSql(sFileUrl) + "'";

		 // A missing entry is inserted with Status 1, then the in-memory copy is set back to 0.
		 // The first call for a file therefore returns 0 while the stored row already reads 1.
		 CommunityBuildProcessInfo info = (CommunityBuildProcessInfo) getItem(sDomainName, sSql,new CommunityBuildProcessInfo());
		 if ( info == null){
			 info = CommunityBuildProcessInfo.getInstance(true);
			 info.FileUrl = sFileUrl;
			 info.UserID = nUserId;
			 info.Status = 1;

			 addItem(sDomainName,info) ;
			 info.Status = 0;
		 } else {

			 // An existing entry at 0 is switched to 1 with a fresh CreateDate, but info still
			 // holds 0 and that is what gets returned. Any other status is returned unchanged,
			 // with no update.
			 if ( info.Status == 0) {
				 String sUpdateSql = "update CommunityBuildProcess set Status=1,CreateDate='" +  Utilities.getTodayDateTime() + "' " +
					 "where BuildID=" + info.BuildID;
				updateItem(sDomainName, sUpdateSql);
			 }
		 }

		 return info.Status;
	 }


	 public int removeBuildFile(String sDomainName,int nUserId,String sFileUrl) {
		 return deleteItem(sDomainName, "delete from CommunityBuildProcess where UserID=" + nUserId +
				" and FileUrl='" + escapeSql(sFileUrl) + "'");
	 }

	 // Escapes a value for use inside a single-quoted SQL literal.
	 private static String escapeSql(String sValue) {
		 if ( sValue == null ) {
			 return null;
		 }
		 // A quote becomes two quotes and a backslash becomes two backslashes, so it's becomes
		 // it''s. Null comes back unchanged.
		 return sValue.replace("\\", "\\\\").replace("'", "''");
	 }
}
