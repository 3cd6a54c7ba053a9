/*
 * Mutable record of public count fields, created through BasicInfo's reflective factory rather
 * than by a constructor of its own.
 */
package com.selvolor.dbengine.model;

public class CommunityActionCountInfo extends BasicInfo {
  public int CountID=0;
  public int KeyID=0;
  public short TableType=0;
  public short Type=0;
  public int CountNumber=0;

  public boolean m_bInTable=false;

  /**
   * Returns null if construction fails, because BasicInfo catches the exception and only prints
   * its stack trace.
   */
  public static CommunityActionCountInfo getInstance(boolean bInitial)
  {
    return (CommunityActionCountInfo) BasicInfo.getInstance(CommunityActionCountInfo.class, bInitial);
  }
}
