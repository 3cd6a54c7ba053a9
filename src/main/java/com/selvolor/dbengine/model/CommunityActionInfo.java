/*
 * Small record of an action's ID, name, hit counter and date string, built through
 * BasicInfo.getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityActionInfo extends BasicInfo {
  public int ActionID=-1;
  public String Name=null;
  /**
   * Hits is a long, so it can exceed int's maximum of 2,147,483,647.
   */
  public long Hits=0;
  public String CreateDate=null;

  public static CommunityActionInfo getInstance(boolean bInitial)
  {
    return (CommunityActionInfo) BasicInfo.getInstance(CommunityActionInfo.class, bInitial);
  }
}
