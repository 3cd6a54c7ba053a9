/*
 * Property record tying a user to a RefID and two Google-named strings, created through
 * getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityPropertyInfo extends BasicInfo {
  public int PropertyID=0;
  public int UserID=0;
  public String RefID=null;
  public String GooleClient=null;
  public String GoogleChannel=null;
  public String CreateDate=null;

  public static CommunityPropertyInfo getInstance(boolean bInitial)
  {
    return (CommunityPropertyInfo) BasicInfo.getInstance(CommunityPropertyInfo.class, bInitial);
  }
}
