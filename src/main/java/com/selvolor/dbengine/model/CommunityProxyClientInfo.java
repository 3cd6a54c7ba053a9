/*
 * Proxy client record holding a session ID string and a client IP, plus a numeric ServerID.
 */
package com.selvolor.dbengine.model;

public class CommunityProxyClientInfo extends BasicInfo {
  public int ClientID=-1;
  public int UserID=0;
  public int ServerID=0;
  public String Sid=null;
  public String ClientIP=null;
  public String CreateDate=null;

  public static CommunityProxyClientInfo getInstance(boolean bInitial)
  {
    return (CommunityProxyClientInfo) BasicInfo.getInstance(CommunityProxyClientInfo.class, bInitial);
  }
}
