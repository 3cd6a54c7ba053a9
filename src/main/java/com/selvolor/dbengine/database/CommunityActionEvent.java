/*
 * Records and reads a per-user activity feed: each row in the CommunityActionEvent table points at
 * a content record in another community table through a numeric TableType and a ReferenceID.
 * addItem first deletes any earlier row for the same content, then writes a new one inside a
 * transaction; it skips content that was posted to a club. The listing and counting methods build
 * WHERE clauses from optional filters, where a zero or negative argument means no filter, and page
 * results by CreateDate descending. getEventItemList reads the content tables directly through one
 * UNION query, getDetail loads the record behind a feed row, and getUrlListByDateFrame turns those
 * records into URLs.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityActionEventInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.UrlMethod;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * TableType codes are shared by every method here and map to content tables: 1 favorite, 2 shop, 3
 * blog, 4 QA, 5 file, 6 message, 7 page, 16 quiz and 18 track. The UNION feed also emits 8 for
 * user relations, 9 for clubs, 10 for club groups and 14 for talk-backs.
 */
public class CommunityActionEvent extends DBCenter
{
    /**
     * Used to build the SQL for the feed table itself; the content tables are named inline as
     * literals.
     */
    public static final String TABLE_NAME = "CommunityActionEvent";

    public CommunityActionEvent()
    {
    }

    /**
     * Returns true without writing anything when the content has a positive PostToID. Otherwise it
     * returns whether setItem succeeded, or false if no transaction could be started.
     */
    public boolean addItem(String sDomainName, CommunityActionEventInfo info)
    {
        //--items posted to a club are not recorded
        int nPostID = getPostToID(sDomainName, info.TableType, info.ReferenceID);
        // getPostToID returns -1 for any type it does not map, so those types always pass this
        // check and are recorded.
        if (nPostID > 0) { return true; }
        // A reply is recorded against its parent, so the delete and insert below both use the
        // parent's id. This mutates the caller's info object.
        if (info.m_nParentID > 0) { info.ReferenceID = info.m_nParentID; }
        //--Delete old reference--
        deleteItemByTableType(sDomainName, info.TableType, info.ReferenceID);
        //---------------------
        boolean bRet = false;
        if (startTransaction(sDomainName, null))
        {
            // endTransaction runs right after this, whatever setItem returned.
            bRet = setItem(sDomainName, info, TABLE_NAME, null, true);
            endTransaction();
        }
        return bRet;
    }

    /**
     * Loads one feed row by its ActionID primary key.
     */
    public CommunityActionEventInfo getItem(String sDomainName, int nID)
    {
        String sSql = "select * from " + TABLE_NAME + " where ActionID=" + nID;
        return (CommunityActionEventInfo) getItem(sDomainName, sSql, new CommunityActionEventInfo());
    }

