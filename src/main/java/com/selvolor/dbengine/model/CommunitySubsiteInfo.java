/*
 * Subsite record of domain, description, feature text, an MD5 string and an email, with SiteID 0
 * by default; built through BasicInfo.getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunitySubsiteInfo extends BasicInfo {
  public int SiteID=0;
  public String Domain=null;
  public String Description=null;
  public String Feature=null;
  public String MD5=null;
  public String Email=null;
  public String CreateDate=null;

  public static CommunitySubsiteInfo getInstance(boolean bInitial)
  {
    return (CommunitySubsiteInfo) BasicInfo.getInstance(CommunitySubsiteInfo.class, bInitial);
  }
}
