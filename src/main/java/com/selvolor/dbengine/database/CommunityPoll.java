/*
 * Records votes in the CommunityPoll table, one row per sender and choice, each tied to a poll
 * item by PollItemID and told apart by Type. isUserVotePoll treats Type 0 as a plain poll vote and
 * any other value as a quiz answer. addItem reads the new PollID with a max query inside the same
 * transaction as the write, while updates rewrite a row by PollID and stamp CreateDate. Tally
 * queries group votes by ChoiceBit, and quiz queries reach the votes through the question IDs that
 * CommunityQuizQuestion lists for a quiz. Every query is a SQL string handed to an inherited
 * DBCenter helper.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPollInfo;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityPoll extends DBCenter {
    public static final String TABLE_NAME = "CommunityPoll";
    /**
     * Run through getTotal, this yields the highest PollID, which addItem takes as the new row's
     * ID.
     */
    public static final String GETID = "select max(PollID) from " + TABLE_NAME;

    public CommunityPoll() {
    }

    /**
     * Returns the new PollID when bReturn is true, 0 when it is false, and -1 if the transaction
     * does not start or the write fails; unlike CommunityPlay.addItem there is no fallback update.
     */
    public int addItem(String sDomainName, CommunityPollInfo info, boolean bReturn) {
        int nPollId = -1;
        if (this.startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {
            if (this.setItem(sDomainName, info, TABLE_NAME, null, true)) {
                if (bReturn) {
                    nPollId = this.getTotal(sDomainName, GETID);
                } else {
                    nPollId = 0;
                }
                info.PollID = nPollId;
            }
            this.endTransaction();
        }
        return nPollId;
    }

    public CommunityPollInfo updateItem(String sDomainName, CommunityPollInfo info, boolean bReturn) {
        // The row is matched by PollID alone, so info.PollID must already hold the stored ID;
        // CreateDate in info is replaced with the current time before the write.
        String sCondition = "PollID=" + info.PollID;
        info.CreateDate = Utilities.getTodayDateTime();
        if (!this.setItem(sDomainName, info, TABLE_NAME, sCondition, false)) {
            return null;
        }
        if (bReturn) {
            // With bReturn, the row is read back by PollID so the result holds stored values
            // rather than the caller's object.
            return (CommunityPollInfo) this.getItem(sDomainName, "select * from " + TABLE_NAME + " where " + sCondition, new CommunityPollInfo());
        } else {
            return info;
        }
    }

    public CommunityPollInfo getItem(String sDomainName, int nID) {
        String sSql = "select * from " + TABLE_NAME + " where PollID=" + nID;
        return (CommunityPollInfo) this.getItem(sDomainName, sSql, new CommunityPollInfo());
    }

    /**
     * nTableType chooses the joined table, its key column and its title column; for example 3
     * joins CommunityBlog on BlogID and exposes Subject as m_Title. Any value not listed,
     * including 5, falls to CommunityFile with Name.
     */
    public CommunityPollInfo getJoinedItem(String sDomainName, int nID, short nTableType) {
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
        } else if (nTableType == 16) {
            sTableName = "CommunityQuiz";
            sKeyId = "QuizID";
            sTitleName = "Title";
        } else if (nTableType == 9) {
            sTableName = "CommunityClub";
            sKeyId = "ClubID";
            sTitleName = "Title";
        } else if (nTableType == 7) {
            sTableName = "CommunityPage";
            sKeyId = "PageID";
            sTitleName = "Title";
        } else {
            sTableName = "CommunityFile";
            sKeyId = "FileID";
            sTitleName = "Name";
        }
        // The vote reaches the referenced record in two steps: first to CommunityPollItem by
        // PollItemID, then through that item's ReferenceID to the chosen table. Left outer joins
        // keep the vote when a link or the sender in CommunityUser is missing, leaving those m_
        // columns empty.
        String sSql = "select a.*,b." + sTitleName + " as m_Title,b.AccessMode as m_AccessMode,c.UserCode as m_UserCode";
        sSql += " from " + TABLE_NAME + " as a ";
        sSql += " left outer join CommunityPollItem as p on a.PollItemID=p.PollItemID";
        sSql += " left outer join " + sTableName + " as b on p.ReferenceID=b." + sKeyId;
        sSql += " left outer join CommunityUser as c on a.SenderID=c.UserId where a.PollID=" + nID;
        return (CommunityPollInfo) this.getItem(sDomainName, sSql, new CommunityPollInfo());
    }

    public int deleteItem(String sDomainName, int nId, int nUserId) {
        String sDeleteSql;
        // A non-negative nId removes that one vote; a negative one removes every vote sent by
        // nUserId.
        if (nId >= 0) {
            sDeleteSql = "delete from " + TABLE_NAME + " where PollID=" + nId;
        } else {
            sDeleteSql = "delete from " + TABLE_NAME + " where SenderID=" + nUserId;
        }
        return this.deleteItem(sDomainName, sDeleteSql);
    }

    /**
     * Removes all votes of one Type on one poll item; nReferenceId is compared with PollItemID,
     * not with the referenced record's ID.
     */
    public int deleteItem(String sDomainName, short nType, int nReferenceId) {
        String sDeleteSql = "delete from " + TABLE_NAME + " where Type=" + nType + " and PollItemID=" + nReferenceId;
        return this.deleteItem(sDomainName, sDeleteSql);
    }

    public int getTotal(String sDomainName, int nSenderId, int nPollItemId, String sSinceDate) {
        String sSql = "select count(*) from " + TABLE_NAME;
        String sCondition = "";
        // Filters apply only when positive or non-null and are chained with " and": sender 3 and
        // item 8 give "where SenderID=3 and PollItemID=8".
        if (nSenderId > 0) {
            sCondition += " SenderID=" + nSenderId;
        }
        if (nPollItemId > 0) {
            if (sCondition.length() > 0) {
                sCondition += " and";
            }
            sCondition += " PollItemID=" + nPollItemId;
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
     * Yields one row per distinct ChoiceBit with its vote count in m_Count; three votes with
     * ChoiceBit 1 and two with ChoiceBit 2 give two rows, counts 3 and 2.
     */
    public List getSummaryList(String sDomainName, int nPollItemId, short nType) {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("select ChoiceBit, count(*) as m_Count from " + TABLE_NAME);
        sbSql.append(" where PollItemID=" + nPollItemId);
        sbSql.append(" and Type=" + nType);
        sbSql.append(" group by ChoiceBit");
        return this.getList(sDomainName, sbSql.toString(), false, CommunityPollInfo.class);
    }

    public boolean isUserVotePoll(String sDomainName, int nSenderId, int nItemId, short nType) {
        String sSql = "select count(*) from " + TABLE_NAME;
        sSql += " where SenderID=" + nSenderId;
        sSql += " and Type=" + nType;
        // For other types, nItemId is a QuizID, and one vote on any of its questions is enough for
        // the method to return true.
        if (nType == 0) { // single poll
            sSql += " and PollItemID=" + nItemId;
        } else { // quiz
            sSql += " and PollItemID in (select QuestionID from CommunityQuizQuestion where QuizID=" + nItemId + ")";
        }
        return this.getTotal(sDomainName, sSql) > 0;

    }

    public List getQuizSummaryList(String sDomainName, int nQuizId) {
        StringBuffer sbSql = new StringBuffer();
        // Counts votes per question and choice; ordering by PollItemID then ChoiceBit keeps each
        // question's rows together.
        sbSql.append("select PollItemID,ChoiceBit, count(*) as m_Count from " + TABLE_NAME + " ");
        sbSql.append("where Type=1 and PollItemID in (select QuestionID from CommunityQuizQuestion where QuizID=" + nQuizId + ") ");
        sbSql.append("group by PollItemID,ChoiceBit order by PollItemID,ChoiceBit");
        return this.getList(sDomainName, sbSql.toString(), false, CommunityPollInfo.class);
    }

    /**
     * Lists one sender's votes that share a SequenceNo, in question order.
     */
    public List getQuizPollList(String sDomainName, int nSenderId, String sSequenceNo) {
        String sSql = "select * from " + TABLE_NAME;
        sSql += " where SenderID=" + nSenderId;
        sSql += " and SequenceNo='" + sqlLiteral(sSequenceNo) + "'";
        sSql += " order by PollItemID";
        return this.getList(sDomainName, sSql, false, CommunityPollInfo.class);
    }

    /**
     * Deletes every Type 1 vote on the quiz's questions and leaves votes of other types and the
     * questions themselves in place; returns whatever the inherited delete reports.
     */
    public int cleanVotes(String sDomainName, int nQuizId) {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("delete from " + TABLE_NAME + " ");
        sbSql.append("where Type=1 and PollItemID in (select QuestionID from CommunityQuizQuestion where QuizID=" + nQuizId + ") ");
        return this.deleteItem(sDomainName, sbSql.toString());
    }

    private static String sqlLiteral(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

    public static void main(String[] args) {
        // Only builds an instance; no query runs.
        new CommunityPoll();
    }
}
