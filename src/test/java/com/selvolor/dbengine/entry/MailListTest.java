/*
 * Tests Service's lookup of template letters and its mail-list jobs: add, update and delete, plus
 * their error numbers. Rows go straight into AutoResponse, AutoResponseLetter and NewsLetterGroup
 * through TestRoot.sql and are removed in finally blocks. TestMail.start is called first, so the
 * welcome letter sent by addMailList can be read back and checked.
 */
package com.selvolor.dbengine.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.selvolor.dbengine.TestMail;
import com.selvolor.dbengine.TestRoot;
import com.selvolor.dbengine.model.CommunityMailListInfo;

import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Letters of the "E-Mail Templates" group: by Subject for getTemplateContent, and by Name
 * "MailList-<group>" for the welcome letter of a mail-list group.
 */
public class MailListTest {

	@BeforeClass
	public static void start() throws Exception {
		TestMail.start();
	}

	/** The AutoID of the site's "E-Mail Templates" group of letters, made when there is none. */
	private static int templateGroup() throws Exception {
		// The insert with "where not exists" adds the group only when no row has that name, so
		// repeated runs share one group. The name is passed twice, once for the insert and once
		// for the check.
		TestRoot.sql("insert into AutoResponse (Name, CreateDate) select ?, now() from dual"
				+ " where not exists (select AutoID from AutoResponse where Name=?)", "E-Mail Templates", "E-Mail Templates");
		return TestRoot.sql("select AutoID from AutoResponse where Name=?", "E-Mail Templates");
	}

	@Test
	public void templateContentIsFoundBySubjectWithItsTagsRestored() throws Exception {
		String sSubject = "Template " + System.nanoTime();
		// The content is stored with its tags escaped as &lt; and &gt;, and getTemplateContent
		// must hand it back with real angle brackets.
		int nLetterId = TestRoot.sql("insert into AutoResponseLetter (AutoID, Subject, Content, CreateDate) values (?, ?, ?, now())",
				templateGroup(), sSubject, "&lt;p&gt;Dear [$name$]&lt;/p&gt;");
		try {
			assertEquals("<p>Dear [$name$]</p>", Service.getTemplateContent(sSubject));
			// A subject with no matching letter gives null.
			assertNull(Service.getTemplateContent("Other " + sSubject));
		} finally {
			TestRoot.sql("delete from AutoResponseLetter where LetterID=?", nLetterId);
		}
	}

	@Test
	public void addingToAMailListSendsTheGroupsWelcomeLetter() throws Exception {
		long n = System.nanoTime();
		String sGroup = "Readers" + n;
		// The value each insert returns is used as the new GroupID. The second group shows later
		// that one address can join two lists.
		int nGroupId = TestRoot.sql("insert into NewsLetterGroup (Name) values (?)", sGroup);
		int nGroupId2 = TestRoot.sql("insert into NewsLetterGroup (Name) values (?)", "Other" + sGroup);
		// The letter's Name, "MailList-" followed by the group name, is what makes it the group's
		// welcome letter.
		int nLetterId = TestRoot.sql("insert into AutoResponseLetter (AutoID, Name, Subject, Content, CreateDate) values (?, ?, ?, ?, now())",
				templateGroup(), "MailList-" + sGroup, "Welcome to " + sGroup, "<p>Welcome</p>");
		try {
			Service service = new Service();
			assertEquals(sGroup, service.getMailGroupName(nGroupId));
			CommunityMailListInfo info = new CommunityMailListInfo();
			info.GroupID = nGroupId;
			info.EMail = "reader" + n + "@test.example";
			info.Yourname = "Reader";
			Service.Result ret = service.addMailList(info);
			assertEquals(ret.getError(), 0, ret.getErrorNo());
			MimeMessage msg = TestMail.received(info.EMail, 0);
			assertEquals("Welcome to " + sGroup, msg.getSubject());
			// The sender is the site's service address, not the subscriber's.
			assertEquals("service@community.example", msg.getFrom()[0].toString());
			assertEquals("<p>Welcome</p>", msg.getContent());
			// Adding the same address to the same group again is refused with 301.
			assertEquals(301, service.addMailList(info).getErrorNo());
			// The same address on a second list gets a key of its own.
			info.GroupID = nGroupId2;
			assertNotEquals(ret.m_nKeyId, service.addMailList(info).m_nKeyId);
			info.GroupID = nGroupId;

			// The update finds the row by NewslID, so the key from the first add is set here.
			info.NewslID = ret.m_nKeyId;
			info.Yourname = "Renamed";
			info.Subscribe = 1;
			CommunityMailListInfo newInfo = (CommunityMailListInfo)service.updateMailList(info).getInfoObject();
			assertEquals("Renamed", newInfo.Yourname);
			assertEquals(1, newInfo.Subscribe);
			// The returned info carries the group name filled in from GroupID.
			assertEquals(sGroup, newInfo.m_GroupName);

			assertEquals(0, service.deleteMailList(info.NewslID).getErrorNo());
			// After a delete, a second delete gives 1071, an update of the removed row gives 1069,
			// and an add to group -1 gives 1201.
			assertEquals(1071, service.deleteMailList(info.NewslID).getErrorNo());
			assertEquals(1069, service.updateMailList(info).getErrorNo());
			info.GroupID = -1;
			assertEquals(1201, service.addMailList(info).getErrorNo());
			assertNull(service.getMailGroupName(-1));
		} finally {
			TestRoot.sql("delete from AutoResponseLetter where LetterID=?", nLetterId);
			// Both groups are removed, including the second one used for the duplicate address.
			TestRoot.sql("delete from NewsLetterGroup where GroupID in (?, ?)", nGroupId, nGroupId2);
		}
	}
}
