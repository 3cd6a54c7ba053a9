/*
 * Holds usage fields such as client IP, session ID, usage type and login and logout dates, with
 * UsageID starting at -1; getInstance casts the inherited factory's result.
 */
package com.selvolor.dbengine.model;

public class CommunityUsageInfo extends BasicInfo {
	
	public int UsageID = -1;
	public int UserID;
	public String ClientIP;
	public String SessionID;
	public short UsageType;
	public short LogoutWay;
	public String LoginDate;
	public String LogoutDate;
	
	public static CommunityUsageInfo getInstance(boolean bInitial) {
		return (CommunityUsageInfo)getInstance(CommunityUsageInfo.class, bInitial);
	}
}
