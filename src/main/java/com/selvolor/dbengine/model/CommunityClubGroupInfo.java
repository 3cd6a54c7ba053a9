package com.selvolor.dbengine.model;

public class CommunityClubGroupInfo extends BasicInfo {
  public int GroupID=-1;
  public int ClubID=0;
  public int UserID=0;
  public String CreateDate=null;

  /**
   * A null result means construction or initialisation failed.
   */
  public static CommunityClubGroupInfo getInstance(boolean bInitial)
  {
    return (CommunityClubGroupInfo) BasicInfo.getInstance(CommunityClubGroupInfo.class, bInitial);
  }
}
