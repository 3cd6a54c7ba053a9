/*
 * Page record combining four position IDs, type and layout shorts, an RSS XML string and tagging
 * fields; getInstance is its factory.
 */
package com.selvolor.dbengine.model;

public class CommunityPageInfo extends BasicInfo {
  public int PageID=-1;
  public int UserID=0;
  public int PostToID=0;
  public String Title=null;
  public int TopID=0;
  public int LeftID=0;
  public int MiddleID=0;
  public int RightID=0;

  public int ReferenceID=0;
  public short PageType=0;
  public short PageLayout=0;
  public String RSSXml=null;
  public String Category=null;
  /**
   * AccessMode starts at 1 here, whereas many records in this package default it to 0.
   */
  public short AccessMode=1;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;

  public String m_Tag=null;
  public int m_SavedCount=0;

  public static CommunityPageInfo getInstance(boolean bInitial)
  {
    return (CommunityPageInfo) BasicInfo.getInstance(CommunityPageInfo.class, bInitial);
  }
}
