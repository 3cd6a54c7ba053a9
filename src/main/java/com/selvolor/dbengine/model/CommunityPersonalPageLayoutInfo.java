/*
 * Layout record pairing a user, a page type and a layout with one PageElementID; every field is
 * public and set by callers.
 */
package com.selvolor.dbengine.model;

public class CommunityPersonalPageLayoutInfo extends BasicInfo {
  public int LayoutID=-1;
  public int UserID=0;
  public short PageType=0;
  public short PageLayout=0;
  public int PageElementID=0;

  public static CommunityPersonalPageLayoutInfo getInstance(boolean bInitial)
  {
    return (CommunityPersonalPageLayoutInfo) BasicInfo.getInstance(CommunityPersonalPageLayoutInfo.class, bInitial);
  }
}
