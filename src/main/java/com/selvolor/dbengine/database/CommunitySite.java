/*
 * Reads and writes the site settings row of each domain and keeps one CommunitySiteInfo per domain
 * in a synchronized static map shared by all instances. setItem writes the row, reloads it and
 * replaces the cached entry. getSiteInfo serves from the cache and, on a miss, loads the first row
 * of the table.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunitySiteInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunitySite extends DBCenter
{
   public static final String TABLE_NAME = "CommunitySite";
   
   /**
    * Maps a domain name to its cached site info.
    */
   private static Map m_hmAllDomain;
   
   static{
   	m_hmAllDomain = Collections.synchronizedMap(new HashMap());
   }
   
   /*
    * Add or update an item in table and refresh the cached site info.
    */
public CommunitySiteInfo setItem(String sDomainName, CommunitySiteInfo info, boolean bAdd)
{
   String sCondition = null;
 
   // On add, the new SiteID is not yet known, so the row is found again by Name after writing.
   if(!bAdd) sCondition = "SiteID=" + info.SiteID;
   else sCondition = "Name='" + escapeSql(info.Name) + "'";
   
   if(!setItem(sDomainName, info, CommunitySite.TABLE_NAME, sCondition, bAdd)) return null;

   CommunitySiteInfo newInfo;
   
   if(bAdd)
   {
   	   newInfo = getItem(sDomainName, -1, info.Name);
   }
   else
   {
   	   newInfo = getItem(sDomainName, info.SiteID, null);
   }
   
   // The cache entry is replaced with the reloaded row, which is null if the reload found nothing.
   m_hmAllDomain.put(sDomainName, newInfo);
   
   return newInfo;
}


/*
 * Query a item from table. If data not exist, return null;
 */
public CommunitySiteInfo getItem(String sDomainName, int nID, String sName)
{
    String sSql = "";
    
    // A positive nID selects by SiteID; otherwise the row is looked up by name.
    if(nID > 0)
    {
    	sSql = "Select * from " + CommunitySite.TABLE_NAME + " where SiteID=" + nID;
    }
    else
    {
    	sSql = "Select * from " + CommunitySite.TABLE_NAME + " where Name='" + escapeSql(sName) + "'";
    }
    return (CommunitySiteInfo)getItem(sDomainName, sSql, new CommunitySiteInfo());
 }

	/**
	 * Doubles single quotes and backslashes; null stays null.
	 */
	private static String escapeSql(String s)
	{
		if(s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\'' || c == '\\') sb.append(c);
			sb.append(c);
		}
		return sb.toString();
	}

	public static CommunitySiteInfo getSiteInfo(String sDomainName)
	{
		CommunitySiteInfo info = (CommunitySiteInfo)m_hmAllDomain.get(sDomainName);
		if(info == null)
		{
			String sSql = "select * from " + TABLE_NAME;
			CommunitySite dc = new CommunitySite();
			List ltInfo = dc.getList(sDomainName, sSql, false, CommunitySiteInfo.class);
			// Caches only when a row is found, so a domain without rows is queried again on every
			// call.
			if(ltInfo != null && ltInfo.size() > 0)
			{
			   info = (CommunitySiteInfo)ltInfo.get(0);
			   m_hmAllDomain.put(sDomainName, info);
		    }
		}
		
		return info;
    }

   /**
    * Loads and prints the site info of a sample domain.
    */
   public static void main(String[] args)
   {
   	  
   	  System.out.println("Begin to testing...");
      
      String sDomainName = "www.sample-site.example";
      
      CommunitySiteInfo info = getSiteInfo(sDomainName);
      Utilities.dumpObject(info);
   }

}
