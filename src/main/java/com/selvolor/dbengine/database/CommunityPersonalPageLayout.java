/*
 * Stores personal page layouts with add, update, get and delete, plus a listing that joins layouts
 * to the element table. addItem returns the table's maximum LayoutID after an insert when bReturn
 * is set, 0 for a plain insert and -1 on failure. Two delete overloads remove by LayoutID or by
 * user, and the second can narrow the user delete to one PageType.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPersonalPageElementInfo;
import com.selvolor.dbengine.model.CommunityPersonalPageLayoutInfo;

import java.util.List;

public class CommunityPersonalPageLayout extends DBCenter {
	public static final String TABLE_NAME = "CommunityPersonalPageLayout";
	public static final String GETID = "select max(LayoutID) from CommunityPersonalPageLayout";

	
	public int addItem(String sDomainName, CommunityPersonalPageLayoutInfo info, boolean bReturn) {
		int nPageId = -1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {

			if(setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if(bReturn) {
					nPageId = getTotal(sDomainName, GETID);
				} else {
					nPageId = 0;
				}
			}
			endTransaction();
		}
						
		return nPageId;
	}
	
	public CommunityPersonalPageLayoutInfo updateItem(String sDomainName, CommunityPersonalPageLayoutInfo info, boolean bReturn) {
		String sCondition = "LayoutID=" + info.LayoutID;
			
		// A failed setItem returns null; with bReturn the row is re-read by LayoutID.
		if(!setItem(sDomainName, info, TABLE_NAME, sCondition, false)) return null;
		if(bReturn) {
			return getItem(sDomainName, info.LayoutID);
		} else {
			return info;
		}
	}
		
	
	public CommunityPersonalPageLayoutInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where LayoutID=" + nID;
		
		return (CommunityPersonalPageLayoutInfo)getItem(sDomainName, sSql, new CommunityPersonalPageLayoutInfo());
	}
	
	public List getList(String sDomainName, int nUserId, int nPageType) {
		// Joins the user's elements to layouts of the given PageType through PageElementID. The
		// results are element info objects, with the layout's PageLayout column carried back as
		// m_PageLayout.
		String sSql = "select a.*,b.PageLayout as m_PageLayout from CommunityPersonalPageElement as a, CommunityPersonalPageLayout as b ";
		sSql += "where a.UserID=" + nUserId + " and b.PageType=" + nPageType; 
		sSql += " and a.PageElementID=b.PageElementID";
			
		return getList(sDomainName, sSql, false, CommunityPersonalPageElementInfo.class);		
	}

	public int deleteItem(String sDomainName, int nId, int nUserId) {
		int nRet = 0;
		if(nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where LayoutID=" + nId);			
		} else {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME 
				+ " where UserID=" + nUserId);			
		}
		return nRet;
	}
	
	public int deleteItem(String sDomainName, int nId, int nUserId, int nPageType) {
		int nRet = 0;
		if(nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where LayoutID=" + nId);			
		} else {
			// A negative nPageType deletes every layout of the user. E.g. nId -1, user 5 and type
			// 2 remove only user 5's type 2 layouts.
			if(nPageType < 0) {
				nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME 
						+ " where UserID=" + nUserId);				
			} else {
				nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME 
						+ " where UserID=" + nUserId + " and PageType=" + nPageType);							
			}
		}
		return nRet;
	}	
}
