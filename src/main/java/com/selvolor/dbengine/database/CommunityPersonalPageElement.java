/*
 * Stores per-user page elements with insert, update, lookup by PageElementID, listing by user and
 * position, and deletion. addItem reports the new id as the table's current maximum when bReturn
 * is set.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPersonalPageElementInfo;

import java.util.List;

public class CommunityPersonalPageElement extends DBCenter {
	public static final String TABLE_NAME = "CommunityPersonalPageElement";
	public static final String GETID = "select max(PageElementID) from CommunityPersonalPageElement";

	
	public int addItem(String sDomainName, CommunityPersonalPageElementInfo info, boolean bReturn) {
		int nPageId = -1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {

			if(setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if(bReturn) {
					// The id is only returned here and not copied into info.PageElementID.
					nPageId = getTotal(sDomainName, GETID);
				} else {
					nPageId = 0;
				}
			}
			endTransaction();
		}
						
		return nPageId;
	}
	
	public CommunityPersonalPageElementInfo updateItem(String sDomainName, CommunityPersonalPageElementInfo info, boolean bReturn) {
		String sCondition = "PageElementID=" + info.PageElementID;
			
		// A failed setItem returns null; with bReturn the stored row is re-read.
		if(!setItem(sDomainName, info, TABLE_NAME, sCondition, false)) return null;
		if(bReturn) {
			return getItem(sDomainName, info.PageElementID);
		} else {
			return info;
		}
	}
		
	
	public CommunityPersonalPageElementInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where PageElementID=" + nID;
		
		return (CommunityPersonalPageElementInfo)getItem(sDomainName, sSql, new CommunityPersonalPageElementInfo());
	}
	
	public List getList(String sDomainName, int nUserId, int nPosition) {
		String sSql = "select * from " + TABLE_NAME + " where UserID=" + nUserId;
		// A negative nPosition lists all of the user's elements.
		if(nPosition >= 0) {	
			sSql += " and Position=" + nPosition;
		}
		
			
		return getList(sDomainName, sSql, false, CommunityPersonalPageElementInfo.class);
	}

	public int deleteItem(String sDomainName, int nId, int nUserId) {
		int nRet = 0;
		// nId of zero or more removes one element; a negative nId removes all elements of nUserId.
		if(nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PageElementID=" + nId);			
		} else {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME 
				+ " where UserID=" + nUserId);			
		}
		return nRet;
	}
}
