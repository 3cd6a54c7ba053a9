/*
 * Holds one link from OwnerID to UserID with a FriendType, with RelationID starting at -1;
 * getInstance casts the inherited factory's result.
 */
package com.selvolor.dbengine.model;

public class CommunityUserRelationInfo extends BasicInfo {
	
	public int RelationID = -1;
	public int OwnerID;
	public int UserID;
	public short FriendType;
	public String CreateDate;
	
	public static CommunityUserRelationInfo getInstance(boolean bInitial) {
		return (CommunityUserRelationInfo)getInstance(CommunityUserRelationInfo.class, bInitial);
	}
	
}
