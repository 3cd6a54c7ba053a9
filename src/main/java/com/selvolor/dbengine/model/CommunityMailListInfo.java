/*
 * Mailing list entry with name, email and a subscribe flag, plus m_GroupName beside the numeric
 * GroupID; built through getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityMailListInfo extends BasicInfo {
  public int NewslID=-1;
  public int GroupID=0;
  public String Yourname=null;
  public String EMail=null;
  public short Subscribe=0;
  public String CreateDate=null;

  public String m_GroupName=null;

  public static CommunityMailListInfo getInstance(boolean bInitial)
  {
    return (CommunityMailListInfo) BasicInfo.getInstance(CommunityMailListInfo.class, bInitial);
  }
}
