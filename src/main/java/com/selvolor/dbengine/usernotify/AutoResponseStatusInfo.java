/*
 * Holds one AutoResponseStatus row: counters and flags keyed by StatusID, LetterID and
 * RecipientID. getInstance casts the result of BasicInfo's class-based factory.
 */
package com.selvolor.dbengine.usernotify;

import com.selvolor.dbengine.model.BasicInfo;

public class AutoResponseStatusInfo extends BasicInfo
{
	public int StatusID;
	public int LetterID;
	public int RecipientID;
	public int Type;
	public short Status;
	public short TryTimes;
	public short Accept;
	public short Open;
	public short JoinIn;
	public short ClickLinks;
	public String CreateDate;
	
	public static AutoResponseStatusInfo getInstance(boolean bInitial)
	{
		return (AutoResponseStatusInfo)getInstance(AutoResponseStatusInfo.class, bInitial);
	}
}
