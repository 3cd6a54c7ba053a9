/*
 * Session record of user, session ID string, client IP and two long times, both 0 until set; built
 * by getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunitySessionInfo extends BasicInfo {
  public int SessionID=0;
  public int UserID=0;
  public String Sid=null;
  public String ClientIP=null;
  public long SignInTime=0;       //First Sign In Time
  public long LastAccessTime=0;   //Last Access Time

  public static CommunitySessionInfo getInstance(boolean bInitial)
  {
    return (CommunitySessionInfo) BasicInfo.getInstance(CommunitySessionInfo.class, bInitial);
  }
}
