/*
 * Favorite item record carrying URL, embed text, category, tag and feedback fields; getInstance is
 * its only method and relies on BasicInfo.
 */
package com.selvolor.dbengine.model;

public class CommunityFavoriteInfo extends BasicInfo {
  public int FavoriteID=-1;
  public int UserID=0;
  public int PostToID=0;
  public String Title=null;
  public String Url=null;
  public String Embed=null;
  public String Category=null;
  public int ReferenceID=0;
  public short AccessMode=0;
  public String Tag=null;
  public short LastAction=0;
  public int FeedbackFlag=0;
  public String Content=null;
  public String CreateDate=null;

  public String m_Tag=null;
  public int m_SavedCount=0;

  /**
   * Returns null rather than throwing when the class cannot be instantiated.
   */
  public static CommunityFavoriteInfo getInstance(boolean bInitial)
  {
    return (CommunityFavoriteInfo) BasicInfo.getInstance(CommunityFavoriteInfo.class, bInitial);
  }
}
