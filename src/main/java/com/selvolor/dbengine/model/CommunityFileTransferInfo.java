/*
 * Transfer log record with client IP, method, a status code kept as a string and a long file size;
 * getInstance comes through BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityFileTransferInfo extends BasicInfo {
  public int TransferID=-1;
  public int UserID=0;  //File OwnerID
  public String ClientIP=null;
  public String Method=null;
  public short AccessMode=0;
  public String StatusCode=null;
  public String AccessDate=null;
  public String Filename=null;
  public long FileSize=0;
  public String CreateDate=null;

  /**
   * m_Count is an extra int, default 0, kept next to the record fields.
   */
  public int m_Count=0;

  public static CommunityFileTransferInfo getInstance(boolean bInitial)
  {
    return (CommunityFileTransferInfo) BasicInfo.getInstance(CommunityFileTransferInfo.class, bInitial);
  }
}
