package com.selvolor.dbengine;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selvolor.dbengine.entry.Service;

import jakarta.mail.internet.MimeMessage;

/**
 * The SMTP server of the mail tests (GreenMail on a free port of 127.0.0.1, with the user
 * agent/secret1), handed to the program the way the start does it (Service.setEmailServer).
 */
public class TestMail {
	private static GreenMail g_smtp;
	private static String g_sIpPort;

	/** Starts the server once and gives its "ip:port" to Service (again on each call). */
	public static synchronized String start() throws Exception {
		TestRoot.start();
		if (g_smtp == null) {
			g_smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
			g_smtp.setUser("agent@test.example", "agent", "secret1");
			g_smtp.start();
			g_sIpPort = "127.0.0.1:" + g_smtp.getSmtp().getPort();
		}
		Service.setEmailServer(g_sIpPort, null);
		return g_sIpPort;
	}

	/** The message the server received for sTo, waiting up to nSeconds for it; null if none came. */
	public static MimeMessage received(String sTo, int nSeconds) throws Exception {
		for (int i = 0; i <= nSeconds * 10; i++) {
			for (MimeMessage msg : g_smtp.getReceivedMessages()) {
				String sHeader = msg.getHeader("To", ",");
				if (sHeader != null && sHeader.contains(sTo)) return msg;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** How many messages the server received for sTo so far. */
	public static int count(String sTo) throws Exception {
		int nCount = 0;
		for (MimeMessage msg : g_smtp.getReceivedMessages()) {
			String sHeader = msg.getHeader("To", ",");
			if (sHeader != null && sHeader.contains(sTo)) nCount++;
		}
		return nCount;
	}
}
