/*
 * Sends mail through Service.sendEmail to a local SMTP test server and checks what arrives:
 * headers, HTML body and an attachment for a direct send, a single-part body for a queued send,
 * port 25 when the server is given without a port, and sign-in with right and wrong credentials.
 * The server address from TestMail.start is kept in a static field. Tests that point Service at
 * another server or other credentials put it back in a finally block, so later tests still reach
 * the shared server.
 */
package com.selvolor.dbengine.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selvolor.dbengine.TestMail;
import com.selvolor.dbengine.entry.Service;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class EmailQueueTest {
	/**
	 * Address of the shared test server, handed back to setEmailServer by each test that changes
	 * the mail server.
	 */
	private static String g_sIpPort;

	@BeforeClass
	public static void startSmtp() throws Exception {
		g_sIpPort = TestMail.start();
	}

	private static EmailPackage newPackage(String sTo, String sSubject) {
		EmailPackage ep = new EmailPackage();
		ep.m_ltTo.add(sTo);
		ep.m_sFrom = "Test Sender <sender@test.example>";
		ep.m_sSubject = sSubject;
		ep.m_sContent = "<b>Hello</b> from the test";
		ep.m_sType = "text/html";
		return ep;
	}

	@Test
	public void sendsAtOnceWithCopyAttachmentSenderAndReplyTo() throws Exception {
		// nanoTime makes the recipient unique, so a lookup on the shared server can only match
		// this test's letter.
		String sTo = "direct" + System.nanoTime() + "@test.example";
		File f = File.createTempFile("report", ".txt");
		Files.writeString(f.toPath(), "attached text");
		EmailPackage ep = newPackage(sTo, "Direct letter");
		ep.m_ltTo.add("second." + sTo);
		ep.m_ltCC.add("copy." + sTo);
		ep.m_ltAttachment.add(f.getPath());

		assertEquals(0, new Service().sendEmail(ep, false).getErrorNo());
		MimeMessage msg = TestMail.received(sTo, 0);
		assertNotNull(msg);
		assertEquals("Direct letter", msg.getSubject());
		assertEquals("Test Sender <sender@test.example>", msg.getFrom()[0].toString());
		assertEquals("Test Sender <sender@test.example>", msg.getReplyTo()[0].toString());
		// From and Reply-To carry the package's sender, while the Sender header holds the
		// service's own address.
		assertEquals("service@community.example", msg.getHeader("Sender", null));
		// Both To addresses share one header, joined here with a comma and space, in the order
		// they were added.
		assertEquals(sTo + ", second." + sTo, msg.getHeader("To", ", "));
		assertEquals("copy." + sTo, msg.getHeader("Cc", null));
		// With an attachment the content is multipart: part 0 is the HTML body and part 1 is the
		// file, named by its base name and not its full path.
		Multipart mp = (Multipart) msg.getContent();
		assertEquals(2, mp.getCount());
		assertEquals("<b>Hello</b> from the test", mp.getBodyPart(0).getContent());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		BodyPart attachment = mp.getBodyPart(1);
		assertEquals(f.getName(), attachment.getFileName());
		assertEquals("attached text", new String(attachment.getInputStream().readAllBytes()));
		f.delete();
	}

	@Test
	public void queuedMailIsSentByTheScheduler() throws Exception {
		String sTo = "queued" + System.nanoTime() + "@test.example";
		assertEquals(0, new Service().sendEmail(newPackage(sTo, "Queued letter"), true).getErrorNo());
		// Passing true queues the package instead of sending it at once, so this lookup is given
		// 20 rather than the 0 used after direct sends.
		MimeMessage msg = TestMail.received(sTo, 20);
		assertNotNull(msg);
		assertEquals("Queued letter", msg.getSubject());
		// Without attachments the message is single-part: its content is the HTML string itself,
		// and a UTF-8 charset is added to its type.
		assertEquals("text/html; charset=UTF-8", msg.getContentType());
		assertEquals("<b>Hello</b> from the test", msg.getContent());
	}

	@Test
	public void serverWithoutPortIsReachedOnPort25() throws Exception {
		String sTo = "noport" + System.nanoTime() + "@test.example";
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.2", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// Only the host is given, so a letter reaching this server shows that the service
			// falls back to port 25.
			Service.setEmailServer("127.0.0.2", null);
			assertEquals(0, new Service().sendEmail(newPackage(sTo, "No port"), false).getErrorNo());
			assertEquals(sTo, smtp.getReceivedMessages()[0].getHeader("To", null));
		} finally {
			// Put back the shared server, or every later test would send to a stopped one.
			Service.setEmailServer(g_sIpPort, null);
			smtp.stop();
		}
	}

	@Test
	public void authenticatesWithTheUserAndRefusesAWrongPassword() throws Exception {
		String sTo = "auth" + System.nanoTime() + "@test.example";
		try {
			// The two calls differ only in the middle field of the credential string, and the
			// first one must deliver.
			Service.setEmailServer(g_sIpPort, "agent:secret1:authenyes");
			assertEquals(0, new Service().sendEmail(newPackage(sTo, "Signed in"), false).getErrorNo());
			assertEquals("Signed in", TestMail.received(sTo, 0).getSubject());

			Service.setEmailServer(g_sIpPort, "agent:wrong:authenyes");
			// The changed field must fail with error 1023 and leave nothing at the recipient.
			assertEquals(1023, new Service().sendEmail(newPackage("refused." + sTo, "Refused"), false).getErrorNo());
			assertNull(TestMail.received("refused." + sTo, 1));
		} finally {
			// Credentials go back to null so later tests send without signing in.
			Service.setEmailServer(g_sIpPort, null);
		}
	}
}
