/*
 * Club record of settings, four position IDs, a layout short and member policy fields, all public
 * and mutable, obtained through getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityClubInfo extends BasicInfo {
  public int ClubID=-1;
  public int UserID=0;
  public String Title=null;
  public String Description=null;
  public short AccessMode=0;
  public int ItemPermitFlag=0;
  public String MemberPolicyEmail=null;
  public short MemberPolicyMemberType=0;
  /**
   * TopID, LeftID, MiddleID and RightID are independent ints defaulting to 0, and nothing here
   * ties them to PageLayout.
   */
  public int TopID=0;
  public int LeftID=0;
  public int MiddleID=0;
  public int RightID=0;
  public short PageLayout=0;
  public short AutoFeed=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;

  public String m_Tag=null;
  public String m_UserCode=null;

  /**
   * With bInitial false every field keeps its declared default, for example ClubID -1 and every
   * String null.
   */
  public static CommunityClubInfo getInstance(boolean bInitial)
  {
    return (CommunityClubInfo) BasicInfo.getInstance(CommunityClubInfo.class, bInitial);
  }
}
