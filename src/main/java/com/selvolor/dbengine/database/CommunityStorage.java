package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.model.CommunityQuotaInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.util.List;
import java.util.Map;

/**
 * Data access for the CommunityStorage table. Every method passes the domain name through to
 * DBCenter and builds its SQL as plain strings.
 */
public class CommunityStorage extends DBCenter {
	/**
	 * Table Name
	 */
	public static final String TABLE_NAME = "CommunityStorage";

	/**
	 * Get max ID
	 */
	public static final String GETID = "select max(StoreID) from " + TABLE_NAME;

	/**
	 * Default constructor
	 */
	public CommunityStorage() {
	}

	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String sValue) {
		// Backslashes and single quotes are doubled, since callers wrap the value in single quotes. A null
		// stays null, and concatenating it puts the text null inside the quotes.
		return sValue == null ? null : sValue.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Set information to the database table item.
	 * @param info - CommunityStorageInfo object to be set into db fields.
	 * @param bAdd - true: add new record; false: update record.
	 * @return CommunityStorageInfo object of the record info.
	 */
	public CommunityStorageInfo setItem(String sDomainName, CommunityStorageInfo info, boolean bAdd) {
		CommunityStorageInfo newInfo = null;
		// The table name goes to startTransaction only when adding; updates pass null. If the
		// transaction cannot start, nothing is written and null is returned.
		if (startTransaction(sDomainName, bAdd? TABLE_NAME: null)) {
			if (bAdd) {
				// On add, the caller's object is returned as given, and its StoreID is not
				// refreshed from the table.
				if (setItem(sDomainName, info, TABLE_NAME, null, bAdd))
					newInfo = info;
			} else {
				// Updates match on StoreID, and the row is read back so the result shows the
				// stored values.
				if (setItem(sDomainName, info, TABLE_NAME, "StoreID=" + info.StoreID, bAdd))
					newInfo = getItem(sDomainName, info.StoreID);
			}
			// The transaction is ended whether setItem succeeded or not.
			endTransaction();
		}
		return newInfo;
	}
	
	/**
	 * Retrieves the CommunityStorageInfo from the database table.
	 * @param nID - table ID value.
	 * @return CommunityStorageInfo.
	 */
	public CommunityStorageInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where StoreID=" + nID;
		return (CommunityStorageInfo)getItem(sDomainName, sSql, new CommunityStorageInfo());
	}
	
	/**
	 * Retrieves the CommunityStorageInfo from the database table.
	 * @param sMD5 - file MD5 value.
	 * @return CommunityStorageInfo.
	 */
	public CommunityStorageInfo getItemByMd5(String sDomainName, String sMD5) {
		String sSql = "select * from " + TABLE_NAME + " where MD5='" + escapeSql(sMD5) + "' order by CreateDate desc";
		return (CommunityStorageInfo)getItem(sDomainName, sSql, new CommunityStorageInfo());
	}
	
	/**
	 * Delete an item.
	 * @param nId - table ID value to be deleted.
	 * @return number of effected.
	 */
	public int deleteItem(String sDomainName, int nId) {
		String sDeleteSql = "delete from " + TABLE_NAME + " where StoreID=" + nId;
		return deleteItem(sDomainName, sDeleteSql);
	}

	/**
	 * Get total storage items in table.
	 */
	public int getTotal(String sDomainName) {
		String sSql = "select count(StoreID) from " + TABLE_NAME;
		return getTotal(sDomainName, sSql);
	}
	
	/**
	 * Get storage item list by page and MaxPerPage
	 * @param nPage - page index
	 * @param nMaxPerPage - Max number of items per page
	 * @return List
	 */
	public List getList(String sDomainName, int nPage, int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME;
		int nStartRow = 0;
		// The page index is zero-based, so page 2 at 20 per page starts at row 40. If nMaxPerPage
		// is zero or less, reading starts at row 0.
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;
		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityStorageInfo.class);
	}
	
	/**
	 * Get CommunityStorageInfo object list by UserID and condition.
	 */
	public List getSummaryList(String sDomainName, int nUserId, String sSinceDate) {
		String sSql = "select * from " + TABLE_NAME;
		String sCondition = "";
		// A UserID of zero or less means no user filter.
		if (nUserId > 0)
			sCondition += " UserID=" + nUserId;
		if (sSinceDate != null) {
			// " and" is added only when a user clause is already there, giving " UserID=7 and
			// CreateDate>='...'".
			if (sCondition.length() > 0)
				sCondition += " and";
			sCondition += " CreateDate>='" + escapeSql(sSinceDate) + "'";
		}
		if (sCondition.length() > 0)
			sSql += " where " + sCondition;
		// Only the newest row is fetched (start 0, count 1).
		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", 0, 1, false, CommunityStorageInfo.class);
		CommunityStorageInfo stInfo;
		// With no matching row, a zeroed record for the user is used so the fields below can still
		// be filled.
		if (ltInfo == null || ltInfo.size() == 0) {
			stInfo = CommunityStorageInfo.getInstance(true);
			stInfo.UserID = nUserId;
			stInfo.PrivateFiles = 0;
			stInfo.PublicFiles = 0;
			stInfo.PrivateSpaceUsed = 0;
			stInfo.PublicSpaceUsed = 0;
			ltInfo.add(stInfo);
		} else
			stInfo = (CommunityStorageInfo)ltInfo.get(0);
		CommunityFileTransfer ft = new CommunityFileTransfer();
		// Bandwidth comes from the CommunityFileTransfer summary for the same user and date, not
		// from this table.
		CommunityFileTransferInfo ftInfo = ft.getSummary(sDomainName, nUserId, null, (short)0, sSinceDate);
		stInfo.m_BandwidthUsed = ftInfo.FileSize;
		CommunityQuota db = new CommunityQuota();
		stInfo.m_Quota = db.getTotalQuantity(sDomainName, nUserId, (short)-1, sSinceDate);
		
		CommunityQuotaInfo qtInfo = db.getLastItem(sDomainName, nUserId, (short)1);
		stInfo.m_ExpiredDate = qtInfo.ExpiredDate;
		// A null expiry date becomes an empty string.
		if (stInfo.m_ExpiredDate == null)
			stInfo.m_ExpiredDate = "";
		
		// The email is looked up only when a specific user was asked for.
		if (nUserId > 0) {
			CommunityUser dbUser = new CommunityUser();
			CommunityUserInfo userInfo = dbUser.getItem(sDomainName, nUserId, null, null);
			if (userInfo != null)
				stInfo.m_EMail = userInfo.EMail;
		}
		return ltInfo;
	}
	
	/**
	 * Get bandwidth used
	 */
	public long getTotalBytes(String sDomainName, int nUserId, String sSinceDate) {
		// sCondition stays null when neither filter applies, so the sum covers the whole table.
		String sSql = "select sum(BandwidthUsed) from " + TABLE_NAME, sCondition = null;
		if (nUserId > 0)
			sCondition = "UserID=" + nUserId;
		if (sSinceDate != null) {
			if (sCondition != null)
				sCondition += " and ";
			else
				sCondition = "";
			sCondition += "CreateDate>='" + escapeSql(sSinceDate) + "'";
		}
		if (sCondition != null)
			sSql += " where " + sCondition;
		return getTotalLong(sDomainName, sSql);
	}

	/**
	 * Get CommunityStorageInfo object list by UserID and condition.
	 */
	public List getSummaryList2(String sDomainName, int nUserId, int nPage, int nMaxPerPage, String sDateFrom, String sDateTo) {
		String sSql = "select UserID,max(PublicFiles) as PublicFiles,max(PrivateFiles) as PrivateFiles,sum(PublicSpaceUsed) as PublicSpaceUsed,";
		sSql += "sum(PrivateSpaceUsed) as PrivateSpaceUsed from " + TABLE_NAME;
		// UserID>0 is always present, so rows without a user are left out and a where clause is
		// always added.
		String sCondition = "UserID>0";
		if (nUserId > 0)
			sCondition += " and UserID=" + nUserId;
		if (sDateFrom != null) {
			if (sCondition.length() > 0)
				sCondition += " and ";
			// The dates are widened to whole days, from 00:00:00 on sDateFrom to 23:59:59 on
			// sDateTo, both inclusive. sDateTo is used only when sDateFrom is given.
			sCondition += "CreateDate between '" + escapeSql(sDateFrom) + " 00:00:00" + "' and '" + escapeSql(sDateTo) + " 23:59:59'";
		}
		if (sCondition.length() > 0)
			sSql += " where " + sCondition;
		// Each user gets one row. File counts take the maximum, and space used is summed.
		sSql += " group by UserID";
		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;
		List ltInfo = getList(sDomainName, sSql, "max(CreateDate)", "DESC", nStartRow, nMaxPerPage, false, CommunityStorageInfo.class);
		CommunityStorageInfo info;
		CommunityQuota db = new CommunityQuota();
		CommunityUser dbUser = new CommunityUser();
		CommunityFileTransfer ft = new CommunityFileTransfer();
		for (int i=0; i<ltInfo.size(); i++) {
			info = (CommunityStorageInfo)ltInfo.get(i);
			if (info.UserID > 0) {
				info.m_Quota = db.getQuantity(sDomainName, info.UserID);
				CommunityUserInfo userInfo = dbUser.getItem(sDomainName, info.UserID, null, null);
				if (userInfo != null)
					info.m_EMail = userInfo.EMail;
				// Bandwidth here is the user's total over all time, with no date filter.
				CommunityFileTransferInfo ftInfo = ft.getSummary(sDomainName, info.UserID, null, (short)0, null);
				info.m_BandwidthUsed = ftInfo.FileSize;
				info.m_Quota = db.getTotalQuantity(sDomainName, info.UserID, (short)-1, null);
			}
		}
		return ltInfo;
	}

	/**
	 * Initialize the file MD5 with UserID information
	 */
	public static void updateAllInfo(String sDomainName, Map mpData) {
		// Each map value is added as a new row after its UserID is resolved from m_MD5. Map keys
		// are ignored.
		CommunityStorage db = new CommunityStorage();
		Object arStorageInfo[] = mpData.values().toArray();
		for (int i=0; arStorageInfo!=null && i<arStorageInfo.length; i++) {
			CommunityStorageInfo info = (CommunityStorageInfo)arStorageInfo[i];
			info.UserID = CommunityUser.getUserIDByMD5(sDomainName, info.m_MD5);
			info.MD5 = info.m_MD5;
			db.setItem(sDomainName, info, true);
		}
	}
	
	/**
	 * for test only
	 */
	public static void main(String[] args) {
		CommunityStorage db = new CommunityStorage();
		// A page size of -1 is not above zero, so reading starts at row 0. There is no user or
		// date filter.
		List ltInfo = db.getSummaryList2("www.demo-site.example", 0, -1, -1, null, null);
		CommunityStorageInfo info;
		for (int i=0; i<ltInfo.size(); i++) {
			info = (CommunityStorageInfo)ltInfo.get(i);
			System.out.println(info.UserID + " = " + info.PrivateFiles + "," + info.PublicFiles + "," + info.PrivateSpaceUsed + "," + info.m_Quota);
		}
	}

}
