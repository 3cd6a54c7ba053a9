/*
 * Stores website rows and keeps each domain's full website list in a static synchronized map
 * shared by all instances. Successful adds and updates, and deletes with a positive id, clear the
 * whole map for every domain, so the next getWebsiteList call reloads from the database. The
 * feature and site-name lookups scan that cached list.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityWebsiteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityWebsite extends DBCenter {

	public static final String TABLE_NAME = "CommunityWebsite";
	/**
	 * addItem runs this inside its transaction right after the insert and uses the largest SiteID
	 * as the new row's id.
	 */
	public static final String GETID = "select max(SiteID) from " + TABLE_NAME;
	/**
	 * Keyed by domain name; each value is the List of CommunityWebsiteInfo that getList returned.
	 */
	private static Map m_hmList = Collections.synchronizedMap(new HashMap());
	
	public int addItem(
			String sDomainName,
			CommunityWebsiteInfo info,
			boolean bReturn) { // if returns id.
		// Stays -1 when the transaction does not start or the insert fails; becomes 0 when
		// inserted without asking for the id.
		int nSiteId = -1;
		if (startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {
			if (setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if (bReturn) {
					nSiteId = getTotal(sDomainName, GETID);
				} else {
					nSiteId = 0;
				}
				info.SiteID = nSiteId;
				m_hmList.clear();
			}
			endTransaction();
		}
		
		return nSiteId;
	}
	
	public CommunityWebsiteInfo updateItem(
			String sDomainName,
			CommunityWebsiteInfo info,
			boolean bReturn) {
		String sCondition = "SiteID=" + info.SiteID;
		// CreateDate is left out of the update (null fields are not set), so the creation time stays.
		info.CreateDate = null;
		if (setItem(sDomainName, info, TABLE_NAME, sCondition, false) == false) {
			return null;
		}

		m_hmList.clear();
		
		if (bReturn) {
			return getItem(sDomainName, info.SiteID);
		}
		return info;
	}
	
	public CommunityWebsiteInfo getItem(
			String sDomainName,
			int nID) {
		String sSql = "select * from " + TABLE_NAME + " where SiteID=" + nID;
		return (CommunityWebsiteInfo) getItem(sDomainName, sSql, new CommunityWebsiteInfo());
	}
	
	public int deleteItem(
			String sDomainName,
			int nId) {
		int nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where SiteID=" + nId);
		// Clearing depends only on the id being positive, not on how many rows were deleted.
		if (nId > 0) {
			m_hmList.clear();
		}
		return nRet;
	}
	
	public int getTotal(
			String sDomainName
	) {
		String sSql = "select count(*) from " + TABLE_NAME; 
		
		return getTotal(sDomainName, sSql);
	}
	
	public List getList(
			String sDomainName) {
		String sSql = "select * from " + TABLE_NAME;
		return getList(sDomainName, sSql, false, CommunityWebsiteInfo.class);
	}
	
	public static List getWebsiteList(String sDomainName) {
		List ltArray = (List) m_hmList.get(sDomainName);
		// Two threads that both miss here each load the list, and the later put replaces the
		// earlier one.
		if (ltArray == null) {
			CommunityWebsite db = new CommunityWebsite();
			ltArray = db.getList(sDomainName);
			m_hmList.put(sDomainName, ltArray);
		}
		
		return ltArray;
	}
	
	public static List getWebsiteListByFeature(String sDomainName, String sFeature) {
		List ltArray = getWebsiteList(sDomainName);
		List ltFeature = null;
		for (int i = 0; ltArray != null && i < ltArray.size(); i++) {
			CommunityWebsiteInfo info = (CommunityWebsiteInfo) ltArray.get(i);
			if (info.Feature.equalsIgnoreCase(sFeature)) {
				// The list is created only on the first match, so no match returns null rather
				// than an empty list.
				if (ltFeature == null) {
					ltFeature = new ArrayList();
				}
				ltFeature.add(info);
			}
		}
		return ltFeature;
	}
	
	public static CommunityWebsiteInfo getWebsiteInfoBySitename(String sDomainName, String sSitename) {
		List ltArray = getWebsiteList(sDomainName);
		CommunityWebsiteInfo info;
		for (int i = 0; ltArray != null && i < ltArray.size(); i++) {
			info = (CommunityWebsiteInfo) ltArray.get(i);
			// Returns the first case-insensitive match in list order.
			if (info.SiteName.equalsIgnoreCase(sSitename)) {
				return info;
			}
		}
		
		return null;
	}
	
	public static void main(String args[]) {
		new CommunityWebsite();
	}
}
