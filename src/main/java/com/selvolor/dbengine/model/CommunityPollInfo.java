/*
 * Poll vote record holding a ChoiceBit int, a string sequence number and an extra m_Count int,
 * built by getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityPollInfo extends BasicInfo {
  public int PollID=0;
  public int PollItemID=0;
  public int SenderID=0;
  public int ChoiceBit=0;
  public short Type=0;
  public String SequenceNo=null;
  public String CreateDate=null;

  public int m_Count=0;

  public static CommunityPollInfo getInstance(boolean bInitial)
  {
    return (CommunityPollInfo) BasicInfo.getInstance(CommunityPollInfo.class, bInitial);
  }
}
