/*
 * Checks the mails sent by two scheduled jobs, reading them back through TestMail, which start()
 * starts before any test. One mail follows a stored file; the other is the member notification
 * driven by an AutoResponse row and its letter. The notification test inserts its rows by SQL,
 * runs the job twice and removes the job and rows in finally.
 */
package com.selvolor.dbengine.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestMail;
import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.email.EmailPackage;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.usernotify.AutoResponseMessage;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mails the scheduled tasks send: after a file is stored, and the member notification. */
public class MailTaskTest {

	@BeforeClass
	public static void start() throws Exception {
		TestMail.start();
	}

	@Test
	public void storedFileIsFollowedByItsMail() throws Exception {
		String sTo = "stored" + System.nanoTime() + "@test.example";
		CommunityFileInfo info = new CommunityFileInfo();
		// A unique MD5 keeps this file apart from files added by other runs.
		info.MD5 = "mailtask" + System.nanoTime();
		info.Name = "note.txt";
		info.m_btContent = "stored text".getBytes(StandardCharsets.UTF_8);
		EmailPackage ep = new EmailPackage();
		ep.m_ltTo.add(sTo);
		ep.m_sFrom = "files@test.example";
		ep.m_sSubject = "Your file is stored";
		ep.m_sContent = "note.txt";
		// The mail rides on the file info, and uploadToS3withEmail sends it once the upload is
		// done.
		info.m_EmailPackage = ep;
		Service service = new Service();
		assertEquals(0, service.addFile(info).getErrorNo());
		service.uploadToS3withEmail(info);

		MimeMessage msg = TestMail.received(sTo, 30);
		assertEquals("Your file is stored", msg.getSubject());
		assertEquals("files@test.example", msg.getFrom()[0].toString());
	}

	@Test
	public void memberNotificationMovesTheStartDateAndMailsTheSampleLetter() throws Exception {
		String sTo = "notify" + System.nanoTime() + "@test.example";
		// Without a Member Notification row there is no job to create, so createJob returns null.
		assertNull(UserNotifyTask.createJob("member.hostsite.example"));
		int nAutoId = TestRoot.sql("insert into AutoResponse (Name, FromEmail, ToEmail, StartDate, CreateDate) values (?, ?, ?, ?, now())",
				"Member Notification", "notice@test.example", sTo, "2020-01-01 08:00:00");
		int nLetterId = TestRoot.sql("insert into AutoResponseLetter (AutoID, Subject, Content, Day, CreateDate) values (?, ?, ?, ?, now())",
				nAutoId, "News for you", "Dear [$name$]:[$messages$]", 7);
		Scheduler scheduler = Manager.getInstance().getScheduler();
		String sJobId = null;
		try {
			sJobId = UserNotifyTask.createJob("member.hostsite.example");
			assertNotNull(sJobId);
			assertTrue(scheduler.startJobNow(sJobId, true, 30));
			MimeMessage msg = TestMail.received(sTo, 0);
			assertEquals("News for you", msg.getSubject());
			assertEquals("notice@test.example", msg.getFrom()[0].toString());
			// The placeholders [$name$] and [$messages$] are replaced by the member's name and a
			// list of counts.
			assertEquals("Dear Member Name:<ul><li>12 messages are not read.<br></li>"
					+ "<li>There are 3 members who add you to be friend.<br></li><li>You got 5 comments for your blogs.<br></li>"
					+ "<li>You got 5 answers for your questions.<br></li></ul>", msg.getContent());
			String sStartDate = new AutoResponseMessage().getResponse(Service.getDomainName()).StartDate;
			assertEquals(LocalDate.now().plusDays(7).toString(), sStartDate.substring(0, 10));

			// The next run comes before the new start date: no letter, the date stays.
			assertTrue(scheduler.startJobNow(sJobId, true, 30));
			// The second run sent nothing, so the address still has one mail.
			assertEquals(1, TestMail.count(sTo));
			assertEquals(sStartDate, new AutoResponseMessage().getResponse(Service.getDomainName()).StartDate);
		} finally {
			if (sJobId != null) scheduler.removeJob(sJobId);
			TestRoot.sql("delete from AutoResponseLetter where LetterID=?", nLetterId);
			TestRoot.sql("delete from AutoResponse where AutoID=?", nAutoId);
		}
	}
}
