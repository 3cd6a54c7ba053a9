/*
 * Message record between SendUserID and ReceiveUserID, with a read flag and read date next to the
 * creation date; getInstance delegates to BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityMessageInfo extends BasicInfo {
  public int MessageID=-1;
  public int SendUserID=0;
  public int ReceiveUserID=0;
  public int ReferenceID=0;
  public short Type=0;
  public String Subject=null;
  public String Content=null;
  public String Url=null;
  public String Category=null;
  public String Tag=null;
  public short LastAction=0;
  /**
   * ReadFlag and ReadDate are separate fields, so setting one leaves the other unchanged.
   */
  public short ReadFlag=0;
  public String CreateDate=null;
  public String ReadDate=null;

  public static CommunityMessageInfo getInstance(boolean bInitial)
  {
    return (CommunityMessageInfo) BasicInfo.getInstance(CommunityMessageInfo.class, bInitial);
  }
}
