/*
 * Storage usage record with public and private file counts and long space totals, plus m_ fields
 * for bandwidth, quota, email and expiry.
 */
package com.selvolor.dbengine.model;

public class CommunityStorageInfo extends BasicInfo {
  public int StoreID=-1;
  public int UserID=0;
  public int PrivateFiles=0;
  public int PublicFiles=0;
  public long PrivateSpaceUsed=0;
  public long PublicSpaceUsed=0;
  public String CreateDate=null;
  public String MD5=null;

  /**
   * m_MD5 is a second MD5 string beside MD5, and both start null.
   */
  public String m_MD5=null;
  public long m_BandwidthUsed=0;
  public long m_Quota=0L;
  public String m_EMail=null;
  public String m_ExpiredDate=null;

  public static CommunityStorageInfo getInstance(boolean bInitial)
  {
    return (CommunityStorageInfo) BasicInfo.getInstance(CommunityStorageInfo.class, bInitial);
  }
}
