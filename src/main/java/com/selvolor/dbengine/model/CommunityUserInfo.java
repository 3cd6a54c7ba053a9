/*
 * Holds a user's profile and account fields, followed by m_ fields that carry sign-in and online
 * details such as a session ID, times, friend IDs and IP values. getDisplayName builds a readable
 * name from NickName, FirstName and LastName. getInstance hands this class to the inherited
 * factory and casts the result back.
 */
package com.selvolor.dbengine.model;

public class CommunityUserInfo extends BasicInfo {

	/**
	 * Starts at -1 rather than 0, as do the ID fields of the tag, usage, invite and relation
	 * classes.
	 */
	public int UserID = -1;
	public String EMail;
	public String Password;
	public String FirstName;
	public String LastName;
	public String NickName;
	public String UserCode;
	public short Active;
	public short AccessMode;
	public short PostToFlags;
	public short Gender;
	public int SecurityQuestion;
	public String Answer;
	public String BirthDay;
	public String Address;
	public String City;
	public String State;
	public String Zip;
	public String Country;
	public String WorkPhone;
	public String HomePhone;
	public String CellPhone;
	public String Fax;
	public String Occupation;
	public String Content;
	public short Type;
	public String Url;
	public int RefID;
	public String GoogleClient;
	public String GoogleChannel;
	public String UrlBackGround;
	public short ShowFeed;
	public short UserType;
	public String ExpiredDate;
	public String FBUid;
	public String Tag;
	
	public short ViewByFriends;
	public String CreateDate;
	public String ModifyDate;
	
	public String m_sSid;
	public long m_nSignInTime;
	public long m_nLastAccessTime;
	public String m_sFriendIDs;
	public short m_FriendType;
	
	public boolean m_bOnline;
	public String m_sClientIp;
	public String m_sLocalIp;
	public String m_sLocalPort;
	
	
	
	/**
	 * Prefers a non-empty NickName, then "FirstName LastName" when LastName is non-empty (LastName
	 * alone when FirstName is null), else FirstName alone, which may be null or empty.
	 */
	public String getDisplayName(){
		if (NickName != null && NickName.length() > 0) {
			return NickName;
		}
		if (LastName != null && LastName.length() > 0) {
			// Example: FirstName "Ann" and LastName "Lee" give "Ann Lee"; an empty but non-null
			// FirstName still adds the space, giving " Lee".
			return (FirstName != null ? FirstName + " " : "") + LastName;
		}
		
		return FirstName;
	}
	
	public static CommunityUserInfo getInstance(boolean bInitial) {
		return (CommunityUserInfo)getInstance(CommunityUserInfo.class, bInitial);
	}
	
}
