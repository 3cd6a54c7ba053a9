package com.selvolor.dbengine.model;

public class CommunityTalkBackInfo extends BasicInfo {
	
	public int TalkID;
	public int UserID;
	public int PostToID;
	public int ReferenceID;
	public short TableType;
	public String TextMessage;
	public int SenderID;
	public short AccessMode;
	public String SequenceNo;
	public String CreateDate;
	
	public String m_UserCode;
	public String m_Title;
	/**
	 * m_AccessMode is a separate field from AccessMode; nothing here copies one into the other.
	 */
	public short m_AccessMode;
	
	public static CommunityTalkBackInfo getInstance(boolean bInitial) {
		return (CommunityTalkBackInfo)getInstance(CommunityTalkBackInfo.class, bInitial);
	}
}
