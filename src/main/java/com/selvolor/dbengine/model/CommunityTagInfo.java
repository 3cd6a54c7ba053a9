/*
 * Holds a tag's fields plus extra m_ values, with TagID starting at -1; getInstance hands its own
 * class to the inherited factory and casts the result back.
 */
package com.selvolor.dbengine.model;

public class CommunityTagInfo extends BasicInfo {
	
	public int TagID = -1;
	public String Name;
	public int UserID;
	public int ReferenceID;
	public short TableType;
	public String CreateDate;
	
	public String m_TotalCount;
	public String m_Title;
	public Object m_Object;
	
	public static CommunityTagInfo getInstance(boolean bInitial) {
		return (CommunityTagInfo)getInstance(CommunityTagInfo.class, bInitial);
	}
	
}
