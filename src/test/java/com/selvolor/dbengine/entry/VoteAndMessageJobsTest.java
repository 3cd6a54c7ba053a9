/*
 * Exercises quizzes, polls, private messages and talk-backs through Service, inheriting g_service,
 * the member g_member, the club g_nClubId and assertDone from ContentJobsBase. Quiz and poll votes
 * both go through addPoll: Type 1 votes belong to a quiz attempt, named by the SequenceNo of a
 * talk-back, and Type 0 votes to a poll item attached to a blog. Each test signs up the extra
 * members it needs, and counts that other tests can change are read before they are compared.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPollInfo;
import com.selvolor.dbengine.model.CommunityPollItemInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityQuizQuestionInfo;
import com.selvolor.dbengine.model.CommunityTalkBackInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;

import java.util.List;

import org.junit.Test;

public class VoteAndMessageJobsTest extends ContentJobsBase {

	/**
	 * Builds a question with ChoiceBits 3, so choices 1 and 2 match the texts Yes and No, and with
	 * answer 1.
	 */
	private static CommunityQuizQuestionInfo addQuestion(int nQuizId, String sQuestion) {
		CommunityQuizQuestionInfo info = CommunityQuizQuestionInfo.getInstance(true);
		info.QuizID = nQuizId;
		info.Question = sQuestion;
		info.ChoiceBits = 3;
		info.ChoiceTexts = "Yes|No";
		info.Answer = 1;
		Service.Result ret = g_service.addQuizQuestion(info);
		assertDone(ret);
		// Reading it back gives the stored QuestionID that votes and updates below refer to.
		return g_service.getQuizQuestion(ret.m_nKeyId);
	}

	/** A vote on a poll item (Type 0) or on a quiz question (Type 1, in the attempt sSequenceNo). */
	private static void vote(int nSenderId, int nItemId, int nChoiceBit, int nType, String sSequenceNo) {
		CommunityPollInfo info = CommunityPollInfo.getInstance(true);
		info.PollItemID = nItemId;
		info.SenderID = nSenderId;
		info.ChoiceBit = nChoiceBit;
		info.Type = (short)nType;
		// SequenceNo ties a quiz vote to its attempt; poll votes pass null.
		info.SequenceNo = sSequenceNo;
		assertDone(g_service.addPoll(info));
	}

	@Test
	public void quizIsTakenSummedUpAndItsVotesCleaned() {
		// The unique tag lets getRandomQuiz find only this quiz, whatever other tests stored.
		String sTag = "quiz" + System.nanoTime();
		CommunityQuizInfo quiz = CommunityQuizInfo.getInstance(true);
		quiz.UserID = g_member.UserID;
		quiz.Title = "Capitals";
		quiz.AccessMode = 1;
		quiz.Mode = 0;
		quiz.Anonymous = 1;
		quiz.m_Tag = sTag;
		Service.Result ret = g_service.addQuiz(quiz);
		assertDone(ret);
		int nQuizId = ret.m_nKeyId;
		CommunityQuizInfo saved = g_service.getQuiz(g_member.UserID, nQuizId);
		saved.Title = "Capitals of Europe";
		assertDone(g_service.updateQuiz(saved));
		assertEquals("Capitals of Europe", g_service.getQuiz(g_member.UserID, nQuizId).Title);
		assertEquals(nQuizId, g_service.getRandomQuiz(g_member.UserID, 1, 0, sTag).QuizID);
		// Changing the third argument from 0 to 1 no longer matches this quiz.
		assertNull(g_service.getRandomQuiz(g_member.UserID, 1, 1, sTag));
		// the anonymous flag asked for is the one matched
		assertNull(g_service.getRandomQuiz(g_member.UserID, 0, 0, sTag));

		CommunityQuizQuestionInfo q1 = addQuestion(nQuizId, "Paris is in France?");
		CommunityQuizQuestionInfo q2 = addQuestion(nQuizId, "Rome is in Spain?");
		// the same question twice in a quiz is refused
		assertEquals(1051, g_service.addQuizQuestion(q1).getErrorNo());
		q2.AnwserDesc = "It is in Italy.";
		// The answer moves from 1 to 2 and the update must keep it, as the reread checks.
		q2.Answer = 2;
		assertDone(g_service.updateQuizQuestion(q2));
		assertEquals(2, g_service.getQuizQuestion(q2.QuestionID).Answer);
		// The total counts this quiz's two questions, and the list's first entry is the first
		// question added.
		assertEquals(2, g_service.getQuizQuestionTotal(nQuizId));
		assertEquals(q1.QuestionID, ((CommunityQuizQuestionInfo)g_service.getQuizQuestionList(g_member.UserID, nQuizId, 0, 10).get(0)).QuestionID);
		// no quiz id lists the questions of every quiz
		assertFalse(g_service.getQuizQuestionList(g_member.UserID, 0, 0, 10).isEmpty());

		// a member takes the quiz: one talk-back for the attempt, one vote a question
		CommunityUserInfo taker = signUp("taker");
		// The check is by quiz id, not question id: before the attempt the taker has no Type 1
		// vote on it.
		assertFalse(g_service.isUserVotePoll(taker.UserID, nQuizId, (short)1));
		CommunityTalkBackInfo attempt = CommunityTalkBackInfo.getInstance(true);
		attempt.UserID = g_member.UserID;
		attempt.SenderID = taker.UserID;
		// TableType 16 ties the talk-back to the quiz as one attempt; its SequenceNo then goes
		// into each vote.
		attempt.TableType = 16;
		attempt.ReferenceID = nQuizId;
		attempt.AccessMode = 1;
		attempt.SequenceNo = "S" + System.nanoTime();
		assertDone(g_service.addTalkBack(attempt));
		vote(taker.UserID, q1.QuestionID, 1, 1, attempt.SequenceNo);
		vote(taker.UserID, q2.QuestionID, 2, 1, attempt.SequenceNo);
		assertTrue(g_service.isUserVotePoll(taker.UserID, nQuizId, (short)1));
		// The latest result gives the taker's two votes of this attempt, in question order, one
		// ChoiceBit each.
		List lt = g_service.getLatestQuizResult(taker.UserID, nQuizId);
		assertEquals(2, lt.size());
		assertEquals(1, ((CommunityPollInfo)lt.get(0)).ChoiceBit);
		assertEquals(2, ((CommunityPollInfo)lt.get(1)).ChoiceBit);
		// The first question's summary counts each choice bit, here 1 vote on bit 1 and 0 on bit
		// 2, for a total of 1.
		lt = g_service.getQuizQuestionSummary(nQuizId);
		assertEquals("{\"Question\": \"" + q1.QuestionID + "\", \"Choice\":[{\"Bit\": \"1\", \"Count\": \"1\"},"
				+ "{\"Bit\": \"2\", \"Count\": \"0\"}],\"Total\": \"1\"}", ((CommunityQuizQuestionInfo)lt.get(0)).m_sJsonPercents);

		// Cleaning removes the quiz's votes, so the taker no longer counts as voted and the
		// summary total is 0, while the questions stay.
		assertTrue(g_service.cleanVotes(nQuizId));
		assertFalse(g_service.isUserVotePoll(taker.UserID, nQuizId, (short)1));
		assertTrue(((CommunityQuizQuestionInfo)g_service.getQuizQuestionSummary(nQuizId).get(0)).m_sJsonPercents.endsWith("\"Total\": \"0\"}"));

		assertDone(g_service.deleteQuizQuestion(q2.QuestionID));
		assertEquals(1, g_service.getQuizQuestionTotal(nQuizId));
		assertEquals(1, g_service.getQuizTotal(g_member.UserID, (short)1));
		assertEquals(1, g_service.getQuizList(g_member.UserID, 0, 10, (short)1, (short)0, true, false).size());
		CommunityQuizInfo posted = CommunityQuizInfo.getInstance(true);
		posted.UserID = g_member.UserID;
		// PostToID posts the quiz to the club, where getQuizListByClub finds it.
		posted.PostToID = g_nClubId;
		posted.Title = "Club quiz";
		assertDone(g_service.addQuiz(posted));
		assertEquals("Club quiz", ((CommunityQuizInfo)g_service.getQuizListByClub(0, g_nClubId, 0, 10, 0, false).get(0)).Title);
		// Deleting the quiz also removes its remaining question, so the total drops from 1 to 0.
		assertDone(g_service.deleteQuiz(g_member.UserID, nQuizId));
		assertEquals(0, g_service.getQuizQuestionTotal(nQuizId));
		assertNull(g_service.getQuiz(g_member.UserID, nQuizId));
	}

	@Test
	public void pollOnAnItemCountsEachChoice() {
		CommunityBlogInfo blog = CommunityBlogInfo.getInstance(true);
		blog.UserID = g_member.UserID;
		blog.Subject = "Poll me";
		int nBlogId = g_service.addBlog(blog).m_nKeyId;
		// A blog without a poll item gives a blank item with PollItemID -1; updatePollItem stores
		// it and returns the new id, which later lookups for the blog return.
		CommunityPollItemInfo item = g_service.getPollItem((short)3, nBlogId);
		assertEquals(-1, item.PollItemID);
		item.UserID = g_member.UserID;
		item = g_service.updatePollItem(item);
		assertTrue(item.PollItemID > 0);
		assertEquals(item.PollItemID, g_service.getPollItem((short)3, nBlogId).PollItemID);

		CommunityUserInfo voter = signUp("voter");
		assertFalse(g_service.isUserVotePoll(voter.UserID, item.PollItemID, (short)0));
		// Both members vote for bit 2, so the summary has one row, for bit 2, with a count of 2.
		for (int nSender : new int[] {voter.UserID, g_member.UserID})
			vote(nSender, item.PollItemID, 2, 0, null);
		assertTrue(g_service.isUserVotePoll(voter.UserID, item.PollItemID, (short)0));
		List lt = g_service.getPollSummary(item.PollItemID, (short)0);
		assertEquals(1, lt.size());
		assertEquals(2, ((CommunityPollInfo)lt.get(0)).ChoiceBit);
		assertEquals(2, ((CommunityPollInfo)lt.get(0)).m_Count);
	}

	@Test
	public void messagesAreSentReadListedCleanedAndDeleted() {
		CommunityUserInfo sender = signUp("sender");
		CommunityUserInfo receiver = signUp("receiver");
		CommunityMessageInfo info = CommunityMessageInfo.getInstance(true);
		info.SendUserID = sender.UserID;
		info.ReceiveUserID = receiver.UserID;
		info.Subject = "Hi";
		info.Content = "Hello there";
		info.Category = "inbox";
		assertDone(g_service.sendMessage(info));
		// sendMessage writes the new id back into info.
		int nId = info.MessageID;
		assertEquals(1, g_service.getMessageTotal(receiver.UserID));
		// The five-argument list with 0 finds the new message, while the four-argument list finds
		// nothing until readMessage has run.
		List lt = g_service.getMessageList(receiver.UserID, 0, 10, "inbox", (short)0);
		assertEquals(1, lt.size());
		assertEquals("Hi", ((CommunityMessageInfo)lt.get(0)).Subject);
		assertTrue(g_service.getMessageList(receiver.UserID, 0, 10, "inbox").isEmpty());

		// Reading sets ReadFlag to 1 and a ReadDate, and the four-argument list then returns the
		// message.
		g_service.readMessage(receiver.UserID, nId);
		CommunityMessageInfo read = g_service.getMessage(receiver.UserID, nId);
		assertEquals(1, read.ReadFlag);
		assertNotNull(read.ReadDate);
		assertEquals(1, g_service.getMessageList(receiver.UserID, 0, 10, "inbox").size());
		read.Category = "saved";
		assertDone(g_service.updateMessage(read));
		assertEquals("saved", g_service.getMessage(receiver.UserID, nId).Category);
		// Once read and moved to saved, the message no longer counts in the receiver's total.
		assertEquals(0, g_service.getMessageTotal(receiver.UserID));

		// cleaning removes read messages only
		info.MessageID = -1;
		info.Category = "saved";
		assertDone(g_service.sendMessage(info));
		// The return is the number removed: the read message is gone, and the unread one is left
		// for deleteMessage.
		assertEquals(1, g_service.cleanMssage(receiver.UserID, "saved", 0));
		assertNull(g_service.getMessage(receiver.UserID, nId));
		assertDone(g_service.deleteMessage(receiver.UserID, info.MessageID));
		assertNull(g_service.getMessage(receiver.UserID, info.MessageID));
	}

	@Test
	public void talkBacksOnAnItemAreAddedJoinedEditedListedAndDeleted() {
		CommunityBlogInfo blog = CommunityBlogInfo.getInstance(true);
		blog.UserID = g_member.UserID;
		blog.Subject = "Talk about me";
		blog.AccessMode = 1;
		int nBlogId = g_service.addBlog(blog).m_nKeyId;
		CommunityUserInfo talker = signUp("talker");
		// The total is read first because other tests add talk-backs for the same member.
		int nTotal = g_service.getTalkBackTotal(g_member.UserID);
		int[] arId = new int[2];
		for (int i = 0; i < arId.length; i++) {
			CommunityTalkBackInfo info = CommunityTalkBackInfo.getInstance(true);
			info.UserID = g_member.UserID;
			info.SenderID = talker.UserID;
			// TableType 3 with the blog's id as ReferenceID attaches each talk-back to the blog.
			info.TableType = 3;
			info.ReferenceID = nBlogId;
			info.AccessMode = 1;
			info.TextMessage = "Nice post " + i;
			assertDone(g_service.addTalkBack(info));
			arId[i] = info.TalkID;
		}
		assertEquals(nTotal + 2, g_service.getTalkBackTotal(g_member.UserID));
		List lt = g_service.getTalkBackList(0, 0, 10, (short)3, nBlogId, (short)1);
		assertEquals(2, lt.size());
		// The joined view carries the referenced blog's Subject as m_Title and its AccessMode as
		// m_AccessMode.
		CommunityTalkBackInfo joined = g_service.getJoinedTalkBack(arId[0], (short)3);
		assertEquals("Talk about me", joined.m_Title);
		assertEquals(1, joined.m_AccessMode);

		CommunityTalkBackInfo saved = g_service.getTalkBack(g_member.UserID, arId[0]);
		saved.TextMessage = "Great post";
		assertDone(g_service.updateTalk(saved));
		assertEquals("Great post", g_service.getTalkBack(g_member.UserID, arId[0]).TextMessage);
		// Only the edited talk-back changes; the second keeps its text.
		assertEquals("Nice post 1", g_service.getTalkBack(g_member.UserID, arId[1]).TextMessage);

		assertDone(g_service.deleteTalbBack(g_member.UserID, arId[0]));
		assertNull(g_service.getTalkBack(g_member.UserID, arId[0]));
		// After the delete, the blog's list holds only the other talk-back.
		assertEquals(1, g_service.getTalkBackList(0, 0, 10, (short)3, nBlogId, (short)0).size());
	}
}
