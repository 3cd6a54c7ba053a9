/*
 * Quota record of a short Type and a long Quantity with an expiry string and a PaymentID; created
 * through BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityQuotaInfo extends BasicInfo {
  public int QuotaID=-1;
  public int UserID=0;
  public int PaymentID=0;
  public short Type=0;
  public long Quantity=0;
  public String ExpiredDate=null;
  public String CreateDate=null;

  public static CommunityQuotaInfo getInstance(boolean bInitial)
  {
    return (CommunityQuotaInfo) BasicInfo.getInstance(CommunityQuotaInfo.class, bInitial);
  }
}
