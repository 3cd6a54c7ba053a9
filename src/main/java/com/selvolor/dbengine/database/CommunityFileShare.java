/*
 * Keeps share records in the CommunityFileShare table through the inherited DBCenter SQL helpers,
 * where ShareID identifies a share and ReferenceID the file it points to. Shares can be removed by
 * share, by owning user, by one referenced file or by a comma-separated list of file IDs, the last
 * validated by toIdList before any SQL is built.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityFileShareInfo;

import java.util.List;

public class CommunityFileShare extends DBCenter {
	public final static String TABLE_NAME = "CommunityFileShare";
	public final static String GETID = "select max(ShareID) from " + TABLE_NAME;
	
	/**
	 * Returns -1 if the transaction cannot start or the insert fails, 0 without an ID, otherwise
	 * max(ShareID) read before endTransaction; unlike CommunityFile, the ID is not written back
	 * into theObject.
	 */
	public int addItem(String sDomainName, CommunityFileShareInfo theObject, boolean bReturnID) {
		int lId = -1;
		if (startTransaction(sDomainName, bReturnID ? TABLE_NAME : null)) {
			if (setItem(sDomainName, theObject, TABLE_NAME, null, true)) {
				if (bReturnID) {
					lId = getTotal(sDomainName, GETID);
				} else {
					lId = 0;
				}
			}
			
			endTransaction();
		}
		
		return lId;
	}
	
	public CommunityFileShareInfo updateItem(String sDomainName, CommunityFileShareInfo theObject, boolean bReturnItem) {
		String sCondition = "ShareID=" + theObject.ShareID;
		if (setItem(sDomainName, theObject, TABLE_NAME, sCondition, false) == false)	return null;
		
		if (bReturnItem) {
			return getItem(sDomainName, theObject.ShareID);
		} else {
			return theObject;
		}
	}
	public CommunityFileShareInfo getItem(String sDomainName, int lID) {
		String sSql = "select * from " + TABLE_NAME + " where ShareID=" + lID + "";
		return (CommunityFileShareInfo)getItem(sDomainName, sSql, new CommunityFileShareInfo());
	}
	
	/**
	 * A non-negative lID deletes that share; any negative lID deletes by lUserID, whatever its
	 * value.
	 */
	public int deleteItem(String sDomainName, int lID, int lUserID) {
		int lRet = 0;
		if (lID >= 0) {
			lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ShareID=" + lID + "");
		} else {
			lRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + lUserID + "");
		}
		
		return lRet;
	}
	
	public int deleteItem(String sDomainName, int lFileID) {
		String sSql = "delete from " + TABLE_NAME + " where ReferenceID=" + lFileID + "";
		return deleteItem(sDomainName, sSql);
	}
	
	public int deleteItemByIds(String sDomainName, String sFileIDs) {
		// A null list means the input was missing or invalid, and 0 is returned without running a
		// query.
		String sIDList = toIdList(sFileIDs);
		if (sIDList == null)	return 0;
		String sSql = "delete from " + TABLE_NAME + " where ReferenceID in (" + sIDList + ")";
		return deleteItem(sDomainName, sSql);
	}
	
	//Rebuilds a comma-separated list of integer IDs; returns null if any entry is not an integer
	static String toIdList(String sIDs) {
		if (sIDs == null)	return null;
		StringBuilder sbIDs = new StringBuilder();
		for (String sID : sIDs.split(",")) {
			try {
				int lID = Integer.parseInt(sID.trim());
				if (sbIDs.length() > 0)	sbIDs.append(',');
				sbIDs.append(lID);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return sbIDs.length() > 0 ? sbIDs.toString() : null;
	}
	
	/**
	 * Counts all shares, or only one user's when lUserID is positive.
	 */
	public int getTotal(String sDomainName, int lUserID) {
		String sSql = "select count(ShareID) from " + TABLE_NAME;
		if (lUserID > 0)
			sSql += " where UserID=" + lUserID;
		return getTotal(sDomainName, sSql);
	}
	
	public List getList(String sDomainName, int lUserID, int nPageNum, int nRowsPerPage) {
		String sSql = "select * from " + TABLE_NAME;
		if (lUserID > 0)	sSql += " where UserId=" + lUserID;
		
		// Start row is page times page size, for example page 1 with 10 rows starts at 10; a page
		// size of zero or less starts at 0.
		int lStartRow = 0;
		if (nRowsPerPage > 0) {
			lStartRow = nPageNum * nRowsPerPage;
		}
		
		return getList(sDomainName, sSql, "CreateDate", "DESC", lStartRow, nRowsPerPage, false, CommunityFileShareInfo.class);
	}
}
