/*
 * Public-field blog entry record that holds several integer IDs alongside text, tag and flag
 * fields; its getInstance delegates to BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityBlogInfo extends BasicInfo {
  public int BlogID=-1;
  public int UserID=0;
  public int PostToID=0;
  public int ParentID=0;
  public int ReferenceID=0;
  public int ViewCount=0;
  public String PenName=null;
  public String Subject=null;
  public String Content=null;
  public String Url=null;
  public short AccessMode=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String CreateDate=null;

  public String m_Tag=null;
  public int m_SavedCount=0;
  public boolean m_bEraseComments=false;

  /**
   * A null result means the reflective construction in BasicInfo threw, so a caller that uses the
   * result without a check gets a NullPointerException.
   */
  public static CommunityBlogInfo getInstance(boolean bInitial)
  {
    return (CommunityBlogInfo) BasicInfo.getInstance(CommunityBlogInfo.class, bInitial);
  }
}
