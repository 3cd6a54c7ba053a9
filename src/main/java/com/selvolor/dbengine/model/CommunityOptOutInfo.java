/*
 * Opt-out record holding an email address with two integer IDs and a date, created through
 * BasicInfo.getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityOptOutInfo extends BasicInfo {
  public int OutID=-1;
  public int AutoID=0;
  public String EMail=null;
  public String CreateDate=null;

  public static CommunityOptOutInfo getInstance(boolean bInitial)
  {
    return (CommunityOptOutInfo) BasicInfo.getInstance(CommunityOptOutInfo.class, bInitial);
  }
}
