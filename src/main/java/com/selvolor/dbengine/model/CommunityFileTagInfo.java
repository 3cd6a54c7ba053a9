/*
 * Tag record of user ID, reference ID, name and date; unlike many records here, its ID starts at 0
 * rather than -1.
 */
package com.selvolor.dbengine.model;

public class CommunityFileTagInfo extends BasicInfo {
  public int TagID=0;
  public int UserID=0;
  public int ReferenceID=0;
  public String Name=null;
  public String CreateDate=null;

  public static CommunityFileTagInfo getInstance(boolean bInitial)
  {
    return (CommunityFileTagInfo) BasicInfo.getInstance(CommunityFileTagInfo.class, bInitial);
  }
}
