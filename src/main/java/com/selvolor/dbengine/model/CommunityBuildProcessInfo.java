package com.selvolor.dbengine.model;

public class CommunityBuildProcessInfo extends BasicInfo {
  public int BuildID=-1;
  public int UserID=0;
  public short Status=0;
  public String FileUrl=null;
  public String CreateDate=null;

  /**
   * Yields null instead of throwing when the object cannot be built.
   */
  public static CommunityBuildProcessInfo getInstance(boolean bInitial)
  {
    return (CommunityBuildProcessInfo) BasicInfo.getInstance(CommunityBuildProcessInfo.class, bInitial);
  }
}
