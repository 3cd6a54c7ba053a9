package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunitySessionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommunitySession extends DBCenter
{
   public static final String TABLE_NAME = "CommunitySession";
   
   private static Map m_hmAllDomain;
   
   static{
   	m_hmAllDomain = Collections.synchronizedMap(new HashMap());
   }

   /*
    * Add an item into table. if the item really added into table, return true, otherwize return false;
    */
public boolean addItem(String sDomainName, String sSid, int nUserId, String sClientIp, long nSignInTime)
{
	String sInsertSql = "insert into " + TABLE_NAME + " (Sid,UserID,ClientIP,SignInTime,LastAccessTime) values (";
    // SignInTime is also written as the initial LastAccessTime, so a new session starts out last
    // accessed at sign-in.
    sInsertSql += "'" + escapeSql(sSid) + "'," + nUserId + ",'" + escapeSql(sClientIp) + "'," + nSignInTime + "," + nSignInTime + ")";
	return (doAction(sDomainName, sInsertSql) > 0);
}

   /*
    * Update the last access time of a session
    * Input:
    *         sSid -- the session ID;
    *         nAccessTime -- the new last access time.
    * Return:
    *         true -- upate succssfully;
    *        false -- update failed.
    */
public boolean updateAccessTime(String sDomainName, String sSid, long nAccessTime)
{
	String sUpdateSql = "update " + TABLE_NAME + " set LastAccessTime=" + nAccessTime + " where Sid='" + escapeSql(sSid) + "'";
	// Returns false when no row has this Sid, as well as when the statement fails.
	return (doAction(sDomainName, sUpdateSql) > 0);
}
/*
 * Remove a session item.
 *
 * Return:
 *   true -- remove successfully;
 *  false -- remove failed.
 */
public boolean removeItem(String sDomainName, String sSid)
{
	String sDeleteSql = "delete from " + TABLE_NAME + " where Sid='" + escapeSql(sSid) + "'";
    return (doAction(sDomainName, sDeleteSql) > 0);
}
   /*
    * Query a item from table. If data not exist, return null;
    */
public CommunitySessionInfo getItem(String sDomainName, String sSid)
{
	// Sid is matched as a quoted string literal after escapeSql doubles its quotes.
	String sSql = "select * from " + TABLE_NAME + " where Sid='" + escapeSql(sSid) + "'";
	return (CommunitySessionInfo)getItem(sDomainName, sSql, new CommunitySessionInfo());
}

/**
 * Doubles every single quote and backslash so the value stays inside its quoted literal, e.g.
 * O'Neil becomes O''Neil and a\b becomes a\\b. A null input returns null.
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
   
}
