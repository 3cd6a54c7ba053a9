/*
 * Question and answer record shaped like the blog record, with parent and reference IDs, a view
 * count, a pen name, tags and a feedback flag. Its getInstance goes through BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityQAInfo extends BasicInfo {
  public int QAID=-1;
  public int UserID=0;
  public int PostToID=0;
  public int ParentID=0;
  public int ReferenceID=0;
  public int ViewCount=0;
  public short AccessMode=0;
  public String Subject=null;
  public String Content=null;
  public String PenName=null;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;

  public String m_Tag=null;
  public int m_SavedCount=0;
  public boolean m_bEraseAnswers=false;

  /**
   * Returns null when reflective construction fails.
   */
  public static CommunityQAInfo getInstance(boolean bInitial)
  {
    return (CommunityQAInfo) BasicInfo.getInstance(CommunityQAInfo.class, bInitial);
  }
}
