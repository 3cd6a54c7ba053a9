/*
 * Tracks bandwidth quota grants per user in the CommunityQuota table, each row holding a Quantity
 * in bytes. Reading a user's quantity first makes sure a free grant exists: checkFreeItem inserts
 * one unpaid row (PaymentID 0), sized from the free-bandwidth setting, if the user has none of
 * that type. getTotalQuantity sums the stored grants and adds a further free-bandwidth amount for
 * each month since the user registered. Inserts and updates run inside a transaction opened by
 * setItem.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.model.CommunityQuotaInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.TimeSpan;
import com.selvolor.dbengine.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommunityQuota extends DBCenter {

	public static final String TABLE_NAME = "CommunityQuota";
	public static final String GETID = "select max(QuotaID) from "
			+ TABLE_NAME;

	// Bytes in one GB
	public static final long GBYTES = 1024 * 1024 * 1024;

	/**
	 * Grants the free quota at most once per user and type, only when no row with PaymentID 0
	 * exists. A missing or unparsable free-bandwidth value counts as 1 GB, and 0 or less grants
	 * nothing. Returns true only when a row was added.
	 */
	public boolean checkFreeItem(String sDomainName, int nUserId, short nType) {
		boolean bRet = false;

		if (nUserId > 0) {
			String sSql = "select count(*) from " + TABLE_NAME + " where UserID=" + nUserId + " " +
					"and PaymentID=0 and Type=" + nType;


			// has free quota?
			if(getTotal(sDomainName,sSql) <= 0)//no free quota before
			{
				// Configuration for free item
				int nGB = Utilities.getInt(Manager.getInstance().getConfigFileValue("free-bandwidth", "1"),1);	//free quota in GB, defaults to 1GB

				if (nGB > 0) {
					bRet = addItem(sDomainName, nUserId, 0, nType, nGB);
				}
			}		
		}

		return bRet;
	}

	public boolean addItem(String sDomainName, int nUserId, int nPaymentId,
			short nType, int nGB) {
		CommunityQuotaInfo spInfo = CommunityQuotaInfo.getInstance(true);
		spInfo.UserID = nUserId;
		spInfo.PaymentID = nPaymentId;
		spInfo.Type = nType;
		// The cast to long comes before multiplying, because 2 GB is 2147483648 bytes, above the
		// int limit of 2147483647.
		spInfo.Quantity = (long) nGB * 1024 * 1024 * 1024;

		return setItem(sDomainName, spInfo, true) != null;
	}

	/**
	 * When adding, the passed object itself is returned after the insert; when updating, the row
	 * is reread by QuotaID. Null means the transaction did not start or the write failed.
	 */
	public CommunityQuotaInfo setItem(String sDomainName,
			CommunityQuotaInfo info, boolean bAdd) {
		CommunityQuotaInfo newInfo = null;
		// begin DB transaction
		if (startTransaction(sDomainName, bAdd ? TABLE_NAME : null)) {
			if (bAdd) {
				if (setItem(sDomainName, info, TABLE_NAME, null, bAdd))
					newInfo = info;
			} else {
				String sCondition = "QuotaID=" + info.QuotaID;
				if (setItem(sDomainName, info, TABLE_NAME, sCondition, bAdd))
					newInfo = getItem(sDomainName, info.QuotaID);
			}

			endTransaction();
		}

		return newInfo;
	}

	public CommunityQuotaInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where QuotaID=" + nID;

		return (CommunityQuotaInfo) getItem(sDomainName, sSql,
				new CommunityQuotaInfo());
	}

	/**
	 * Sums Quantity over all types. For a positive user, checkFreeItem for type 1 runs first, so
	 * the sum includes the free grant. A user ID of 0 or less sums the whole table.
	 */
	public long getQuantity(String sDomainName, int nUserId) {
		if (nUserId > 0) {
			// check & update free item
			checkFreeItem(sDomainName, nUserId, (short) 1);
		}

		String sSql = "select sum(Quantity) from " + TABLE_NAME;

		if (nUserId > 0)
			sSql += " where UserID=" + nUserId;

		return getTotalLong(sDomainName, sSql);
	}

	/**
	 * A positive nUserId replaces the QuotaID filter, deleting all of that user's rows whatever
	 * nId is.
	 */
	public int deleteItem(String sDomainName, int nId, int nUserId) {
		String sDeleteSql;

		sDeleteSql = "delete from " + TABLE_NAME + " where QuotaID=" + nId;

		if (nUserId > 0)
			sDeleteSql = "delete from " + TABLE_NAME + " where UserID="
					+ nUserId;

		return deleteItem(sDomainName, sDeleteSql);
	}

	public int getTotal(String sDomainName, int nUserId) {
		String sSql = "select count(QuotaID) from " + TABLE_NAME;

		if (nUserId > 0)
			sSql += " where UserID=" + nUserId;

		return getTotal(sDomainName, sSql);
	}

	public List getList(String sDomainName, int nUserId, int nPage,
			int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME;

		if (nUserId > 0)
			sSql += " where UserID=" + nUserId;

		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;

		return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow,
				nMaxPerPage, false, CommunityQuotaInfo.class);
	}

	public long getTotalQuantity(String sDomainName, int nUserId, short nType,
			String sSinceDate) {
		String sSql = "select sum(Quantity) from " + TABLE_NAME;
		String sCondition = "";

		if (nUserId > 0)
			sCondition = " UserID=" + nUserId;

		if (nType > -1) {
			if (sCondition.length() > 0)
				sCondition += " and";

			sCondition += " Type=" + nType;
		}

		if (sSinceDate != null) {
			if (sCondition.length() > 0)
				sCondition += " and";

			sCondition += " CreateDate>='"
					+ sSinceDate.replace("\\", "\\\\").replace("'", "''") + "'";
		}

		// Each condition part starts with a space, so "where" is appended with no trailing space.
		if (sCondition.length() > 0)
			sSql += " where" + sCondition;

		long nPayGB = getTotalLong(sDomainName, sSql);
			
		// For a positive user, the free-bandwidth GB are added once per month counted by
		// TimeSpan.getMonths() since registration, whatever nType and sSinceDate are. For example,
		// 3 months at 1 GB adds 3 × 1073741824 = 3221225472 bytes. Nothing is added when the user
		// row is not found.
		if (nUserId>0){
			//free-bandwidth from the config file
			int nGB = Utilities.getInt(Manager.getInstance().getConfigFileValue("free-bandwidth", "1"),1);	//defaults to 1GB
		
			//add the free quota earned per month since registration
			CommunityUser db = new CommunityUser();
			CommunityUserInfo info = db.getItem(sDomainName, nUserId, null, null);
			if(info != null){
				Date registerDate = Utilities.getDate(info.CreateDate);
				Date todayDate = Calendar.getInstance().getTime();
				TimeSpan ts = TimeSpan.subtract(todayDate, registerDate);
				nPayGB += ts.getMonths() * nGB * GBYTES;
			}					
		}
		return nPayGB;
	}

	/**
	 * Returns the newest row by CreateDate that matches the filters. When none matches, it returns
	 * an instance from CommunityQuotaInfo.getInstance(true) rather than null.
	 */
	public CommunityQuotaInfo getLastItem(String sDomainName, int nUserId,
			short nType) {
		String sSql = "select * from " + TABLE_NAME;
		String sCondition = "";

		if (nUserId > 0)
			sCondition += " UserID=" + nUserId;

		if (nType > -1) {
			if (sCondition.length() > 0)
				sCondition += " and";

			sCondition += " Type=" + nType;
		}

		if (sCondition.length() > 0)
			sSql += " where " + sCondition;

		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC", 0, 1,
				false, CommunityQuotaInfo.class);

		CommunityQuotaInfo info;

		if (ltInfo == null || ltInfo.size() == 0)
			info = CommunityQuotaInfo.getInstance(true);
		else
			info = (CommunityQuotaInfo) ltInfo.get(0);

		return info;
	}
}
