/*
 * Keeps per-domain hit counters for named actions in a static in-memory cache and persists them to
 * the CommunityAction table. loadAction fills a domain's map from the table, updateAction adds
 * hits in memory under the lowercased name, and getActionHits reads them back. writeActions is
 * called repeatedly and, once enough time has built up, inserts one row for every cached entry.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityActionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityAction extends DBCenter {
	public final static String TABLE_NAME = "CommunityAction";
	/**
	 * Keyed by domain name; each value is a synchronized map from action name to its
	 * CommunityActionInfo, created on first use by loadAction or updateAction.
	 */
	private static Map m_hmAllDomain = Collections.synchronizedMap(new HashMap());

	public boolean addItem(String sDomainName, CommunityActionInfo info) {
		boolean bRet = false;
		
		if (startTransaction(sDomainName, null)) {
			bRet = setItem(sDomainName, info, TABLE_NAME, null, true);
				
			endTransaction();
		}
		
		return bRet;
	}

	/**
	 * Each flush inserts new rows, so several rows can share a Name; grouping with MAX(Hits) keeps
	 * the highest, e.g. rows of 5 and 9 hits give 9.
	 */
	public List getList(String sDomainName) {
		StringBuffer sbSql = new StringBuffer("select Name,MAX(Hits) as Hits from ").append(TABLE_NAME);		
		sbSql.append(" group by Name");
		
		return super.getList(sDomainName, sbSql.toString(), false, CommunityActionInfo.class);		
	}	

	public static int loadAction(String sDomainName) {
		Map hmAction = (Map)m_hmAllDomain.get(sDomainName);
		if (hmAction == null) {
			hmAction = Collections.synchronizedMap(new HashMap());
			m_hmAllDomain.put(sDomainName, hmAction);
		}		
		
		CommunityAction db = new CommunityAction();
		List ltArray = db.getList(sDomainName);
		for (int i=0; ltArray != null && i<ltArray.size(); i++) {
			CommunityActionInfo info = (CommunityActionInfo)ltArray.get(i);
			hmAction.put(info.Name, info);
		}

		if (ltArray != null)
			return ltArray.size();
		else
			return 0;
	}

	public static void updateAction(String sDomainName, String sName, int nHits) {
		Map hmAction = (Map)m_hmAllDomain.get(sDomainName);
		if (hmAction == null) {
			hmAction = Collections.synchronizedMap(new HashMap());
			m_hmAllDomain.put(sDomainName, hmAction);
		}
		
		// A new entry starts at nHits and has no Name until writeActions copies the map key into
		// it.
		CommunityActionInfo info = (CommunityActionInfo)hmAction.get(sName.toLowerCase());
		if (info != null) {
			info.Hits += nHits;
		}
		else {
			info = new CommunityActionInfo();
			info.Hits = nHits;
			hmAction.put(sName.toLowerCase(), info);
		}
		System.out.println("A action is hit with Total = " + info.Hits);
	}

	public static long getActionHits(String sDomainName, String sName) {
		Map hmAction = (Map)m_hmAllDomain.get(sDomainName);
		if (hmAction != null) {		
			CommunityActionInfo info = (CommunityActionInfo)hmAction.get(sName.toLowerCase());
			if (info != null)
				return info.Hits;
		}

		return 0;
	}

	public static int INTERVALSECONDS_CHECK = 60;
	private static int m_nCheckTimes = 0;
	/**
	 * Treating nInterval as milliseconds between calls, it writes once m_nCheckTimes calls reach
	 * INTERVALSECONDS_CHECK seconds, e.g. nInterval 1000 writes on the 60th call and 500 on the
	 * 120th.
	 */
	public static int writeActions(long nInterval) {
		m_nCheckTimes ++;
		if ( (m_nCheckTimes* nInterval/1000) < INTERVALSECONDS_CHECK )
			return 0;  //Don't need update
		
		m_nCheckTimes = 0;
		
		Object[] arDomainName = m_hmAllDomain.keySet().toArray();
		if (arDomainName == null )
			return 0;
		
		int nCount = 0;
		CommunityAction db = new CommunityAction();
		// Every entry is written on each flush, changed or not, and nCount counts attempts whether
		// or not addItem succeeded.
		for (int i=0; i<arDomainName.length; i++) {
			Map hmAction = (Map)m_hmAllDomain.get(arDomainName[i]);

			Object[] arName = hmAction.keySet().toArray();
			for (int j=0; arName!=null && j<arName.length; j++) {
				CommunityActionInfo info = (CommunityActionInfo)hmAction.get(arName[j]);
				info.Name = (String)arName[j];
				info.CreateDate = null;
				
				boolean bRet = db.addItem((String)arDomainName[i], info);				
				System.out.println("----Write Action " + info.Name + " = " + info.Hits + "," + bRet);
				nCount++;
			}
		}

		return nCount;
	}		
}
