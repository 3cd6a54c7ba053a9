/*
 * Play item record of type, title and URL for a user; unlike most records here, its Type is an
 * int, not a short.
 */
package com.selvolor.dbengine.model;

public class CommunityPlayInfo extends BasicInfo {
  public int PlayID=0;
  public int UserID=0;
  public int Type=0;
  public String Title=null;
  public String Url=null;
  public String CreateDate=null;

  public static CommunityPlayInfo getInstance(boolean bInitial)
  {
    return (CommunityPlayInfo) BasicInfo.getInstance(CommunityPlayInfo.class, bInitial);
  }
}
