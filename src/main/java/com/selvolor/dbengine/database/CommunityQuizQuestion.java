/*
 * Stores and reads quiz questions in the CommunityQuizQuestion table through DBCenter helpers, and
 * builds vote summaries for each question. getSummaryList loads a quiz's questions in QuestionID
 * order and fetches one vote summary list for the whole quiz from CommunityPoll. For each question
 * it walks the six choice bits, looking up counts in that list to build a JSON string. Deleting
 * questions also deletes their poll items, which is how CommunityQuiz's deletes reach votes.
 */
package com.selvolor.dbengine.database;

import com.selvolor.dbengine.model.CommunityPollInfo;
import com.selvolor.dbengine.model.CommunityQuizQuestionInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.Utilities;

import java.util.List;

public class CommunityQuizQuestion extends DBCenter {
	public static final String TABLE_NAME = "CommunityQuizQuestion";
	public static final String GETID = "select max(QuestionID) from "
			+ TABLE_NAME;

	/**
	 * info.Question must not be null. The condition combines the question text, with apostrophes
	 * turned into ``, and the quiz ID, and goes to setItem with the add flag. As in
	 * CommunityQuiz.addItem, the result is the largest QuestionID when bReturn is true, 0
	 * otherwise, and -1 on failure.
	 */
	public int addItem(String sDomainName, CommunityQuizQuestionInfo info,
			boolean bReturn) {
		int nQuestionId = -1;

		// begin DB transaction
		if (startTransaction(sDomainName, bReturn ? TABLE_NAME : null)) {

			String sCondition = "Question='"
					+ info.Question.replaceAll("'", "``") + "'" + " and "
					+ "QuizId=" + info.QuizID;

			if (setItem(sDomainName, info, TABLE_NAME, sCondition, true)) {
				if (bReturn) {
					nQuestionId = getTotal(sDomainName, GETID);
				} else {
					nQuestionId = 0;
				}
				info.QuestionID = nQuestionId;

			}

			endTransaction();
		}

		return nQuestionId;
	}

	/**
	 * Rewrites the row matching info.QuestionID with CreateDate set to now. It returns the reread
	 * row when bReturn is true, the passed object otherwise, and null if the write fails.
	 */
	public CommunityQuizQuestionInfo updateItem(String sDomainName,
			CommunityQuizQuestionInfo info, boolean bReturn) {
		String sCondition = "QuestionID=" + info.QuestionID;
		info.CreateDate = Utilities.getTodayDateTime();
		if (setItem(sDomainName, info, TABLE_NAME, sCondition, false)) {
			if (bReturn) {
				String sSql = "select * from " + TABLE_NAME + " where "
						+ sCondition;
				return (CommunityQuizQuestionInfo) getItem(sDomainName, sSql,
						new CommunityQuizQuestionInfo());
			} else
				return info;
		} else
			return null;
	}

	public CommunityQuizQuestionInfo getItem(String sDomainName, int nID) {
		String sSql = "select * from " + TABLE_NAME + " where QuestionID="
				+ nID;
		return (CommunityQuizQuestionInfo) getItem(sDomainName, sSql,
				new CommunityQuizQuestionInfo());
	}

	/**
	 * Serializes the question row read by getItem(String, int); when no row matches, null is
	 * passed to serialize2.
	 */
	public String getJsonItem(String sDomainName, int nId, boolean bIncludeTag) {
		CommunityQuizQuestionInfo qzInfo = getItem(sDomainName, nId);

		return JsonSerializer.serialize2(qzInfo);
	}

	/**
	 * A positive nId deletes that one question; otherwise every question of nQuizId is deleted,
	 * which CommunityQuiz.deleteItem gets by passing -1. After rows are removed, each affected
	 * question's poll items with code 1 are deleted by question ID.
	 */
	public int deleteItem(String sDomainName, int nId, int nQuizId) {
		String[] arId;
		String sIds = null;
		int nRet = 0;

		if (nId > 0) {
			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME
					+ " where QuestionID=" + nId);

			if (nRet > 0)
				sIds = Integer.toString(nId);
		} else {
			// IDs are fetched before the delete, because they are needed afterwards for the poll
			// cleanup.
			sIds = getIDs(sDomainName, "select QuestionID from " + TABLE_NAME
					+ " where QuizID=" + nQuizId);

			nRet = deleteItem(sDomainName, "delete from " + TABLE_NAME
					+ " where QuizID=" + nQuizId);
		}

		if (nRet > 0 && sIds != null) {
			arId = sIds.split(",");

			CommunityPoll dbPoll = new CommunityPoll();
			// Delete Quiz choice vote items
			for (int i = 0; i < arId.length; i++) {
				dbPoll.deleteItem(sDomainName, (short) 1, Utilities
						.getInt(arId[i], -1));
			}

		}

