/*
 * Poll item with non-null defaults: a fixed question, two choice texts and AccessMode 1, so even a
 * bInitial-false instance carries them.
 */
package com.selvolor.dbengine.model;

public class CommunityPollItemInfo extends BasicInfo {
  public int PollItemID=-1;
  public int ReferenceID=0;
  public short TableType=0;
  public String Question="What do you think about this page?";
  public short AccessMode=1;
  public int UserID=0;
  public int PostToID=0;
  /**
   * 3 has bits 0 and 1 set, and the default ChoiceTexts fill the first two of six '|'-separated
   * slots, leaving the last four empty.
   */
  public int ChoiceBits=3;
  public String ChoiceTexts="I like it|I don't like it||||";
  public String ExpiredDate=null;
  public String CreateDate=null;

  public static CommunityPollItemInfo getInstance(boolean bInitial)
  {
    return (CommunityPollItemInfo) BasicInfo.getInstance(CommunityPollItemInfo.class, bInitial);
  }
}
