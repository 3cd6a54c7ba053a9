/*
 * Holds one track's fields: owner and post-to IDs, machine, domain and user names, title, style,
 * access and tag values; getInstance casts the inherited factory's result for this class.
 */
package com.selvolor.dbengine.model;

public class CommunityTrackInfo extends BasicInfo {
	public int TrackID;
	public int UserID;
	public int PostToID;
	public String MachineID;
	public String UserDomainName;
	public String UserName;
	public String Title;
	public String Style;
	public short AccessMode;
	public String Tag;
	public short LastAction;
	public int FeedbackFlag;
	public String CreateDate;
	public String m_Tag;
	
	public static CommunityTrackInfo getInstance(boolean bInitial) {
		return (CommunityTrackInfo)getInstance(CommunityTrackInfo.class, bInitial);
	}
}
