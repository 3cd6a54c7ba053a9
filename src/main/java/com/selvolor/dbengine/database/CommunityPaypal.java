/*
 * Records payment notifications and reads, updates, counts and lists them. notify looks for a row
 * with the same transaction or subscription id and type, then updates it or inserts a new one. It
 * flags which case occurred through m_bFirstTime on the returned object. addItem reads the new
 * PaymentID back as the table maximum and stores it in info.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPaypalInfo;

import java.util.List;

public class CommunityPaypal extends DBCenter {
	public static final String TABLE_NAME = "CommunityPayPal";
	public static final String GETID = "select max(PaymentID) from CommunityPayPal";

	
	public CommunityPaypalInfo notify(String sDomainName, CommunityPaypalInfo info) {
		String sSql;
		// A transaction id takes precedence; otherwise the subscription id identifies the row,
		// each paired with txn_type.
		if(info.txn_id != null) {
			sSql = 
			"select PaymentID from CommunityPayPal where txn_id='"+escapeLiteral(info.txn_id)
				+"' and txn_type='"+escapeLiteral(info.txn_type)+"'";
		} else {
			sSql = "select PaymentID from CommunityPayPal where subscr_id='"+escapeLiteral(info.subscr_id)
				+"' and txn_type='" + escapeLiteral(info.txn_type)+"'";
		}
		CommunityPaypalInfo ppInfo = (CommunityPaypalInfo)getItem(sDomainName, sSql, new CommunityPaypalInfo());
		if(ppInfo != null) {
			info.PaymentID = ppInfo.PaymentID;
			// The stored row is overwritten with the incoming data, but the object returned is
			// ppInfo, loaded by a query that selects only PaymentID.
			updateItem(sDomainName, info, false);
			ppInfo.m_bFirstTime = false;
			System.out.println("It is update of notify =" + info.txn_id +" or " + info.subscr_id);
		} else {		
			int nRet = addItem(sDomainName, info, true);
			// A failed insert leaves ppInfo null. On success the caller gets info with its new
			// PaymentID and m_bFirstTime true.
			if(nRet >= 0) {
				ppInfo = info;
				ppInfo.m_bFirstTime = true;
			}
			System.out.println("It is insert of notify =" + info.txn_id +" or " + info.subscr_id);
		}
		
		return ppInfo;
	}
	
	public int addItem(String sDomainName, CommunityPaypalInfo info, boolean bReturn) {
		int nPaymentId = -1;
		if(startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {

			if(setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if(bReturn) {
					nPaymentId = getTotal(sDomainName, GETID);
					info.PaymentID = nPaymentId;
				} else {
					nPaymentId = 0;
				}
			}
			endTransaction();
		}
						
		return nPaymentId;
	}
	
	public CommunityPaypalInfo updateItem(String sDomainName, CommunityPaypalInfo info, boolean bReturn) {
		String sCondition = "PaymentID=" + info.PaymentID;
		
		if(!setItem(sDomainName, info, TABLE_NAME, sCondition, false)) return null;
		if(bReturn) {
			return getItem(sDomainName, info.PaymentID, null);
		} else {
			return info;
		}
	}
		
	
	public CommunityPaypalInfo getItem(String sDomainName, int nID, String sInvoice) {
		String sSql;
		// A positive nID selects by PaymentID; zero or less falls back to the invoice text.
		if(nID > 0) {
			sSql = "select * from " + TABLE_NAME + " where PaymentID=" + nID;
		} else {
			sSql = "select * from CommunityPayPal where invoice='"+escapeLiteral(sInvoice)+"'";
		}		
		CommunityPaypalInfo info = (CommunityPaypalInfo)getItem(sDomainName, sSql, 
																new CommunityPaypalInfo());
		
		return 	info;		
	}
	
	public boolean updateItemStatus(String sDomainName, CommunityPaypalInfo info) {
		String sUpdateSql = "update CommunityPayPal set payment_status='"+escapeLiteral(info.payment_status)
							+"' where invoice='"+escapeLiteral(info.invoice)+"'";
		// Every row carrying the invoice gets the status, and the result is true when updateItem
		// reports more than zero.
		return updateItem(sDomainName, sUpdateSql) > 0;
	}
	
	public int deleteItem(String sDomainName, int nId, int nUserId) {
		int nRet = 0;
		// nId of zero or more deletes one payment; a negative nId deletes every payment whose
		// SellerID is nUserId.
		if(nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where PaymentID=" + nId);			
		} else {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME 
				+ " where SellerID=" + nUserId);			
		}
		return nRet;
	}
	
	public int getTotal(String sDomainName, int  nUserId, String sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME;
		String sCondition = "";
		if(nUserId > 0) {
			sCondition += " SellerID=" + nUserId;
		} 
		if(sSinceDate != null) {
			// Filters are joined with and only when both exist; e.g. seller 5 plus a date gives
			// where SellerID=5 and CreateDate>='...'.
			if(sCondition.length() > 0) {
				sCondition += " and";
			} 
			sCondition += " CreateDate>='" + escapeLiteral(sSinceDate) + "'";
		}
		if(sCondition.length() > 0) {
			sSql += " where" + sCondition;
		}
	    return getTotal(sDomainName, sSql);
	}
	
	public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, 
		    		    String sSinceDate) {
		String sSql = "select * from " + TABLE_NAME;
		// The condition starts non-empty, so the where clause is always added and only rows with a
		// txn_id are listed, with the user as either seller or buyer.
		String sCondition = " txn_id is not null";
		if(nUserId > 0) {
			sCondition += " and (SellerID=" + nUserId + " or BuyerID=" +nUserId + ")";
		} 
		if(sSinceDate != null) {
			if(sCondition.length() > 0) {
				sCondition += " and";
			} 
			sCondition += " CreateDate>='" + escapeLiteral(sSinceDate) + "'";
		}
		if(sCondition.length() > 0) {
			sSql += " where" + sCondition;
		}
		
		int nStartRow = 0;
		if(nMaxPerPage > 0) {
			// startRow starts from 0
			nStartRow = nPage * nMaxPerPage;
		}		

		String sSortField = "CreateDate";
		String sSequence = "DESC";
					
		List ltInfo = getList(sDomainName, sSql, sSortField, sSequence, nStartRow, nMaxPerPage, 
									 false, CommunityPaypalInfo.class);
		
		return ltInfo;		
	}
	
	private static String escapeLiteral(String sValue) {
		if(sValue == null) return null;
		return sValue.replace("\\", "\\\\").replace("'", "''");
	}

	public int addPayment(String sDomainName, CommunityPaypalInfo info) {
		// Collapses addItem's result to -1 on failure and 0 on success; the new PaymentID is still
		// stored in info.
		if(addItem(sDomainName, info, true) < 0) return -1;

		return 0;
	}

}
