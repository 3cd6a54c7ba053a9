/*
 * Holds one invite's e-mail, UserID, type and ClubID, with InviteID starting at -1; getInstance
 * casts the inherited factory's result.
 */
package com.selvolor.dbengine.model;

public class CommunityUserInviteInfo extends BasicInfo {
	
	public int InviteID = -1;
	public String EMail;
	public int UserID;
	public short Type;
	public int ClubID;
	public String CreateDate;
	
	public static CommunityUserInviteInfo getInstance(boolean bInitial) {
		return (CommunityUserInviteInfo)getInstance(CommunityUserInviteInfo.class, bInitial);
	}
	
}
