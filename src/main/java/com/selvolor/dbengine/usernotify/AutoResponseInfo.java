/*
 * Holds one row of the AutoResponse table as public fields that AutoResponseMessage reads and
 * writes. AutoID starts at -1 until set, and getInstance casts the result of BasicInfo's
 * class-based factory.
 */
package com.selvolor.dbengine.usernotify;

import com.selvolor.dbengine.model.BasicInfo;

public class AutoResponseInfo extends BasicInfo
{
	public int AutoID = -1;
	public String Name;
	public String FromEmail;
	public String ToEmail;
	public int TypeFlag;
	public String StartDate;
	public short Active;
	public int Start;
	public int MaxSend;
	public int SuccessSend;
	public int FailureSend;
	public short Status;
	public int IntervalHour;
	public String CreateDate;
	
	public long m_nExecuteTime;
	
	public static AutoResponseInfo getInstance(boolean bInitial)
	{
		return (AutoResponseInfo)getInstance(AutoResponseInfo.class, bInitial);
	}
}