		return nRet;
	}

	/**
	 * Each condition part starts with a space, which is why "where" is appended without a trailing
	 * space; quiz 7 gives "where QuizID=7".
	 */
	public int getTotal(String sDomainName, int nQuizId, String sSinceDate) {
		String sSql = "select count(*) from " + TABLE_NAME;
		String sCondition = "";

		if (nQuizId > 0)
			sCondition += " QuizID=" + nQuizId;
		if (sSinceDate != null) {
			if (sCondition.length() > 0)
				sCondition += " and";

			sCondition += " CreateDate>='"
					+ sSinceDate.replace("\\", "\\\\").replace("'", "''") + "'";
		}
		if (sCondition.length() > 0)
			sSql += " where" + sCondition;

		return getTotal(sDomainName, sSql);
	}

	public List getList(String sDomainName, int nQuizId, int nPage,
			int nMaxPerPage) {
		String sSql = "select * from " + TABLE_NAME;

		if (nQuizId > 0)
			sSql += " where QuizID=" + nQuizId;

		// Page 3 at 5 per page starts at row 15; getSummaryList passes -1 as the page size, which
		// keeps the start at 0.
		int nStartRow = 0;
		if (nMaxPerPage > 0)
			nStartRow = nPage * nMaxPerPage;

		return getList(sDomainName, sSql, "QuestionID", "ASC",
				nStartRow, nMaxPerPage, false,
				CommunityQuizQuestionInfo.class);
	}

	/*
	 * Returns the quiz questions; each one gets a JSON summary of its vote
	 * counts in m_sJsonPercents, similar to this:
	 * {"Question": "139700", "Choice":[{"Bit": "1", "Count": "2"},
	 * {"Bit": "4", "Count": "2"}],"Total": "4"}
	 */
	public List getSummaryList(String sDomainName, int nQuizId) {

		// Retrieves Question List
		List ltQuestion = getList(sDomainName, nQuizId, 0, -1);

		// Retrieves poll summary Questions List
		CommunityPoll db = new CommunityPoll();
		// Fetched once for the quiz and reused for every question, so each question costs only a
		// scan of this list rather than a query.
		List ltPoll = db.getQuizSummaryList(sDomainName, nQuizId);

		for (int i = 0; i < ltQuestion.size(); i++) {
			CommunityQuizQuestionInfo qqInfo = (CommunityQuizQuestionInfo) ltQuestion
					.get(i);
			qqInfo.m_sJsonPercents = getJsonPercents(ltPoll, qqInfo);

		}
		return ltQuestion;
	}

	private String getJsonPercents(List ltPoll, CommunityQuizQuestionInfo qqInfo) {
		int nTotalChoice = 0, nTotalCount = 0;
		StringBuffer sbJsonResult = new StringBuffer();

		sbJsonResult.append("{\"Question\": " + "\"" + qqInfo.QuestionID
				+ "\"" + ", \"Choice\":["); // append question section

		// There are only 6 bits to test
		for (int j = 0; j < 6; j++) {
			// Tests bits 1, 2, 4, 8, 16 and 32; ChoiceBits 6 lists bits 2 and 4, and any set bit
			// above 32 is ignored.
			int nBit = 1 << j;
			// ChoiceBits contains nBit
			if ((qqInfo.ChoiceBits & nBit) != 0) {
				int nCount = getBitCount(ltPoll, qqInfo.QuestionID, nBit);
				// Total is the sum of the listed choices' counts. A comma goes before every choice
				// item except the first.
				nTotalCount += nCount;
				if (nTotalChoice > 0) // insert a comma before each Choice item except
										// the first one
					sbJsonResult.append(",");

				sbJsonResult.append("{\"Bit\": " + "\"" + nBit + "\""
						+ ", \"Count\": " + "\"" + nCount + "\"" + "}");
				nTotalChoice++;
			}

		}

		sbJsonResult.append("],\"Total\": " + "\"" + nTotalCount + "\"" + "}");

		return sbJsonResult.toString();
	}

	/**
	 * Returns the count of the first summary whose PollItemID is the question and whose ChoiceBit
	 * matches. It returns 0 when none does, so a choice nobody picked still appears with count 0.
	 */
	private int getBitCount(List ltPoll, int nQuestionId, int nBit) {
		for (int k = 0; k < ltPoll.size(); k++) {
			CommunityPollInfo plInfo = (CommunityPollInfo) ltPoll.get(k);

			if (plInfo.PollItemID == nQuestionId && plInfo.ChoiceBit == nBit)
				return plInfo.m_Count;
		}

		return 0;
	}

	/**
	 * Only constructs an instance.
	 */
	public static void main(String[] args) {
		new CommunityQuizQuestion();
	}

}
