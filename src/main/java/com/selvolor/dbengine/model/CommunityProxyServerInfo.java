/*
 * Proxy server record of IP, int Port, name and a short Active flag, plus an extra m_nCount int,
 * built by getInstance.
 */
package com.selvolor.dbengine.model;

public class CommunityProxyServerInfo extends BasicInfo {
  public int ServerID=0;
  public String IP=null;
  public int Port=0;
  public String Name=null;
  public short Active=0;
  public String CreateDate=null;

  public int m_nCount=0;

  public static CommunityProxyServerInfo getInstance(boolean bInitial)
  {
    return (CommunityProxyServerInfo) BasicInfo.getInstance(CommunityProxyServerInfo.class, bInitial);
  }
}
