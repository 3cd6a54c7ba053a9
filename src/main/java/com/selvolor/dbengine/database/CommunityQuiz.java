/*
 * Stores and reads quiz rows in the CommunityQuiz table for a domain through the inherited
 * DBCenter helpers, building each SQL string by concatenation. Stored Tag values are wrapped in
 * commas, and readers copy them into m_Tag without the outer commas. Deleting quizzes also deletes
 * their talk-back items and, through CommunityQuizQuestion, their questions and question votes,
 * while cleanVotes clears votes but keeps the quiz. List methods turn a page number and page size
 * into a start row and order results by CreateDate, newest first.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityQuiz extends DBCenter {

	public static final String TABLE_NAME = "CommunityQuiz";
	public static final String GETID = "select max(QuizID) from CommunityQuiz";

	/**
	 * Inserts the quiz and, when bReturn is true, takes its new ID as the largest QuizID, read
	 * before the transaction ends; startTransaction gets the table name only in that case. A
	 * successful insert without bReturn gives 0. The result is -1 if the transaction does not
	 * start or the insert fails, and it is also written into info.QuizID.
	 */
	public int addItem(String sDomainName, CommunityQuizInfo info,
			boolean bReturn) {
		int nQuizId = -1;

		// begin DB transaction
		if (startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {
			// Tag is rebuilt from m_Tag before the write, so the stored column follows the edited
			// tag text.
			info.Tag = getTags(info.m_Tag);

			if (setItem(sDomainName, info, TABLE_NAME, null, true)) {
				if (bReturn)
					nQuizId = getTotal(sDomainName, GETID);
				else
					nQuizId = 0;
				info.QuizID = nQuizId;
			}

			endTransaction();
		}

		return nQuizId;
	}

	/**
	 * Rewrites the row matching info.QuizID, setting CreateDate to the current time and LastAction
	 * to 1. With bReturn the row is read back from the table; otherwise the passed object is
	 * returned. Null means the write failed.
	 */
	public CommunityQuizInfo updateItem(String sDomainName,
			CommunityQuizInfo info, boolean bReturn) {
		String sCondition = "QuizID=" + info.QuizID;
		info.CreateDate = Utilities.getTodayDateTime();
		info.Tag = getTags(info.m_Tag); // update Tag
		info.LastAction = 1;// LastAction to 1
		if (setItem(sDomainName, info, TABLE_NAME, sCondition, false)) {
			if (bReturn) {
				String sSql = "select * from " + TABLE_NAME + " where "
						+ sCondition;
				return (CommunityQuizInfo) getItem(sDomainName, sSql,
						new CommunityQuizInfo());
			} else
				return info;
		} else
			return null;
	}

	/**
	 * Returns true only when the update reports at least one changed row, so an unknown QuizID
	 * gives false.
	 */
	public boolean setReferenceID(String sDomainName, int nID, int nReferenceID) {
		String sUpdateItemSql = "update " + TABLE_NAME + " set ReferenceID="
				+ nReferenceID + " where QuizID=" + nID;
		return updateItem(sDomainName, sUpdateItemSql) > 0;
	}

	public CommunityQuizInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where QuizID=" + nID;
		CommunityQuizInfo qzInfo = (CommunityQuizInfo) getItem(sDomainName,
				sSql, new CommunityQuizInfo());

		// Drops the first and last character of Tag, so ",math,quiz," becomes "math,quiz" in
		// m_Tag; a Tag of two characters or fewer leaves m_Tag as it was.
		if (qzInfo != null && qzInfo.Tag != null && qzInfo.Tag.length() > 2)
			qzInfo.m_Tag = qzInfo.Tag.substring(1, qzInfo.Tag.length() - 1);

		return qzInfo;
	}

	/**
	 * Serializes the row read by getItem(String, int); when no row matches, null is passed to
	 * serialize2.
	 */
	public String getJsonItem(String sDomainName, int nId, boolean bIncludeTag) {
		CommunityQuizInfo qzInfo = getItem(sDomainName, nId);

		if (qzInfo != null && bIncludeTag) {
			if (qzInfo.Tag != null && qzInfo.Tag.length() > 2)
				qzInfo.m_Tag = qzInfo.Tag.substring(1, qzInfo.Tag.length() - 1);
		}

		return JsonSerializer.serialize2(qzInfo);
	}

	/**
	 * Picks the rows to delete by the first usable key: nId when it is zero or more, else nUserId
	 * when positive, else nClubId when positive. With none of these, nothing is deleted and 0 is
	 * returned, so callers deleting by user or club must pass a negative nId.
	 */
	public int deleteItem(String sDomainName, int nId, int nUserId,
			int nClubId) {
		String[] arId;
		String sIds = null;
		int nRet = 0;

		if (nId >= 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME
					+ " where QuizID=" + nId);

			if (nRet > 0)
				sIds = Integer.toString(nId);
		} else if (nUserId > 0) {
			// The quiz IDs are read before the delete, because the rows are gone afterwards and
			// the IDs are needed for the child cleanup below.
			sIds = getIDs(sDomainName, "select QuizID from " + TABLE_NAME
					+ " where UserID=" + nUserId);

			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME
					+ " where UserID=" + nUserId);

		} else if (nClubId > 0) {
			sIds = getIDs(sDomainName, "select QuizID from " + TABLE_NAME
					+ " where PostToID=" + nClubId);

			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME
					+ " where PostToID=" + nClubId);
		}

		// Child cleanup runs only when some quiz row was removed; sIds is a comma-separated ID
		// list, and an entry that fails to parse becomes -1.
		if (nRet > 0 && sIds != null) {
			arId = sIds.split(",");

			CommunityTalkBack dbTalk = new CommunityTalkBack();
			CommunityQuizQuestion dbQuestion = new CommunityQuizQuestion();

			// For each removed quiz, deletes its talk-back items with code 16, then all its
			// questions. Passing -1 as the question ID makes CommunityQuizQuestion.deleteItem
			// select by QuizID, which also removes those questions' poll items.
			for (int i = 0; i < arId.length; i++) {
				// Delete Quiz TalkBack item
				dbTalk.deleteItem(sDomainName, (short) 16,
						Utilities.getInt(arId[i],-1));
				
				// Quiz Question. All Quiz Questions will be deleted.
				dbQuestion.deleteItem(sDomainName, -1, Utilities.getInt(arId[i],-1));
			}
		}

		return nRet;
	}
	
	/**
	 * Removes the quiz's talk-back items with code 16 and its poll votes, but keeps the quiz and
	 * its questions. The result reflects only whether CommunityPoll.cleanVotes reported more than
	 * 0.
	 */
	public boolean cleanVotes(String domainName, int qzId) {
		
		// delete quiz Talkback votes
		CommunityTalkBack dbTalk = new CommunityTalkBack();
		dbTalk.deleteItem(domainName, (short) 16, qzId);

		// delete quiz Poll answers
		CommunityPoll dbPoll = new CommunityPoll();

		int nRet = dbPoll.cleanVotes(domainName, qzId);
		
		return (nRet > 0);
	}

	/**
	 * Adds a filter only for a positive nUserId, a positive nAccessMode and a non-null sSinceDate,
	 * joined with "and". For example, user 5 with access mode 2 gives "where  UserID=5 and
	 * AccessMode=2", and with no filters the whole table is counted.
	 */
	public int getTotal(String sDomainName, int nUserId, short nAccessMode,
			String sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME;
		String sCondition = "";

		if (nUserId > 0)
			sCondition += " UserID=" + nUserId;

		if (nAccessMode > 0) {
			if (sCondition.length() > 0)
				sCondition += " and";

			sCondition += " AccessMode=" + nAccessMode;
		}

		if (sSinceDate != null) {
			if (sCondition.length() > 0)
				sCondition += " and";

			// Backslashes and single quotes are doubled so the date text stays inside its SQL
			// string literal.
			sCondition += " CreateDate>='"
					+ sSinceDate.replace("\\", "\\\\").replace("'", "''") + "'";
		}

		if (sCondition.length() > 0)
			sSql += " where " + sCondition;

		return getTotal(sDomainName, sSql);
	}

	/**
	 * The user filter depends on nUserId. A positive value with bFriends selects the friends'
	 * quizzes from the last seven days, and a positive value without bFriends selects the user's
	 * own quizzes. A value of 0 selects premium users' quizzes, or all users' quizzes when there
	 * are none. A negative value adds no user filter.
	 */
	public List getList(String sDomainName, int nUserId, int nPage,
			int nMaxPerPage, int nAccessMode, short nSortField,
			boolean bIncludeTag, boolean bFriends) {

		String sSql = "select * from " + TABLE_NAME;

		if (nUserId > 0) {
			if (bFriends) {
				// Get Friends list
				CommunityUser db = new CommunityUser();
				String sFriendIds = db.getFriendIds(sDomainName, nUserId);

				// With no friends there is nothing to query, and null is returned instead of a
				// list, so callers must check for null.
				if (sFriendIds.length() == 0)
					return null;

				sSql += " where UserID in (" + sFriendIds + ")";

				// Get friend's quizes since date
				// Limit Q&A only within 7 days
				String sWeekBeforeDate = Utilities.getOldDate(7).substring(0,
						10)
						+ " 00:00:01";
				// The cutoff is the first 10 characters of getOldDate(7), the date part, with the
				// time 00:00:01, so quizzes count from the start of that day.
				sSql += " and CreateDate>='" + sWeekBeforeDate + "'";

			} else
				sSql += " where UserID=" + nUserId;
		} else if (nUserId == 0) {
			// for Main page, only retrieves quizzes of premium users
			CommunityUser db = new CommunityUser();
			String sPremiumIds = db.getPremiumUserIds(sDomainName);

			if (sPremiumIds != null && sPremiumIds.length() > 0)
				sSql += " where UserID in (" + sPremiumIds + ")";
		}

		// #########################################
		// Determine accessMode
		String sSubCond = Utilities.getAccessModeQuery2("AccessMode",
				nAccessMode);

		if (sSubCond.length() > 0) {
			// Whether to start with "where" or "and" is decided by searching the SQL built so far
			// for " where ".
			if (sSql.indexOf(" where ") != -1)
				sSql += " and " + sSubCond;
			else
				sSql += " where " + sSubCond;
		}

		// #########################################
		// Determine whether nPage is MainPage, ProfilePage or FeedPage
		if (nPage == -1000) // profile page
			nPage = 0;
		else {
			// Reached for any page other than -1000, the profile page, which is read as page 0 and
			// keeps club posts. Here club posts are filtered out with PostToID=0 unless
			// nAccessMode is 1.
			if (nAccessMode != 1)
				if (sSql.indexOf(" where ") != -1)
					sSql += " and PostToID=0";
				else
					sSql += " where PostToID=0";
		}
		// ###########################################

		int nStartRow = 0;
		// The start row is page times page size, so page 2 at 10 per page starts at row 20; a page
		// size of 0 or less keeps the start at 0.
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;

		// #############################################

		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC",
				nStartRow, nMaxPerPage, false, CommunityQuizInfo.class);

		// Expects getList to have returned a list; each m_Tag gets the Tag without its outer
		// commas, as in getItem(String, int).
		if (bIncludeTag) {
			for (int i = 0; i < ltInfo.size(); i++) {
				CommunityQuizInfo qzInfo = (CommunityQuizInfo) ltInfo.get(i);

				if (qzInfo.Tag != null && qzInfo.Tag.length() > 2)
					qzInfo.m_Tag = qzInfo.Tag.substring(1,
							qzInfo.Tag.length() - 1);
			}
		}

		return ltInfo;
	}

	/**
	 * Finds a user's public quizzes (AccessMode=1); an nAnonymous of -1 and a negative nSearchMode
	 * skip those filters. The tag is matched as ",tag," inside the comma-wrapped Tag column, so
	 * "math" matches ",math,quiz," but not ",mathematics,".
	 */
	public List getFindList(String sDomainName, int nUserId, int nAnonymous,
			int nSearchMode, String sSearchTag) {
		String sSql = "select * from " + TABLE_NAME + " where UserID="
				+ nUserId + " and AccessMode=1"; // Must be public

		if (nAnonymous != -1)
			sSql += " and Anonymous=" + nAnonymous;

		if (nSearchMode >= 0)
			sSql += " and Mode=" + nSearchMode;

		if (sSearchTag != null && sSearchTag.length() > 0)
			sSql += " and Tag like " + "'%," + sSearchTag.replace("\\", "\\\\").replace("'", "''")
					+ ",%'";

		return getList(sDomainName, sSql, false, CommunityQuizInfo.class);
	}

	public List getListByClubs(String sDomainName, int nUserId, int nClubId,
			int nPage, int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		// PostToID>0 limits results to quizzes posted to clubs. Because the query already has a
		// where clause, later filters always join with "and". Unlike getList, the access-mode
		// clause comes from getAccessModeQuery.
		String sSql = "select * from " + TABLE_NAME + " where PostToID>0";

		if (nUserId > 0)
			sSql += " and UserID=" + nUserId;

		if (nClubId > 0)
			sSql += " and PostToID=" + nClubId;

		// #########################################
		// Determine accessMode
		String sSubCond = Utilities.getAccessModeQuery("AccessMode",
				nAccessMode);

		if (sSubCond.length() > 0)
			sSql += " and " + sSubCond;

		// #########################################

		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;

		List ltInfo = getList(sDomainName, sSql, "CreateDate", "DESC",
				nStartRow, nMaxPerPage, false, CommunityQuizInfo.class);

		if (bIncludeTag) {
			for (int i = 0; i < ltInfo.size(); i++) {
				CommunityQuizInfo qzInfo = (CommunityQuizInfo) ltInfo.get(i);

				if (qzInfo.Tag != null && qzInfo.Tag.length() > 2)
					qzInfo.m_Tag = qzInfo.Tag.substring(1,
							qzInfo.Tag.length() - 1);
			}
		}

		return ltInfo;
	}

	/**
	 * Only constructs an instance; nothing else runs.
	 */
	public static void main(String[] args) {
		new CommunityQuiz();
	}
}
