package com.selvolor.dbengine.database;

import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.util.List;

/**
 * Data access for the CommunitySubdomain table, keyed by SubID and also searched by Name, EMail
 * and HomeUrl.
 */
public class CommunitySubdomain extends DBCenter {
	/**
	 * Table Name
	 */
	public static final String TABLE_NAME = "CommunitySubdomain";

	/**
	 * Get max ID
	 */
	public static final String GETID = "select max(SubID) from " + TABLE_NAME;

	/**
	 * Default constructor
	 */
	public CommunitySubdomain() {
	}

	/**
	 * Doubles backslashes and single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String sValue) {
		return sValue == null ? null : sValue.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Set information to the database table item.
	 * @param info - CommunitySubdomainInfo object to be set into db fields.
	 * @param bAdd - true: add new record; false: update record.
	 * @return A new item object of the table.
	 */
	public CommunitySubdomainInfo setItem(String sDomainName, CommunitySubdomainInfo info, boolean bAdd) {
		CommunitySubdomainInfo newInfo = null;
		if (startTransaction(sDomainName, bAdd? TABLE_NAME: null)) {
			if (bAdd) {
				// On add, a Name and EMail condition is passed to setItem.
				String sCondition = "Name='" + escapeSql(info.Name) + "' and EMail='" + escapeSql(info.EMail) + "'";
				if (setItem(sDomainName, info, TABLE_NAME, sCondition, bAdd)) {
					newInfo = info;
					// The new SubID is read as max(SubID) inside the same transaction, which was
					// started with the table name.
					newInfo.SubID = getTotal(sDomainName, GETID);
				}
			} else if (setItem(sDomainName, info, TABLE_NAME, "SubId=" + info.SubID, bAdd))
				newInfo = getItem(sDomainName, info.SubID, null);
			endTransaction();
		}
		return newInfo;
	}

	/**
	 * Retrieves the CommunitySubdomainInfo from the database table.
	 * @param nID - table ID value.
	 * @return CommunitySubdomainInfo object.
	 */
	public CommunitySubdomainInfo getItem(String sDomainName, int nID, String sName) {
		String sSql;
		// An nID of -1 means look up by name instead. Any other value, including 0, queries by
		// SubID.
		if (nID != -1)
			sSql = "select * from " + TABLE_NAME + " where SubID=" + nID;
		else
			sSql = "select * from " + TABLE_NAME + " where Name='" + escapeSql(sName) + "'";
		return (CommunitySubdomainInfo)getItem(sDomainName, sSql, new CommunitySubdomainInfo());
	}

	/**
	 * Check if subdomain name had been used or not
	 * @param sDomainName - the website domain name
	 * @param sSubName - Subdomain name
	 * @return true or false
	 */
	public boolean isItAvailable(String sDomainName, String sSubName) {
		// The name is available when no row with that Name exists.
		return getItem(sDomainName, -1, sSubName) == null;
	}
	
	/**
	 * Retrieves the CommunitySubdomainInfo from the database table.
	 * @param sEMail - owner's email
	 * @return CommunitySubdomainInfo object.
	 */
	public CommunitySubdomainInfo getItemByEmail(String sDomainName, String sEMail) {
		String sSql = "select * from " + TABLE_NAME + " where EMail='" + escapeSql(sEMail) + "'";
		return (CommunitySubdomainInfo)getItem(sDomainName, sSql, new CommunitySubdomainInfo());
	}
	
	/**
	 * Retrieves the CommunitySubdomainInfo from the database table.
	 * @param sCName - CName
	 * @return CommunitySubdomainInfo object.
	 */
	public CommunitySubdomainInfo getItemByCName(String sDomainName, String sCName) {
		String sSql = "select * from " + TABLE_NAME + " where HomeUrl='" + escapeSql(sCName) + "'";
		return (CommunitySubdomainInfo)getItem(sDomainName, sSql, new CommunitySubdomainInfo());
	}
	
	/**
	 * Delete an item.
	 * @param nId - table ID value to be deleted.
	 * @return number of effected.
	 */
	public int deleteItem(String sDomainName, int nId) {
		String sDeleteSql = "delete from " + TABLE_NAME + " where SubID=" + nId;
		return deleteItem(sDomainName, sDeleteSql);
	}

	/**
	 * Get total items in table.
	 */
	public int getTotal(String sDomainName, int nUserId) {
		String sSql = "select count(SubID) from " + TABLE_NAME;
		// A UserID of zero or less counts all rows.
		if (nUserId > 0)
			sSql += " where UserID=" + nUserId;
		return getTotal(sDomainName, sSql);
	}
	
	/**
	 * Get possible subdomain list by nUserID, nPage and nMaxPerPage
	 * @param nUserId - 0 or UserID
	 * @param nPage - page index
	 * @param nMaxPerPage - Max number of items per page
	 * @return List
	 */
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME;
		if (nUserId > 0)
			sSql += " where UserID=" + nUserId;
		int nStartRow = 0;
		// The page index is zero-based: page 3 at 10 per page starts at row 30.
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunitySubdomainInfo.class);
	}

	/**
	 * Get the user's home page URL by Email
	 */
	public String getHomeUrl(String sEmail) {
		CommunityUser db = new CommunityUser();
		// This uses Service's domain name rather than one from the caller. It returns null when no
		// user is found; otherwise the URL is the user's UserCode page under the home host of
		// Service.getDomain().
		CommunityUserInfo info = db.getItem(Service.getDomainName(), -1, sEmail, null);
		if (info != null)
			return "http://home." + Service.getDomain() + "/" + info.UserCode + "/index.html";
		return null;
	}

}
