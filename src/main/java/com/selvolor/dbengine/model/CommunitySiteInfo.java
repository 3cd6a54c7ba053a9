/*
 * Site settings record of name, charset, logo, Google account IDs, home content strings, tracking
 * code and locale; every field except SiteID defaults to null.
 */
package com.selvolor.dbengine.model;

public class CommunitySiteInfo extends BasicInfo {
  public int SiteID=0;
  public String Name=null;
  public String Charset=null;
  public String LogoUrl=null;
  public String GoogleAdSenseAccount=null;
  public String GoogleCSESearchWebID=null;
  public String GoogleCSESearchTagID=null;
  public String PromotionHeader=null;
  public String HomeLeft=null;
  public String HomeMiddle=null;
  public String TrackingCode=null;
  public String Locale=null;
  public String CreateDate=null;


  /**
   * Returns null if reflective construction fails.
   */
  public static CommunitySiteInfo getInstance(boolean bInitial)
  {
    return (CommunitySiteInfo) BasicInfo.getInstance(CommunitySiteInfo.class, bInitial);
  }
}
