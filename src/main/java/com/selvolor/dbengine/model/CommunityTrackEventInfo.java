/*
 * Holds one tracked file event, with the file's path, description, company, size, MD5 and time
 * stamps, tied to a track by TrackID; getInstance casts the inherited factory's result.
 */
package com.selvolor.dbengine.model;

public class CommunityTrackEventInfo extends BasicInfo {
	public int EventID;
	public int TrackID;
	public String FilePath;
	public String Description;
	public String Company;
	public long Size;
	public String MD5;
	public String CreateTime;
	public String ModifiedTime;
	public String ExecuteTime;
	public String EventDate;
	public short NewFile;
	public String CreateDate;
	
	public static CommunityTrackEventInfo getInstance(boolean bInitial) {
		return (CommunityTrackEventInfo)getInstance(CommunityTrackEventInfo.class, bInitial);
	}
	
}
