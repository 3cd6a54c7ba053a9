/*
 * Stores and reads CommunityPlay rows, each keyed by PlayID and tied to one user and one URL,
 * through the query helpers inherited from DBCenter. addItem tries to write a new row inside a
 * transaction. When that yields no ID, it falls back to updateItem, which rewrites the row with
 * the same UserID and Url and stamps CreateDate with the current time. Reads, counts, deletes and
 * paged lists each build a SQL string and pass it to the matching inherited helper. Quoted string
 * values go through sqlLiteral first.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPlayInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityPlay extends DBCenter {
    public static final String TABLE_NAME = "CommunityPlay";
    /**
     * Run through getTotal, this returns the largest PlayID rather than a count; addItem runs it
     * right after its write to learn the new row's ID.
     */
    public static final String GETID = "select max(PlayID) from " + TABLE_NAME;

    public CommunityPlay() {
    }

    /**
     * Returns the new PlayID when bReturn is true, 0 when the row is written but no ID is wanted,
     * the stored ID after a successful fallback update, or -1 when nothing succeeds; info.PlayID
     * is set to the same value on each success path.
     */
    public int addItem(String sDomainName, CommunityPlayInfo info, boolean bReturn) {
        int nPlayId = -1;

        // The table name is passed only when the ID must be read back afterwards, otherwise null;
        // if the transaction does not start, nothing is written and -1 is returned.
        if (this.startTransaction(sDomainName, bReturn?TABLE_NAME:null)) {
            String sCondition = "UserID=" + info.UserID + " and Url='" + sqlLiteral(info.Url) + "'";
            if (this.setItem(sDomainName,info, TABLE_NAME, sCondition, true)) {
                if (bReturn) {
                    nPlayId = this.getTotal(sDomainName,GETID);
                } else {
                    nPlayId = 0;
                }
                info.PlayID = nPlayId;
            }
            // The transaction is closed before the fallback, so updateItem runs outside it.
            this.endTransaction();
            if (nPlayId == -1) {
                // insert failed: update the existing entry for this user and url, which refreshes its date
                CommunityPlayInfo newInfo = this.updateItem(sDomainName,info, true);
                if (newInfo!=null) {
                    nPlayId = newInfo.PlayID;
                    info.PlayID = newInfo.PlayID;
                }
            }
        }
        return nPlayId;
    }

    public CommunityPlayInfo updateItem(String sDomainName,CommunityPlayInfo info, boolean bReturn) {
        String sCondition = "UserID=" + info.UserID + " and Url='" + sqlLiteral(info.Url) + "'";
        // The caller's own object gets the new CreateDate before the write, so info changes even
        // if the write then fails.
        info.CreateDate = Utilities.getTodayDateTime();

        if (!this.setItem(sDomainName,info, TABLE_NAME, sCondition, false)) {
            return null;
        }
        if (bReturn) {
            // The row is read back by the same UserID/Url condition, so the result carries its
            // stored PlayID.
            return (CommunityPlayInfo) this.getItem(sDomainName,"select * from " + TABLE_NAME + " where " + sCondition, new CommunityPlayInfo());
        } else {
            return info;
        }
    }

    public CommunityPlayInfo getItem(String sDomainName,int nID) {
        String sSql = "select * from " + TABLE_NAME + " where PlayID=" + nID;
        return (CommunityPlayInfo) this.getItem(sDomainName,sSql, new CommunityPlayInfo());
    }

    public int deleteItem(String sDomainName,int nId,int nUserId) {
        String sDeleteSql;
        // A non-negative nId removes that one row; a negative one removes every play of nUserId,
        // so deleteItem(d, -1, 7) clears all of user 7's plays.
        if (nId >= 0) {
            sDeleteSql = "delete from " + TABLE_NAME + " where PlayID=" + nId;
        } else {
            sDeleteSql = "delete from " + TABLE_NAME + " where UserID=" + nUserId;
        }
        return this.deleteItem(sDomainName,sDeleteSql);
    }

    public int getTotal(String sDomainName,int nUserId,String sSinceDate) {
        String sSql = "select count(*) from " + TABLE_NAME;
        String sCondition = "";
        // Each filter is added only when set, and " and" joins them only when both are present:
        // user 5 with since-date s gives "where UserID=5 and CreateDate>='s'", while 0 and null
        // count the whole table.
        if (nUserId > 0) {
            sCondition += " UserID=" + nUserId;
        }
        if (sSinceDate != null) {
            if (sCondition.length() > 0) {
                sCondition += " and";
            }
            sCondition += " CreateDate>='" + sqlLiteral(sSinceDate) + "'";
        }
        if (sCondition.length() > 0) {
            sSql += " where" + sCondition;
        }
        return this.getTotal(sDomainName,sSql);
    }
    public List getList(String sDomainName,int nUserId,int nPage,int nMaxPerPage) {

        String sSql = "select * from " + TABLE_NAME;

        if(nUserId>0){
            sSql += " where UserID=" +  nUserId;
        }
        int nStartRow = 0;
        // Pages start at 0, so page 2 with 10 per page starts at row 20; a page size of 0 or less
        // keeps the start at row 0. Rows come newest first by CreateDate.
        if (nMaxPerPage > 0) {
            nStartRow = nPage * nMaxPerPage;
        }
        return this.getList(sDomainName,sSql,"CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityPlayInfo.class);
    }

    private static String sqlLiteral(String s) {
        // Backslashes are doubled first, then single quotes, so it's becomes it''s inside the
        // quoted literal; null stays null.
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

    public static void main(String[] args) {
        // Inserts a sample play for user 2 with its ID read back, then prints the resulting
        // object.
        CommunityPlay db = new CommunityPlay();
        CommunityPlayInfo info = CommunityPlayInfo.getInstance(true);
        info.Url = "http://service.sample.example";
        info.Title = "Sample Site";
        info.UserID = 2;
        db.addItem("www.sample.example",info,true);

        Utilities.dumpObject(info);
    }
}
