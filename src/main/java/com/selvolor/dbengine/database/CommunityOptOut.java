/*
 * Keeps opt-out rows keyed by an email address and an AutoID, using the query and transaction
 * helpers inherited from DBCenter. addItem counts matching rows first, so this path inserts a pair
 * at most once. getItem reads a row by the same pair, and deleteItem removes one by OutID. Text
 * values pass through escapeLiteral before they are spliced into SQL.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityOptOutInfo;

public class CommunityOptOut extends DBCenter {
	public static final String TABLE_NAME = "CommunityOptOut";
	public static final String GETID = "select max(OutID) from CommunityOptOut";
	
	public int addItem(String sDomainName, CommunityOptOutInfo info, boolean bReturn) {
		String sSelectSql = "select count(*) from " + TABLE_NAME + " where EMail='" + escapeLiteral(info.EMail) + "'" 
				 +" and AutoID=" + info.AutoID;

		int nTotal = getTotal(sDomainName, sSelectSql);
		// An existing row returns 0, the same value as a fresh insert with bReturn false, so only
		// bReturn true tells them apart with a positive OutID.
		if(nTotal > 0)  return 0;
		
		int nOutId = -1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {
			if(setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if(bReturn) {
					// The new OutID is read back as the table's current maximum and copied into
					// info; -1 remains when the transaction or insert did not succeed.
					nOutId = getTotal(sDomainName, GETID);
					info.OutID = nOutId;
				} else {
					nOutId = 0;
				}
			}
			endTransaction();
			
		}

		return nOutId;
	}
		
	public CommunityOptOutInfo getItem(String sDomainName, String sEMail, int nAutoId) {
		String sSql = "select * from " + TABLE_NAME + " where EMail='" + escapeLiteral(sEMail) + "'" 
				+ " and AutoID=" + nAutoId;		
		return (CommunityOptOutInfo)getItem(sDomainName, sSql, new CommunityOptOutInfo());
	}
	
	public int deleteItem(String sDomainName, int nOutId) {
		String sDeleteSql = "delete from " + TABLE_NAME + " where OutID="+nOutId;
		return  deleteItem(sDomainName, sDeleteSql);
	}

	private static String escapeLiteral(String sValue) {
		if(sValue == null) return null;
		// Doubles backslashes and single quotes, e.g. O'Neil becomes O''Neil; null passes through
		// unchanged.
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String arg[]) {
		CommunityOptOut db = new CommunityOptOut();

			CommunityOptOutInfo info = CommunityOptOutInfo.getInstance(true);
			info.EMail = "user@mail.example";
			info.AutoID = 3;
			// With bReturn false this prints 0 for an insert or an already existing pair, and -1
			// on failure.
			int nRet = db.addItem("www.site.example", info, false);
			System.out.println("nRet="+nRet);
 
	}
}