    /**
     * A non-negative nId deletes that single row and ignores nUserId. A negative nId deletes every
     * feed row of nUserId instead; for example, nId -1 with nUserId 42 clears all of user 42's
     * rows.
     */
    public int deleteItem(String sDomainName, int nId, int nUserId)
    {
        int nRet = 0;
        if (nId >= 0)
        {
            nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where ActionID=" + nId);
        }
        else
        {
            nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME + " where UserID=" + nUserId);
        }
        return nRet;
    }

    /**
     * Looks up the PostToID column of the content record. Only types 1, 2, 3, 4, 5 and 7 are
     * mapped; every other type gets -1 and runs no query.
     */
    public int getPostToID(String sDomainName, short nTableType, int nKeyId)
    {
        String sSql = null;
        if (nTableType == 1)
            sSql = "select PostToID from CommunityFavorite where FavoriteID=" + nKeyId;
        else if (nTableType == 2)
            sSql = "select PostToID from CommunityShop where ShopID=" + nKeyId;
        else if (nTableType == 3)
            sSql = "select PostToID from CommunityBlog where BlogID=" + nKeyId;
        else if (nTableType == 4)
            sSql = "select PostToID from CommunityQA where QAID=" + nKeyId;
        else if (nTableType == 7)
            sSql = "select PostToID from CommunityPage where PageID=" + nKeyId;
        else if (nTableType == 5)
            sSql = "select PostToID from CommunityFile where FileID=" + nKeyId;

        if (sSql != null)
            return getID(sDomainName, sSql);
        else
            return -1;
    }

    /**
     * Passing -1 for both user and parent selects the last branch of the full overload, so every
     * row for this type and reference is removed whoever owns it.
     */
    public int deleteItemByTableType(String sDomainName, short nTableType, int nKeyId)
    {
        return deleteItemByTableType(sDomainName, nTableType, nKeyId, -1, -1);
    }

    public int deleteItemByTableType(String sDomainName, short nTableType, int nKeyId, int nUserId, int nParentId)
    {
        // The parent branch applies only to blogs (3) and QA (4). It ignores nKeyId and removes
        // the rows for every child this user wrote under the parent. For example, parent 10 and
        // user 5 first select the user's BlogIDs with ParentID 10, then delete the type-3 rows
        // whose ReferenceID is in that list.
        if (nParentId > 0 && (nTableType == 3 || nTableType == 4))
        {
            String sSql = "";
            if (nTableType == 3)
            {
                sSql = "select BlogID from CommunityBlog where ParentID=" + nParentId + " and UserID=" + nUserId;
            }
            else
            {
                sSql = "select QAID from CommunityQA where ParentID=" + nParentId + " and UserID=" + nUserId;
            }
            String sIds = getIDs(sDomainName, sSql);
            // An empty id list returns 0 before any delete runs, so no statement with an empty "in
            // ()" list is ever built.
            if (sIds != null && sIds.length() > 0)
            {
                return deleteItem(sDomainName, "delete from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID in (" + sIds + ")");
            }
            else
            {
                return 0;
            }
        }
        else if (nUserId > 0)
        {
            return deleteItem(sDomainName, "delete from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nKeyId + " and UserID=" + nUserId);
        }
        else
        {
            return deleteItem(sDomainName, "delete from " + TABLE_NAME + " where TableType=" + nTableType + " and ReferenceID=" + nKeyId);
        }
    }

    /**
     * Counts feed rows. Each positive filter adds one clause, joined with "and". For example, user
     * 5, type 3 and key 0 give "UserID=5 and TableType=3", plus the access-mode clause when
     * getAccessModeQuery returns a non-empty string.
     */
    public int getTotal(String sDomainName, int nUserId, short nTableType, int nKeyId, short nAccessMode)
    {
        String sSql = "select count(*) from " + TABLE_NAME;
        //--
        String sCondition = "";
        //--
        if (nUserId > 0)
        {
            sCondition = "UserID=" + nUserId;
        }
        //--
        if (nTableType > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += "TableType=" + nTableType;
        }
        //--
        if (nKeyId > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += "ReferenceID=" + nKeyId;
        }
        //--
        String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
        if (sSubCond.length() > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += sSubCond;
        }
        //--
        if (sCondition.length() > 0)
        {
            // With no filters at all, the count covers the whole table.
            sSql += " where " + sCondition;
        }
        //--
        return getTotal(sDomainName, sSql);
    }

    /**
     * Turns a date-frame code into bounds for the String overload. 1 is today, 2 is yesterday, 3
     * keeps only an upper bound two days back, and 4 runs from seven days ago to today. Any other
     * code leaves both bounds null.
     */
    public List getEventItemList(String sDomainName, int nPage, int nMaxPerPage, int nUserId, short nTableType, int nPostToId, short nAccessMode, int nListType, short nDateFrame)
    {
        String sFromDate = null;
        String sToDate = null;

        if (nDateFrame == 1)
        {
            sFromDate = sToDate = Utilities.getTodayDate(true);
        }
        else if (nDateFrame == 2)
        {
            sFromDate = sToDate = Utilities.getYesterdayDate(true);
        }
        else if (nDateFrame == 3)
        {
            sFromDate = null;
            // substring keeps only the first ten characters of the returned date string.
            sToDate = Utilities.getOldDate(2).substring(0, 10);
        }
        else if (nDateFrame == 4)
        {
            sFromDate = Utilities.getOldDate(7).substring(0, 10);
            sToDate = Utilities.getTodayDate(true);
        }
        //--
        return getEventItemList(sDomainName, nPage, nMaxPerPage, nUserId, nTableType, nPostToId, nAccessMode, nListType, sFromDate, sToDate);
    }

    /**
     * Builds the feed from the content tables themselves, not from the feed table. Each SELECT
     * labels its rows with a constant TableType and aliases its key as ReferenceID, so all rows
     * share the CommunityActionEventInfo shape. The friend id list is fetched once here and reused
     * by several branches.
     */
    public List getEventItemList(String sDomainName, int nPage, int nMaxPerPage, int nUserId, short nTableType, int nClubId, short nAccessMode, int nListType, String sDateFrom, String sDateTo)
    {
        //--
        String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
        String sDateRange = Utilities.buildDateRangeSql("CreateDate", sDateFrom, sDateTo);
        //--
        CommunityUserRelation db = new CommunityUserRelation();
        String sFriendIds = db.getFriendIds2(sDomainName, nUserId, 1);
        //--
        String sCondition = "";
        // With no club, access mode 0 asks for a broad view: the user's own rows, friends' rows
        // that are not posted to a club and pass access mode 1, and rows posted to any club of the
        // user that pass access mode 1. The outer parentheses keep these alternatives together
        // before the "and" clauses that follow.
        if (nClubId <= 0)
        {
            if (nAccessMode == 0)
            {
                sCondition = "(UserID=" + nUserId;
                if (sFriendIds != null && sFriendIds.length() > 0)
                {
                    sCondition += " or (UserID in (" + sFriendIds + ") and PostToID=0 and " + Utilities.getAccessModeQuery("AccessMode", 1) + ")";
                }
                //---
                CommunityClubGroup dbGroup = new CommunityClubGroup();
                String sClubIds = dbGroup.getAllClubIdsByUser(sDomainName, nUserId);
                if (sClubIds != null && sClubIds.length() > 0)
                {
                    sCondition += " or (PostToID in (" + sClubIds + ") and " + Utilities.getAccessModeQuery("AccessMode", 1) + ")";
                }
                //---
                sCondition += ") ";
            }
            else
            {
                // Any non-zero access mode narrows the view to the user's own rows that are not
                // posted to a club, further filtered by that mode's clause.
                sCondition = "UserID=" + nUserId + " and PostToID=0";
                if (sSubCond.length() > 0)
                {
                    if (sCondition.length() > 0) { sCondition += " and "; }
                    sCondition += sSubCond;
                }
            }
        }
        else
        {
            // Inside a club, a row shows if it was posted there and is either the user's own or
            // has AccessMode 1.
            sCondition = "PostToID=" + nClubId;
            sCondition += " and (UserID=" + nUserId + " or AccessMode=" + 1 + ")";
        }
        //--
        if (sDateRange != null)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += sDateRange;
        }
        //--
        StringBuffer sbSql = new StringBuffer();
        // In SQL a UNION combines the SELECT blocks by position and drops duplicate rows, so every
        // block must list its columns in the same order.
        if (nTableType <= 0 || nTableType == 1)
        {
            sbSql.append("SELECT 1 as TableType,FavoriteID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityFavorite where " + sCondition);
            //--
            if (nClubId <= 0)
            {
                // Outside a club view, favorites are kept only if they are unposted or posted to a
                // club whose AutoFeed is not 1.
                sbSql.append(" and (PostToID=0 or PostToID in (select ClubID from CommunityClub where AutoFeed<>1))");
            }
            //--
        }
        //--
        if (nTableType <= 0 || nTableType == 3)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 3 as TableType,BlogID as ReferenceID,UserID,Subject as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityBlog where " + sCondition);
            //--
            sbSql.append("\n UNION \n");
            sbSql.append("SELECT 3 as TableType,BlogID as ReferenceID,UserID,Subject as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityBlog where ParentID in (Select BlogID from CommunityBlog where UserID=" + nUserId);
            sbSql.append(" and PostToId=" + nClubId);
            if (sSubCond.length() > 0)
            {
                sbSql.append(" and " + sSubCond);
            }
            sbSql.append(")");
            if (sDateRange != null)
            {
                sbSql.append(" and " + sDateRange);
            }
        }
        //--
        if (nTableType <= 0 || nTableType == 2)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 2 as TableType,ShopID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityShop where " + sCondition);
        }
        //--
        if (nTableType <= 0 || nTableType == 4)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 4 as TableType,QAID as ReferenceID,UserID,Subject as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityQA where " + sCondition);
            //--
            sbSql.append("\n UNION \n");
            sbSql.append("SELECT 4 as TableType,QAID as ReferenceID,UserID,Subject as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityQA where ParentID in (Select QAID from CommunityQA where UserID=" + nUserId);
            sbSql.append(" and PostToId=" + nClubId);
            if (sSubCond.length() > 0)
            {
                sbSql.append(" and " + sSubCond);
            }
            sbSql.append(")");
            if (sDateRange != null)
            {
                sbSql.append(" and " + sDateRange);
            }
        }
        //--
        if (nTableType <= 0 || nTableType == 7)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 7 as TableType,PageID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
            // Only pages that have RSSXML content are included.
            sbSql.append("FROM CommunityPage where " + sCondition + " and RSSXML is not null");
        }
        //--
        if (nTableType <= 0 || nTableType == 5)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 5 as TableType,FileID as ReferenceID,UserID,Name as Event,AccessMode,LastAction,CreateDate ");
            // Only files with UsageType 1 are included.
            sbSql.append("FROM CommunityFile where " + sCondition + " and UsageType=1");
        }
        //--
        if (nTableType <= 0 || nTableType == 16)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 16 as TableType,QuizID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityQuiz where " + sCondition);
        }
        //--
        if (nTableType <= 0 || nTableType == 18)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            sbSql.append("SELECT 18 as TableType,TrackID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
            sbSql.append("FROM CommunityTrack where " + sCondition);
        }
        //--
        if (nTableType <= 0 || nTableType == 14)
        {
            if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
            // Talk-backs reuse their own TableType column as the Event text and SenderID as the
            // user, and they put a constant 0 in the LastAction position.
            sbSql.append("SELECT 14 as TableType,TalkID as ReferenceID,SenderID as UserID,TableType as Event,AccessMode,0,CreateDate ");
            sbSql.append("FROM CommunityTalkBack where " + sCondition);
        }
        //--
        if (nClubId <= 0)
        {
            if (nTableType <= 0 || nTableType == 9)
            {
                if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
                sbSql.append("SELECT 9 as TableType,ClubID as ReferenceID,UserID,Title as Event,AccessMode,LastAction,CreateDate ");
                // This block lists clubs the user owns or that friends own with access mode 1. It
                // uses its own condition instead of sCondition, because it has no PostToID filter.
                sbSql.append("FROM CommunityClub where (UserID=" + nUserId);
                if (sFriendIds != null && sFriendIds.length() > 0)
                {
                    sbSql.append(" or (UserID in (" + sFriendIds + ") and " + Utilities.getAccessModeQuery("AccessMode", 1) + ")");
                }
                sbSql.append(")");
                if (sSubCond.length() > 0)
                {
                    sbSql.append(" and " + sSubCond);
                }
                if (sDateRange != null)
                {
                    sbSql.append(" and " + sDateRange);
                }
            }
            //--
            if (nTableType <= 0 || nTableType == 10)
            {
                if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
                // Club-group rows carry ClubID as the Event and report fixed AccessMode and
                // LastAction values of 1.
                sbSql.append("SELECT 10 as TableType,GroupID as ReferenceID,UserID,ClubID as Event,1 as AccessMode,1 as LastAction,CreateDate ");
                sbSql.append("FROM CommunityClubGroup where ");
                if (nAccessMode == 0)
                {
                    sbSql.append("(UserID=" + nUserId);
                    if (sFriendIds != null && sFriendIds.length() > 0)
                    {
                        sbSql.append(" or UserID in (" + sFriendIds + ")");
                    }
                    sbSql.append(")");
                }
                else
                {
                    sbSql.append("UserID=" + nUserId);
                }
                if (sDateRange != null)
                {
                    sbSql.append(" and " + sDateRange);
                }
            }
            //--
            if (nTableType <= 0 || nTableType == 8)
            {
                if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
                // In relation rows, OwnerID fills the Event column and FriendType fills the
                // AccessMode column. With access mode 0, the user's relations with FriendType
                // below 10 are included; any other mode includes only FriendType 1. Relations of
                // friends are included only with FriendType 1.
                sbSql.append("SELECT 8 as TableType,RelationID as ReferenceID,UserID,OwnerID as Event,FriendType as AccessMode,1 as LastAction,CreateDate ");
                sbSql.append("FROM CommunityUserRelation where ((OwnerID=" + nUserId);
                if (nAccessMode == 0)
                {
                    sbSql.append(" and FriendType<10)");
                }
                else
                {
                    sbSql.append(" and FriendType=1)");
                }
                if (sFriendIds != null && sFriendIds.length() > 0)
                {
                    sbSql.append(" or (UserID in (" + sFriendIds + ") and FriendType=1)");
                }
                sbSql.append(")");
                if (sDateRange != null)
                {
                    sbSql.append(" and " + sDateRange);
                }
            }
            //--
            if (nAccessMode == 0)
            {
                if (sbSql.length() > 0) { sbSql.append("\n UNION \n"); }
                sbSql.append("SELECT 6 as TableType,MessageID as ReferenceID,ReceiveUserID as UserID,Subject as Event,8 as AccessMode,LastAction,CreateDate ");
                sbSql.append("FROM CommunityMessage where Category='inbox' and ReceiveUserID=" + nUserId);
                if (sDateRange != null)
                {
                    sbSql.append(" and " + sDateRange);
                }
            }
        }
        //--
        int nStartRow = 0;
        // Paging is zero-based: page 2 with 20 per page starts at row 40. A non-positive
        // nMaxPerPage keeps the start at row 0.
        if (nMaxPerPage > 0)
        {
            nStartRow = nPage * nMaxPerPage;
        }
        // The whole UNION is handed to getList together with CreateDate and DESC, so the ordering
        // applies to the combined rows.
        return getList(sDomainName, sbSql.toString(), "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityActionEventInfo.class);
    }

    /**
     * Reads feed rows, with nListType choosing whose rows count. An unmatched list type adds no
     * user filter, so only the type, key, access and date clauses apply.
     */
    public List getList(String sDomainName, int nPage, int nMaxPerPage, int nUserId, short nTableType, int nKeyId, short nAccessMode, int nListType, String sDateFrom, String sDateTo)
    {
        String sSql = "select * from " + TABLE_NAME;
        //--
        String sCondition = "";
        //--
        if (nListType == 0)
        {
            if (nUserId > 0)
            {
                sCondition = "UserID=" + nUserId;
            }
        }
        else if (nListType == 1)      // friend list
        {
            // If the user has no friends, or nUserId is not positive, no user clause is set, and
            // the list is not limited to any users.
            if (nUserId > 0)
            {
                CommunityUserRelation db = new CommunityUserRelation();
                String sFriendIds = db.getFriendIds2(sDomainName, nUserId, 1);
                if (sFriendIds != null && sFriendIds.length() > 0)
                {
                    sCondition = "UserID in (" + sFriendIds + ")";
                }
            }
        }
        else if (nListType == 2)        //--user 1 only
        {
            sCondition = "UserID=1";
        }
        else if (nListType == 3)        //--me, my friends & user 1
        {
            String sUserIds = "";
            if (nUserId > 0)
            {
                sUserIds = "" + nUserId;
            }
            if (nUserId > 0)
            {
                CommunityUserRelation db = new CommunityUserRelation();
                String sFriendIds = db.getFriendIds2(sDomainName, nUserId, 1);
                if (sFriendIds != null && sFriendIds.length() > 0)
                {
                    if (sUserIds.length() > 0)
                    {
                        sUserIds += ",";
                    }
                    sUserIds += sFriendIds;
                }
            }
            if (sUserIds.length() > 0)
            {
                sUserIds += ",";
            }
            sUserIds += "1";
            //---
            sCondition = "UserID in (" + sUserIds + ")";
        }
        else if (nListType == 4)        //--premium users
        {
            // If no premium ids come back, no user clause is added.
            CommunityUser db = new CommunityUser();
            String sUserIds = db.getPremiumUserIds(sDomainName);
            if (sUserIds != null && sUserIds.length() > 0)
            {
                sCondition = "UserID in (" + sUserIds + ")";
            }
        }
        else if (nListType == 5 || nListType == 50 || nListType == 500) //my club member list
        {
            // List types 5, 50 and 500 select include flags 4, 2 and 1 for getMemberIds.
            short nIncludeFlag = 4;
            if (nListType == 50)
            {
                nIncludeFlag = 2;
            }
            else if (nListType == 500)
            {
                nIncludeFlag = 1;
            }
            //--
            String sUserIds = CommunityClub.getMemberIds(sDomainName, nUserId, nIncludeFlag);
            if (sUserIds != null && sUserIds.length() > 0)
            {
                sCondition = "UserID in (" + sUserIds + ")";
            }
            else
            {
                //--no member in my club
                // With no members the method returns an empty list at once and runs no query.
                return new ArrayList();
            }
        }
        //--
        if (nTableType > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += "TableType=" + nTableType;
        }
        //--
        if (nKeyId > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += "ReferenceID=" + nKeyId;
        }
        //--
        String sSubCond = Utilities.getAccessModeQuery("AccessMode", nAccessMode);
        if (sSubCond.length() > 0)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += sSubCond;
        }
        //--
        String sDateRange = Utilities.buildDateRangeSql("CreateDate", sDateFrom, sDateTo);
        if (sDateRange != null)
        {
            if (sCondition.length() > 0) { sCondition += " and "; }
            sCondition += sDateRange;
        }
        //--
        if (sCondition.length() > 0)
        {
            sSql += " where " + sCondition;
        }
        //--
        int nStartRow = 0;
        if (nMaxPerPage > 0)
        {
            nStartRow = nPage * nMaxPerPage;
        }
        //--
        return getList(sDomainName, sSql, "CreateDate", "DESC", nStartRow, nMaxPerPage, false, CommunityActionEventInfo.class);
    }

    /**
     * Takes nUserId before nPage, an order that differs from getList, so callers must watch the
     * argument order. Here frame 3 spans seven days ago to two days ago, which differs from frame
     * 3 in getEventItemList. Codes other than 1 to 4 leave both bounds null.
     */
    public List getListByDateFrame(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode, int nListType, short nDateFrame)
    {
        //--
        String sFromDate = null;
        String sToDate = null;
        //--
        if (nDateFrame == 1)          //today
        {
            sFromDate = sToDate = Utilities.getTodayDate(true);
        }
        else if (nDateFrame == 2)          //yesterday
        {
            sFromDate = sToDate = Utilities.getYesterdayDate(true);
        }
        else if (nDateFrame == 3)    //from 7 days ago to 2 days ago
        {
            sFromDate = Utilities.getOldDate(7).substring(0, 10);
            sToDate = Utilities.getOldDate(2).substring(0, 10);
        }
        else if (nDateFrame == 4)   //7 days
        {
            sFromDate = Utilities.getOldDate(7).substring(0, 10);
            sToDate = Utilities.getTodayDate(true);
        }
        return getList(sDomainName, nPage, nMaxPerPage, nUserId, nTableType, nKeyId, nAccessMode, nListType, sFromDate, sToDate);
    }

    public List getTodayList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode, int nListType)
    {
        // Frame 1 passes today's date as both bounds.
        return getListByDateFrame(sDomainName, nUserId, nPage, nMaxPerPage, nTableType, nKeyId, nAccessMode, nListType, (short) 1);
    }

    public List getYesterdayList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode, int nListType)
    {
        // Frame 2 passes yesterday's date as both bounds.
        return getListByDateFrame(sDomainName, nUserId, nPage, nMaxPerPage, nTableType, nKeyId, nAccessMode, nListType, (short) 2);
    }

    public List getThisWeekList(String sDomainName, int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode, int nListType)
    {
        // Uses frame 3, which covers seven days ago through two days ago and not the last two
        // days.
        return getListByDateFrame(sDomainName, nUserId, nPage, nMaxPerPage, nTableType, nKeyId, nAccessMode, nListType, (short) 3);
    }

    /**
     * nClubId fills the user-id slot of getListByDateFrame. The type -1 and key -1 arguments turn
     * off those filters.
     */
    public List getUrlListByDateFrame(String sDomainName, int nClubId, int nPage, int nMaxPerPage, short nAccessMode, int nListType, short nDateFrame, UrlMethod urlm)
    {
        // Each feed row is resolved through getDetail, and its author through dbUser, before urlm
        // builds the URL. Rows that getDetail cannot map are skipped, so the result can be shorter
        // than ltAction.
        List ltAction = getListByDateFrame(sDomainName, nClubId, nPage, nMaxPerPage, (short) -1, -1, nAccessMode, nListType, nDateFrame);
        List ltUrl = new ArrayList();
        CommunityUserInfo urInfo = null;
        CommunityUser dbUser = new CommunityUser();
        for (int i = 0; i < ltAction.size(); i++)
        {
            // A failure on one row is printed and that row is skipped; the loop goes on with the
            // rest.
            try
            {
                CommunityActionEventInfo info = (CommunityActionEventInfo) ltAction.get(i);
                Object objInfo = getDetail(sDomainName, info);
                if (objInfo != null)
                {
                    String sUrl = "";
                    if (info.TableType == 1)
                    {
                        CommunityFavoriteInfo ftInfo = (CommunityFavoriteInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, ftInfo.UserID, null, null);
                        sUrl = urlm.getUrlFavorite(ftInfo, urInfo);
                    }
                    else if (info.TableType == 2)
                    {
                        CommunityShopInfo spInfo = (CommunityShopInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, spInfo.UserID, null, null);
                        sUrl = urlm.getUrlShop(spInfo, urInfo);
                    }
                    else if (info.TableType == 3)
                    {
                        CommunityBlogInfo bgInfo = (CommunityBlogInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, bgInfo.UserID, null, null);
                        sUrl = urlm.getUrlBlog(bgInfo, urInfo);
                    }
                    else if (info.TableType == 4)
                    {
                        CommunityQAInfo qaInfo = (CommunityQAInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, qaInfo.UserID, null, null);
                        sUrl = urlm.getUrlQA(qaInfo, urInfo);
                    }
                    else if (info.TableType == 7)
                    {
                        CommunityPageInfo pgInfo = (CommunityPageInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, pgInfo.UserID, null, null);
                        sUrl = urlm.getUrlPage(pgInfo, urInfo);
                    }
                    else if (info.TableType == 5)
                    {
                        CommunityFileInfo flInfo = (CommunityFileInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, flInfo.UserID, null, null);
                        sUrl = urlm.getUrlFile(flInfo, urInfo);
                    }
                    else if (info.TableType == 16)
                    {
                        CommunityQuizInfo qzInfo = (CommunityQuizInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, qzInfo.UserID, null, null);
                        sUrl = urlm.getUrlQuiz(qzInfo, urInfo);
                    }
                    else if (info.TableType == 18)
                    {
                        CommunityTrackInfo trackInfo = (CommunityTrackInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, trackInfo.UserID, null, null);
                        sUrl = urlm.getUrlTrack(trackInfo, urInfo);
                    }
                    else //--MESSAGE
                    {
                        CommunityMessageInfo mgInfo = (CommunityMessageInfo) objInfo;
                        urInfo = dbUser.getItem(sDomainName, mgInfo.SendUserID, null, null);
                        sUrl = urlm.getUrlMessage(mgInfo, urInfo);
                    }
                    //--
                    ltUrl.add(sUrl);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        //--
        return ltUrl;
    }

    /**
     * Maps the row's TableType to a table, a key column and an empty info object for getItem to
     * fill, then selects by ReferenceID. Types 8, 9, 10 and 14 are not mapped and return null.
     */
    public Object getDetail(String sDomainName, CommunityActionEventInfo info)
    {
        String sSql = "";
        //--
        String sTableName = null;
        String sKeyId = null;
        Object infoObject = null;
        //--
        if (info.TableType == 1)
        {
            sTableName = "CommunityFavorite";
            sKeyId = "FavoriteID";
            infoObject = new CommunityFavoriteInfo();
        }
        else if (info.TableType == 2)
        {
            sTableName = "CommunityShop";
            sKeyId = "ShopID";
            infoObject = new CommunityShopInfo();
        }
        else if (info.TableType == 3)
        {
            sTableName = "CommunityBlog";
            sKeyId = "BlogID";
            infoObject = new CommunityBlogInfo();
        }
        else if (info.TableType == 4)
        {
            sTableName = "CommunityQA";
            sKeyId = "QAID";
            infoObject = new CommunityQAInfo();
        }
        else if (info.TableType == 7)
        {
            sTableName = "CommunityPage";
            sKeyId = "PageID";
            infoObject = new CommunityPageInfo();
        }
        else if (info.TableType == 5)
        {
            sTableName = "CommunityFile";
            sKeyId = "FileID";
            infoObject = new CommunityFileInfo();
        }
        else if (info.TableType == 16)
        {
            sTableName = "CommunityQuiz";
            sKeyId = "QuizID";
            infoObject = new CommunityQuizInfo();
        }
        else if (info.TableType == 18)
        {
            sTableName = "CommunityTrack";
            sKeyId = "TrackID";
            infoObject = new CommunityTrackInfo();
        }
        else if (info.TableType == 6)
        {
            sTableName = "CommunityMessage";
            sKeyId = "MessageID";
            infoObject = new CommunityMessageInfo();
        }
        //--
        if (sTableName == null) { return null; }
        //--
        sSql = "select * from " + sTableName + " where " + sKeyId + "=" + info.ReferenceID;
        return getItem(sDomainName, sSql, infoObject);
    }
}
