/*
 * Public-field record for one action event, created by getInstance through BasicInfo, holding
 * short codes and date strings.
 */
package com.selvolor.dbengine.model;

public class CommunityActionEventInfo extends BasicInfo {
  /**
   * ActionID alone starts at -1; the other ints start at 0.
   */
  public int ActionID=-1;
  public int UserID=0;
  public int ReferenceID=0;
  public short TableType=0;
  public short Type=0;
  public String Event=null;
  public short LastAction=0;
  public short AccessMode=0;
  public String CreateDate=null;

  public int m_nParentID=0;

  public static CommunityActionEventInfo getInstance(boolean bInitial)
  {
    return (CommunityActionEventInfo) BasicInfo.getInstance(CommunityActionEventInfo.class, bInitial);
  }
}
