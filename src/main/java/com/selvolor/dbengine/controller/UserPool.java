/*
 * Keeps an in-memory table of signed-in community users, keyed by session id, and mirrors sign-in
 * and sign-out into usage records in the database. addUser creates a session and writes a login
 * record. getUser serves from the table or rebuilds a missing entry from the stored usage record.
 * removeUser drops an entry, disconnects proxy sessions of users with a local IP and records the
 * logout. doingJob, driven by Manager's background ticks, periodically evicts users idle past the
 * configured timeout and asks the proxy client to clean up around the sessions still online.
 */
package com.selvolor.dbengine.controller;

import com.selvolor.dbengine.database.CommunityProxyClient;
import com.selvolor.dbengine.database.CommunityProxyServer;
import com.selvolor.dbengine.database.CommunityUsage;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.model.CommunityUsageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Encrypt;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPool {
	/**
	 * Keyed by session id. Every loop works on a toArray snapshot, so removeUser can run inside
	 * the sweep and entries added meanwhile are not seen.
	 */
	private Map m_hmUsers = Collections.synchronizedMap(new HashMap());
  private String m_sDomainName;
  /**
   * Idle limit in ms; it starts at 7 days (604,800,000) and is replaced from "user-timeout" at
   * each sweep.
   */
  private int m_nTimeout = 7 * 24 * 60 * 60 * 1000;
  /**
   * Seconds between idle sweeps, counted in ticks by doingJob.
   */
  public static final int INTERVALSECONDS_CHECK = 5 * 60;
  
  public void setDomainName(String sDomainName) {
  	m_sDomainName = sDomainName;
  }
  
	/**
	 * A null info stores and logs nothing and returns null. Otherwise the sign-in and last-access
	 * times are set to now, a new session id keys the table, and a login usage record is written
	 * for the current domain.
	 */
	public String addUser(CommunityUserInfo info, String sClientIp, String sLocalIp, short nUsageType) {
    if (info != null) {
      info.m_nSignInTime = Calendar.getInstance().getTime().getTime();
      info.m_nLastAccessTime = Calendar.getInstance().getTime().getTime();
      info.m_sSid = Encrypt.getUniqueId(Utilities.getUniqueId(8),16);
      info.m_sClientIp = sClientIp;
      info.m_sLocalIp = sLocalIp;
      m_hmUsers.put(info.m_sSid, info);
      
      // insert a records
      CommunityUsageInfo ugInfo = CommunityUsageInfo.getInstance(true);
      ugInfo.UserID = info.UserID;
      ugInfo.SessionID = info.m_sSid;
      ugInfo.ClientIP = sClientIp;
      ugInfo.UsageType = nUsageType;
      
      CommunityUsage dbUsage = new CommunityUsage();
      dbUsage.login(m_sDomainName, ugInfo, false);      
      
      return info.m_sSid;
      }
    return null;
	}
  
  /**
   * A hit refreshes the last-access time. A miss rebuilds the entry from the stored usage record
   * and its user row, takes the sign-in time from the record's LoginDate, and caches it. Returns
   * null when neither source has the session.
   */
  public CommunityUserInfo getUser(String sSid) {
    CommunityUserInfo info = (CommunityUserInfo)m_hmUsers.get(sSid);
    // if no info, get from database 
    if (info != null) {
      info.m_nLastAccessTime = Calendar.getInstance().getTime().getTime();
     }
    else {
      CommunityUsage dbUsage = new CommunityUsage();
      CommunityUsageInfo ugInfo = dbUsage.getItem(m_sDomainName, sSid);
      if (ugInfo != null) {
        CommunityUser dbUser = new CommunityUser();
        info = dbUser.getItem(m_sDomainName, ugInfo.UserID, null, null);
        // Should generate from date string
        Date dt = Utilities.parseDate("yyyy-MM-dd HH:mm:ss", ugInfo.LoginDate);
        info.m_nSignInTime = dt.getTime();
        info.m_nLastAccessTime = Calendar.getInstance().getTime().getTime();
        info.m_sSid = ugInfo.SessionID;
        info.m_sClientIp = ugInfo.ClientIP;
        m_hmUsers.put(info.m_sSid, info);
      }
    }
    return info;
  }
  
  // collects every online user matching the email, else the user code, else the user id
  public List getUserByParams(String sEmail, String sMd5, int nUserId) {
    CommunityUserInfo info;
    List ltUser;
    Object[] objUsers = m_hmUsers.values().toArray();
    if (objUsers != null) {
      ltUser = new ArrayList();
      for (int i = 0; i < objUsers.length; i++) {
        info = (CommunityUserInfo)objUsers[i];
        // Email wins over user code, which wins over user id; an empty result gives null rather
        // than an empty list.
        if (sEmail != null) {
          if (info.EMail.equalsIgnoreCase(sEmail)) {
            ltUser.add(info);
            }
          }
        else if (sMd5 != null) {
          if (info.UserCode.equalsIgnoreCase(sMd5)) {
            ltUser.add(info);
            }
          }        
        else {
          if (info.UserID == nUserId) {
            ltUser.add(info);
            }
          }
        }
      if (ltUser.size() > 0) {
        return ltUser;
        }
      }
    return null;
  }  
    
  /**
   * Refreshes only cached sessions; unknown ids are ignored and not loaded from the database.
   */
  public void userAccess(String sSid) {
    CommunityUserInfo info = (CommunityUserInfo)m_hmUsers.get(sSid);
    if (info != null) {
      info.m_nLastAccessTime = Calendar.getInstance().getTime().getTime();
      }
  }
  
	/**
	 * The logout record is written even when the sid is not cached, and the return value says
	 * whether it was. Proxy sessions are disconnected only for users with a local IP.
	 */
	public boolean removeUser(String sSid, short nLogoutWay) {
    CommunityUserInfo info = (CommunityUserInfo)m_hmUsers.remove(sSid);
    if (info != null && info.m_sLocalIp != null) {
      // disconnect the xml connection
      CommunityProxyServer.disconnect(m_sDomainName, info.UserID, info.m_sSid);
      }
    
    // write the logout to its record
    CommunityUsage dbUsage = new CommunityUsage();
    dbUsage.logout(m_sDomainName, sSid, nLogoutWay);
    
    return (info != null);
	}

	/**
	 * Same precedence as getUserByParams, returning at the first match.
	 */
	public boolean isUserOnline(String sEmail, String sMd5, int nUserId) {
    CommunityUserInfo info;
    Object[] objUsers = m_hmUsers.values().toArray();
    if (objUsers != null) {
      for (int i = 0; i < objUsers.length; i++) {
        info = (CommunityUserInfo)objUsers[i];
        if (sEmail != null) {
          if (info.EMail.equalsIgnoreCase(sEmail)) {
            return true;
            }
          }
        else if (sMd5 != null) {
          if (info.UserCode.equalsIgnoreCase(sMd5)) {
            return true;
            }
          }        
        else {
          if (info.UserID == nUserId) {
             return true;
            }
          }
        }
      }
    return false;
  }
  
  /**
   * Copies session fields from the first cached entry with the same UserID. When none matches,
   * info is left as it was, including m_bOnline.
   */
  public void fillOnlineInfo(CommunityUserInfo info) {
    CommunityUserInfo urInfo;
    Object[] objUsers = m_hmUsers.values().toArray();
    if (objUsers != null) {
      for (int i = 0; i < objUsers.length; i++) {
        urInfo = (CommunityUserInfo)objUsers[i];
          if (info.UserID == urInfo.UserID) {
            info.m_bOnline = true;
            info.m_sClientIp = urInfo.m_sClientIp;
            info.m_sLocalIp = urInfo.m_sLocalIp;
            info.m_sLocalPort = urInfo.m_sLocalPort;
            info.m_sSid = urInfo.m_sSid;
            info.m_nSignInTime = urInfo.m_nSignInTime;
            info.m_nLastAccessTime = urInfo.m_nLastAccessTime;
            return;
            }
          }
        }
    }
    
  /**
   * Checks only the cache, unlike getUser.
   */
  public boolean isUserOnline(String sSid) {
    CommunityUserInfo info = (CommunityUserInfo)m_hmUsers.get(sSid);
    if (info != null) {
      return true;
      }
    return false;
  }
	public int getTotal() {
		return m_hmUsers.size();
	}

	/**
	 * Returns null rather than an empty array when nobody is cached.
	 */
	public CommunityUserInfo[] getOnlineUsers() {
		if (m_hmUsers.size() > 0) {
			CommunityUserInfo[] arUsers = new CommunityUserInfo[m_hmUsers.size()];
			m_hmUsers.values().toArray(arUsers);
			return arUsers;
			}
		return null;
	}

  /**
   * Quotes and comma-joins the sids of users with a local IP, e.g. sids a and b give "'a','b'";
   * returns null when there are none.
   */
  public String getXmlUserSids() {
    StringBuffer sbIds = new StringBuffer();
    CommunityUserInfo info;
    Object[] objUsers = m_hmUsers.values().toArray();
    if (objUsers != null) {
      for (int i = 0; i < objUsers.length; i++) {
        info = (CommunityUserInfo)objUsers[i];
        if (info.m_sLocalIp != null) {
          if (sbIds.length() > 0) {
              sbIds.append(',');
              }
            sbIds.append("'" + info.m_sSid + "'");
          }
        }
      }
    if (sbIds.length() > 0) {
      return sbIds.toString();
      }
    return null;  
  }

  private int m_nCounter = 0;
	/**
	 * Called on each background tick; with 1000 ms ticks, the 300th gives 300 * 1000 / 1000 = 300
	 * and runs the sweep.
	 */
	public void doingJob(int nType, long nInterval) {
    m_nCounter++;
    // Check every 5 minutes
    if ((m_nCounter * nInterval / 1000) < INTERVALSECONDS_CHECK) {
      return;
      }
    m_nCounter = 0;

		CommunityUserInfo info;
    // Minutes come from "user-timeout", default 10080 (7 days). The product is computed in int, so
    // it stays exact only up to 35791 minutes. A value of 0 or less skips both the sweep and the
    // proxy cleanup.
    int nTimeoutMinutes = Utilities.getInt(Manager.getInstance().getConfigFileValue("user-timeout","10080"), 10080);
    m_nTimeout = nTimeoutMinutes * 60 * 1000;
    if (m_nTimeout > 0) {
      Manager.writeToLogFile(m_sDomainName, 4098, "checkIdleUsers", "Start to check idle users = " + m_hmUsers.size());
      // detect the user whose timeout is big, and then remove
      int nTotal = m_hmUsers.size(), nCount = 0;
      Object[] objUsers = m_hmUsers.values().toArray();
      if (objUsers != null) {
        for (int i = 0; i < objUsers.length; i++) {
          info = (CommunityUserInfo)objUsers[i];
          // Each user is checked in its own try, so one failure does not stop the sweep.
          try {
            long nNow = Calendar.getInstance().getTime().getTime();
            if (nNow - info.m_nLastAccessTime > m_nTimeout) {
              // Idle users go through removeUser with logout way 4, which also writes their logout
              // record.
              removeUser(info.m_sSid, (short) 4);
              nCount++;
              }
            }
          catch (Exception e) {
            e.printStackTrace();
            } 
          }
        }
      // The sids still online with a local IP are passed to cleanGarbage, which is skipped when
      // there are none.
      String sIncludeIds = getXmlUserSids();
      if (sIncludeIds != null) {
        int nTotalClean = CommunityProxyClient.cleanGarbage(m_sDomainName, sIncludeIds);
        if (nTotalClean > 0) {
          Manager.writeToLogFile(m_sDomainName, 4098, "cleanproxyusers", "Total cleaned = " + nTotalClean);
        	}
      	}
      Manager.writeToLogFile(m_sDomainName, 4098, "checkIdleUsers", "End of checking idle users = " + nCount + " of " + nTotal);
      }
	}

}
