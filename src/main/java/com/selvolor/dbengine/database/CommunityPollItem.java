/*
 * Manages CommunityPollItem rows, each a poll attached to another record through TableType and
 * ReferenceID and owned by a UserID. updateItem inserts when the item has no ID yet and otherwise
 * rewrites it by PollItemID, so callers can use one call for both. The lookup by TableType and
 * ReferenceID never returns null: it hands back a new unsaved instance carrying those two values
 * when no poll exists. Deleting by TableType and ReferenceID removes the poll's votes in
 * CommunityPoll before the poll itself. List and count queries add each filter only when its
 * argument is set and pass the SQL to inherited DBCenter helpers.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPollItemInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityPollItem extends DBCenter {
    public static final String TABLE_NAME = "CommunityPollItem";
    /**
     * Run through getTotal, this yields the highest PollItemID, which addItem takes as the new ID.
     */
    public static final String GETID = "select max(PollItemID) from " + TABLE_NAME;

    public CommunityPollItem() {
    }

    /**
     * Returns the new PollItemID when bReturn is true, 0 when it is false, and -1 when the
     * transaction does not start or the write fails.
     */
    public int addItem(String sDomainName, CommunityPollItemInfo info, boolean bReturn) {
        int nPollItemId = -1;
        if (this.startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {
            if (this.setItem(sDomainName, info, TABLE_NAME, null, true)) {
                if (bReturn) {
                    nPollItemId = this.getTotal(sDomainName, GETID);
                } else {
                    nPollItemId = 0;
                }
                info.PollItemID = nPollItemId;
            }
            this.endTransaction();
        }
        return nPollItemId;
    }

    public CommunityPollItemInfo updateItem(String sDomainName, CommunityPollItemInfo info) {
        // An ID of 0 or less marks an unsaved item. It is inserted with its ID read back, so info
        // then holds the new ID or -1. This path returns info itself, without stamping CreateDate
        // or re-reading the row.
        if (info.PollItemID <= 0) { // add new
            info.PollItemID = this.addItem(sDomainName, info, true);
            return info;
        }
        String sCondition = "PollItemID=" + info.PollItemID;
        info.CreateDate = Utilities.getTodayDateTime();
        if (!this.setItem(sDomainName, info, TABLE_NAME, sCondition, false)) {
            return null;
        }
        // After an update, the stored row is read back by PollItemID, so the caller gets database
        // values rather than its own object.
        return (CommunityPollItemInfo) this.getItem(sDomainName, "select * from " + TABLE_NAME + " where PollItemID=" + info.PollItemID, new CommunityPollItemInfo());
    }

    public CommunityPollItemInfo getItem(String sDomainName, short nTableType, int nReferenceId) {
        String sSql = "select * from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nReferenceId;
        CommunityPollItemInfo info = (CommunityPollItemInfo) this.getItem(sDomainName, sSql, new CommunityPollItemInfo());
        // A missing poll yields getInstance(false) with TableType and ReferenceID filled in, which
        // the caller can pass to updateItem to insert it.
        if (info == null) {
            info = CommunityPollItemInfo.getInstance(false);
            info.TableType = nTableType;
            info.ReferenceID = nReferenceId;
        }
        return info;
    }

    /**
     * The mapping differs from CommunityPoll.getJoinedItem: 5 maps explicitly to CommunityFile,
     * and any unlisted value, including 16, falls to CommunityQuiz.
     */
    public CommunityPollItemInfo getJoinedItem(String sDomainName, int nID, short nTableType) {
        String sTableName;
        String sKeyId;
        String sTitleName;
        if (nTableType == 1) {
            sTableName = "CommunityFavorite";
            sKeyId = "FavoriteID";
            sTitleName = "Title";
        } else if (nTableType == 2) {
            sTableName = "CommunityShop";
            sKeyId = "ShopID";
            sTitleName = "Title";
        } else if (nTableType == 3) {
            sTableName = "CommunityBlog";
            sKeyId = "BlogID";
            sTitleName = "Subject";
        } else if (nTableType == 4) {
            sTableName = "CommunityQA";
            sKeyId = "QAID";
            sTitleName = "Subject";
        } else if (nTableType == 9) {
            sTableName = "CommunityClub";
            sKeyId = "ClubID";
            sTitleName = "Title";
        } else if (nTableType == 7) {
            sTableName = "CommunityPage";
            sKeyId = "PageID";
            sTitleName = "Title";
        } else if (nTableType == 5) {
            sTableName = "CommunityFile";
            sKeyId = "FileID";
            sTitleName = "Name";
        } else { // quiz
            sTableName = "CommunityQuiz";
            sKeyId = "QuizID";
            sTitleName = "Title";
        }
        String sSql = "select a.*,b." + sTitleName + " as m_Title,b.AccessMode as m_AccessMode,c.UserCode as m_UserCode";
        sSql += " from " + TABLE_NAME + " as a ";
        // The item's own ReferenceID links straight to the chosen table, one step shorter than the
        // vote join; left outer joins keep the item when the referenced record or its owner is
        // absent.
        sSql += " left outer join " + sTableName + " as b on a.ReferenceID=b." + sKeyId;
        sSql += " left outer join CommunityUser as c on a.UserId=c.UserId where a.PollItemID=" + nID;
        return (CommunityPollItemInfo) this.getItem(sDomainName, sSql, new CommunityPollItemInfo());
    }

    public int deleteItem(String sDomainName, int nId, int nUserId) {
        String sDeleteSql;
        // A non-negative nId removes that one item; a negative one removes every item owned by
        // nUserId.
        if (nId >= 0) {
            sDeleteSql = "delete from " + TABLE_NAME + " where PollItemID=" + nId;
        } else {
            sDeleteSql = "delete from " + TABLE_NAME + " where UserID=" + nUserId;
        }
        return this.deleteItem(sDomainName, sDeleteSql);
    }

    public int deleteItem(String sDomainName, short nTableType, int nReferenceId) {
        // first delete the votes
        String sDeleteSql = "delete from CommunityPoll where PollItemID in (select PollItemID from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nReferenceId + ")";
        // Votes must go first, because their subquery finds the items by TableType and
        // ReferenceID; once the items are deleted, it would match nothing and the votes would
        // remain. Only the second delete's result is returned.
        this.deleteItem(sDomainName, sDeleteSql);
        // then delete the poll
        sDeleteSql = "delete from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nReferenceId;
        return this.deleteItem(sDomainName, sDeleteSql);
    }

    public int getTotal(String sDomainName, int nUserId, String sSinceDate) {
        String sSql = "select count(*) from " + TABLE_NAME;
        String sCondition = "";
        // Filters apply only when positive or non-null; user 4 with since-date s gives "where
        // UserID=4 and CreateDate>='s'".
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
        return this.getTotal(sDomainName, sSql);
    }

    /**
     * Filters are chained with " and " in the order UserID, TableType, ReferenceID, then the
     * clause from Utilities.getAccessModeQuery, which is added only when non-empty. For example,
     * user 4 and table type 3 with no other filter give "where UserID=4 and TableType=3".
     */
    public List getList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode) {

        String sSql = "select * from " + TABLE_NAME;
        String sCondition = "";
        if (nUserId > 0) {
            sCondition += "UserID=" + nUserId;
        }

        if (nTableType > 0) {
            if (sCondition.length() > 0) {
                sCondition += " and ";
            }
            sCondition += "TableType=" + nTableType;
        }
        if (nKeyId > 0) {
            if (sCondition.length() > 0) {
                sCondition += " and ";
            }
            sCondition += " ReferenceID=" + nKeyId;
        }
        String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
        if (sSubCond.length() > 0) {
            if (sCondition.length() > 0) {
                sCondition += " and ";
            }
            sCondition += sSubCond;
        }

        if (sCondition.length() > 0) {
            sSql += " where " + sCondition;
        }
        // Pages start at 0: page 1 with 20 per page starts at row 20, newest CreateDate first.
        int nStartRow = 0;
        if (nMaxPerPage > 0) {
            nStartRow = nPage * nMaxPerPage;
        }
        return this.getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityPollItemInfo.class);
    }

    private static String sqlLiteral(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

    public static void main(String[] args) {
        // The pipe is escaped because split takes a regex; doubled pipes yield empty entries, so
        // this prints six lines: 0=Excellent, 1=, 2=Fair, 3=Poor, 4=, 5=Bad.
        String sChoices = "Excellent||Fair|Poor||Bad";
        String[] arChoices = sChoices.split("\\|");
        for (int i = 0; i < arChoices.length; i++) {
            System.out.println("" + i + "=" + arChoices[i]);

        }
    }
}
