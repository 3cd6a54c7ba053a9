/*
 * Shop item record with a float Price, a PayPal account string, RecurringTimes, and tag and
 * feedback fields; getInstance delegates to BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityShopInfo extends BasicInfo {
  public int ShopID=-1;
  public int UserID=0;
  public int PostToID=0;
  public String Title=null;
  public String Url=null;
  /**
   * Price is a float, so a price like 9.99 is held as the nearest binary value rather than
   * exactly.
   */
  public float Price=0;
  public String Description=null;
  public int ReferenceID=0;
  public int ViewCount=0;
  public short AccessMode=0;
  public String Category=null;
  public short ItemType=0;
  public String PaypalAccount=null;
  public int RecurringTimes=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;

  public String m_Tag=null;
  public int m_SavedCount=0;

  public static CommunityShopInfo getInstance(boolean bInitial)
  {
    return (CommunityShopInfo) BasicInfo.getInstance(CommunityShopInfo.class, bInitial);
  }
}
