/*
 * Keeps CommunityProxyClient rows, each linking a user and a Sid to a ServerID, with per-server
 * counts and paged lists ordered newest first by CreateDate. Deleting one client by user and Sid
 * first loads the row, so that its ServerID can be returned. The static cleanGarbage removes every
 * row whose Sid is outside a list the caller supplies. All access goes through SQL strings handed
 * to the inherited DBCenter helpers.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityProxyClientInfo;

import java.util.List;

public class CommunityProxyClient extends DBCenter {

    public static final String TABLE_NAME = "CommunityProxyClient";
    public static final String GETID = "select max(ClientID) from " + TABLE_NAME;

    public CommunityProxyClient() {

    }

    public int addItem(String sDomainName, CommunityProxyClientInfo info) {
        int nClientId = -1;

        if (this.startTransaction(sDomainName, TABLE_NAME)) {
            if (this.setItem(sDomainName, info, TABLE_NAME, null, true)) {
            }
            this.endTransaction();
        }
        return nClientId;
    }

    public CommunityProxyClientInfo getItem(String sDomainName, int nID) {
        String sSql = "select * from " + TABLE_NAME + " where ClientID=" + nID;
        return (CommunityProxyClientInfo) this.getItem(sDomainName, sSql, new CommunityProxyClientInfo());
    }

    /**
     * With a Sid, this returns the matched row's ServerID after deleting it, or -1 when no row
     * matches. With a null Sid, it deletes all of the user's rows and returns the delete helper's
     * result.
     */
    public int deleteItem(String sDomainName, int nUserId, String sSid) {
        int nRet = -1;
        if (sSid != null) {
            String sSql = "select * from " + TABLE_NAME + " where UserId=" + nUserId + " and Sid='" + sqlLiteral(sSid) + "'";
            CommunityProxyClientInfo info = (CommunityProxyClientInfo) this.getItem(sDomainName, sSql, new CommunityProxyClientInfo());
            if (info != null) {
                nRet = this.deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserId=" + nUserId + " and Sid='" + sqlLiteral(sSid) + "'");
                return info.ServerID;
            }
        } else {
            nRet = this.deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserId=" + nUserId);
        }
        return nRet;
    }

    public int getTotal(String sDomainName, int nServerId) {
        String sSql = "select count(*) from " + TABLE_NAME;
        String sCondition = "";
        // A ServerID of 0 or less counts every client.
        if (nServerId > 0) {
            sCondition = "ServerID=" + nServerId;
        }
        if (sCondition.length() > 0) {
            sSql += " where " + sCondition;
        }
        return this.getTotal(sDomainName, sSql);
    }

    public List getList(String sDomainName, int nPage, int nMaxPerPage, int nServerId) {
        String sSql = "select * from " + TABLE_NAME;

        String sCondition = "";

        if (nServerId > 0) {
            sCondition = "ServerID=" + nServerId;
        }
        if (sCondition.length() > 0) {
            sSql += " where " + sCondition;
        }
        int nStartRow = 0;
        // Pages start at 0: page 3 with 10 per page starts at row 30.
        if (nMaxPerPage > 0) {
            nStartRow = nPage * nMaxPerPage;
        }
        return this.getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityProxyClientInfo.class);
    }

    private static String sqlLiteral(String s) {
        // Backslashes are doubled before single quotes, so a Sid containing ' stays inside its
        // quoted literal.
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

    public static int cleanGarbage(String sDomainName,String sIncludeIds){
        // sIncludeIds is placed into the IN list as given, so it must already be a comma-separated
        // list of quoted Sid values such as 'a','b'. The method is static and builds its own
        // instance to run the delete.
        String sDeleteSql = "delete from " + TABLE_NAME + " where Sid not in (" + sIncludeIds + ")";
        CommunityProxyClient db = new CommunityProxyClient();
        return db.deleteItem(sDomainName,sDeleteSql);
    }
}
