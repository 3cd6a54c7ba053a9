/*
 * Caches view counters for records of four other tables, keyed by domain, table type and record
 * ID, and writes changed counters back in batches. The first access loads a counter's current
 * value from the owning table's getViewCount, chosen by table type, and addCount then increments
 * it in memory and marks it unwritten. writeActions, called repeatedly with a domain name, writes
 * that domain's unwritten counters through the matching updateViewCount once enough time has
 * passed.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityActionCountInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommunityActionCount extends DBCenter {
	public final static String TABLE_NAME = "CommunityActionCount";
	
	public final static String GETID = "select max(CountID) from " + TABLE_NAME;
	/**
	 * Cache keyed by domain, table type and key ID, e.g. type 3 and ID 42 give "www.a.example_3_42";
	 * nType is not part of the key.
	 */
	private static Map m_hmAllDomain = Collections.synchronizedMap(new HashMap());

	public int addCount(String sDomainName, short nTableType, short nType, int nKeyId) {
		CommunityActionCountInfo info = getCountInfo(sDomainName, nTableType, nType, nKeyId);
		info.CountNumber ++;
		// Clearing m_bInTable marks the counter as changed, so the next flush for its domain
		// writes it.
		info.m_bInTable = false;
		
		return info.CountNumber;
	}
	
	public int getCount(String sDomainName, short nTableType, short nType, int nKeyId) {
		CommunityActionCountInfo info = getCountInfo(sDomainName, nTableType, nType, nKeyId);
		return info.CountNumber;
	}
	
	private CommunityActionCountInfo getCountInfo(String sDomainName, short nTableType, short nType, int nKeyId) {
		CommunityActionCountInfo info = (CommunityActionCountInfo)m_hmAllDomain.get(sDomainName + '_' + nTableType + '_' + nKeyId);
		if (info == null) {
			// A new counter starts marked as already in the table, so it is not written until
			// addCount changes it; a table type other than 1 to 4 keeps CountNumber 0 but is still
			// cached.
			info = CommunityActionCountInfo.getInstance(true);
			info.CountNumber = 0;
			info.TableType = nTableType;
			info.Type = nType;
			info.KeyID = nKeyId;
			info.m_bInTable = true;
			
			//Load the current value from table
			if (info.TableType == 1) {
				//CommunityFavorite
				CommunityFavorite db = new CommunityFavorite();
				info.CountNumber = db.getViewCount(sDomainName, nKeyId);
			}
			else if (info.TableType == 2) {
				//CommunityShop
				CommunityShop db = new CommunityShop();
				info.CountNumber = db.getViewCount(sDomainName, nKeyId);				
			}
			else if (info.TableType == 3) {
				//CommunityBlog
				CommunityBlog db = new CommunityBlog();
				info.CountNumber = db.getViewCount(sDomainName, nKeyId);				
			}
			else if (info.TableType == 4) {
				//CommunityQA
				CommunityQA db = new CommunityQA();
				info.CountNumber = db.getViewCount(sDomainName, nKeyId);				
			}
			else
				System.out.println("Table type is not support.");
				
			m_hmAllDomain.put(sDomainName + '_' + nTableType + '_' + nKeyId, info);
		}
		
		return info;
	}

	/**
	 * Returns false for any table type other than 1 to 4, so such a counter stays marked
	 * unwritten.
	 */
	private boolean writeToTable(String sDomainName, CommunityActionCountInfo info) {
		boolean bRet = false;
		
		if (info.TableType == 1) {
			//CommunityFavorite
			CommunityFavorite db = new CommunityFavorite();
			bRet = db.updateViewCount(sDomainName, info.KeyID, info.CountNumber);
		}
		else if (info.TableType == 2) {
			//CommunityShop
			CommunityShop db = new CommunityShop();
			bRet = db.updateViewCount(sDomainName, info.KeyID, info.CountNumber);				
		}
		else if (info.TableType == 3) {
			//CommunityBlog
			CommunityBlog db = new CommunityBlog();
			bRet = db.updateViewCount(sDomainName, info.KeyID, info.CountNumber);				
		}
		else if (info.TableType == 4) {
			//CommunityQA
			CommunityQA db = new CommunityQA();
			bRet = db.updateViewCount(sDomainName, info.KeyID, info.CountNumber);				
		}
				
		return bRet;
	}

	/**
	 * Only drops the cached counter, without writing it first; always returns true.
	 */
	public boolean deleteCount(String sDomainName, short nTableType, int nKeyId) {
		m_hmAllDomain.remove(sDomainName + '_' + nTableType + '_' + nKeyId);
		
		return true;
	}
	
	public static int INTERVALSECONDS_CHECK = 5*60;  //Write last data every 5 miniute
	private static int m_nCheckTimes = 0;
	/**
	 * The call counter is shared across all domains; with nInterval 1000 a write happens on the
	 * 300th call, and only the domain passed to that call is flushed.
	 */
	public static int writeActions(String sDomainName, long nInterval) {
		m_nCheckTimes ++;
		if ( (m_nCheckTimes* nInterval/1000) < INTERVALSECONDS_CHECK )
			return 0;  //Don't need update
		
		m_nCheckTimes = 0;
		
		Object[] arKeys = m_hmAllDomain.keySet().toArray();
		if (arKeys == null )
			return 0;
		
		int nCount = 0;
		CommunityActionCount db = new CommunityActionCount();
		for (int i=0; i<arKeys.length; i++) {
			CommunityActionCountInfo info = (CommunityActionCountInfo)m_hmAllDomain.get(arKeys[i]);
			// Only this domain's entries changed since the last flush are written; the flag is reset
			// only on success, so failed writes are retried next round.
			if (info != null && !info.m_bInTable && ((String)arKeys[i]).startsWith(sDomainName + '_')) {
				//Write to model table
				if (db.writeToTable(sDomainName, info)) {
					info.m_bInTable = true; //Updated to database
					nCount++;
				}
			}
		}

		return nCount;
	}		
}
