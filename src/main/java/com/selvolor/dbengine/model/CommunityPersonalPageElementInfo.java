/*
 * Page element record with a short Position, a name and content, plus m_PageLayout as an extra
 * short; obtained through BasicInfo.getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityPersonalPageElementInfo extends BasicInfo {
  public int PageElementID=-1;
  public int UserID=0;
  public short Position=0;
  public String Name=null;
  public String Content=null;
  public String CreateDate=null;

  public short m_PageLayout=0;

  public static CommunityPersonalPageElementInfo getInstance(boolean bInitial)
  {
    return (CommunityPersonalPageElementInfo) BasicInfo.getInstance(CommunityPersonalPageElementInfo.class, bInitial);
  }
}
