/*
 * Share record holding a user ID, a reference ID and an optional personal message, created through
 * BasicInfo.getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityFileShareInfo extends BasicInfo {
  public int ShareID=0;
  public int UserID=0;
  public int ReferenceID=0;
  public String PersonalMessage=null;
  public String CreateDate=null;

  public static CommunityFileShareInfo getInstance(boolean bInitial)
  {
    return (CommunityFileShareInfo) BasicInfo.getInstance(CommunityFileShareInfo.class, bInitial);
  }
}
