/*
 * Holds one AutoResponseLetter row, linked to its response through AutoID. Day is the offset
 * AutoResponseMessage uses to move start dates.
 */
package com.selvolor.dbengine.usernotify;

import com.selvolor.dbengine.model.BasicInfo;

public class AutoResponseLetterInfo extends BasicInfo
{
	public int LetterID = -1;
	public int AutoID;
	public String Subject;
	public String Content;
	public int Day;
	public String AttachmentIds;
	public String CreateDate;
	
	public static AutoResponseLetterInfo getInstance(boolean bInitial)
	{
		return (AutoResponseLetterInfo)getInstance(AutoResponseLetterInfo.class, bInitial);
	}
}
