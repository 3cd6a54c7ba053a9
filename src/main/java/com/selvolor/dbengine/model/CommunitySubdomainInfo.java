/*
 * Subdomain order record with a short ServicePlan, a float TotalCharge, a short PayStatus, a home
 * URL and an expiry date; created through getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunitySubdomainInfo extends BasicInfo {
  public int SubID=-1;
  public int UserID=0;
  public String Name=null;
  public String YourName=null;
  public String EMail=null;
  public short ServicePlan=0;
  /**
   * TotalCharge starts at 0.0f and, as a float, holds amounts only approximately.
   */
  public float TotalCharge=0.0f;
  public short PayStatus=0;
  public String HomeUrl=null;
  public String ExpiredDate=null;
  public String CreateDate=null;

  public static CommunitySubdomainInfo getInstance(boolean bInitial)
  {
    return (CommunitySubdomainInfo) BasicInfo.getInstance(CommunitySubdomainInfo.class, bInitial);
  }
}
