/*
 * Exercises the upload servlet's progress tracking over raw sockets, so each test step controls
 * the declared Content-Length and how many body bytes are sent. The first status poll yields a
 * session cookie, which ties every later upload to later polls. startUpload sends part or all of a
 * multipart body, finish reads the reply's status line, and poll returns the status text. Each
 * finished, failed or stopped upload is expected to be reported once, and after that the status
 * comes back empty.
 */
package com.selvolor.dbengine.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.TestRoot;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class UploadFileServletTest {
	private static final String BOUNDARY = "----upload-boundary";
	private String m_sBaseUrl;
	private String m_sCookie;

	/** A status request (action=status) in the test's session; returns the reply's body. */
	private String poll(String sQuery) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL(m_sBaseUrl + "/uploadfile?action=status" + sQuery).openConnection();
		if (m_sCookie != null) con.setRequestProperty("Cookie", m_sCookie);
		String sSetCookie = con.getHeaderField("Set-Cookie");
		// Only the name=value pair before the first semicolon is kept; every later request sends
		// it back, so all requests share one session.
		if (sSetCookie != null) m_sCookie = sSetCookie.substring(0, sSetCookie.indexOf(';'));
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Starts a multipart POST in the session with the given Content-Length and sends the first nSend bytes. */
	private Socket startUpload(byte[] btBody, long nLength, int nSend) throws Exception {
		URL url = new URL(m_sBaseUrl);
		Socket socket = new Socket(url.getHost(), url.getPort());
		OutputStream out = socket.getOutputStream();
		// The request is written by hand so Content-Length can differ from the bytes actually
		// sent; Connection: close has the server end the exchange after its reply.
		out.write(("POST " + url.getPath() + "/uploadfile HTTP/1.1\r\nHost: " + url.getHost() + "\r\nCookie: " + m_sCookie
				+ "\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\nContent-Length: " + nLength
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		// Sending fewer bytes than Content-Length leaves the request open on the server, which is
		// how a running upload is held.
		out.write(btBody, 0, nSend);
		out.flush();
		return socket;
	}

	/** Reads the status line of the reply and closes the socket. */
	private static String finish(Socket socket) throws Exception {
		// 12 bytes hold exactly "HTTP/1.1 200", the protocol and the status code.
		byte[] bt = new byte[12];
		int n = socket.getInputStream().readNBytes(bt, 0, bt.length);
		socket.close();
		return new String(bt, 0, n, StandardCharsets.US_ASCII);
	}

	/**
	 * A plain title field, then the file part of nFileSize 'x' bytes, then the closing boundary.
	 */
	private static byte[] body(int nFileSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nnotes\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		byte[] btFile = new byte[nFileSize];
		Arrays.fill(btFile, (byte)'x');
		out.write(btFile);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	@Test
	public void uploadIsParsedWithinItsSizeLimitAndItsStatusIsPolledClearedAndStopped() throws Exception {
		m_sBaseUrl = TestRoot.startWeb();
		// The first poll must come before any startUpload, because it creates the session whose
		// cookie startUpload sends; count=0 also clears any status left over.
		assertEquals("", poll("&count=0"));
		byte[] btBody = body(200000);

		// A whole upload is reported done at 100 %, once.
		assertEquals("HTTP/1.1 200", finish(startUpload(btBody, btBody.length, btBody.length)));
		String sStatus = poll("");
		assertTrue(sStatus, sStatus.contains("\"currentStatus\":\"3\"") && sStatus.contains("\"percentComplete\":\"100\"")
				&& sStatus.contains("\"bytesProcessed\":\"" + btBody.length + "\""));
		assertEquals("", poll(""));

		// count=0 clears it.
		finish(startUpload(btBody, btBody.length, btBody.length));
		assertEquals("", poll("&count=0"));
		assertEquals("", poll(""));

		// Over 100 MB the upload fails.
		finish(startUpload(btBody, 1024 * 1024 * 100 + 1, 1000));
		// The request just sent declares a Content-Length one byte over 100 MB but delivers only
		// 1000 bytes; the declared size alone leads to the failed status 5.
		sStatus = poll("");
		assertTrue(sStatus, sStatus.contains("\"currentStatus\":\"5\""));

		// A running upload shows its progress and is stopped by stop=Yes.
		Socket socket = startUpload(btBody, btBody.length, 100000);
		// Polls up to 50 times, 100 ms apart, until a nonzero bytesProcessed shows the partial
		// body has been read.
		for (int i = 0; i < 50 && !(sStatus = poll("")).matches(".*\"bytesProcessed\":\"[1-9].*"); i++) Thread.sleep(100);
		assertTrue(sStatus, sStatus.contains("\"currentStatus\":\"2\""));
		sStatus = poll("&stop=Yes");
		assertTrue(sStatus, sStatus.contains("\"currentStatus\":\"4\""));
		// The rest of the body is sent after the stop so the connection can complete; the stopped
		// status was already reported once and is gone afterwards.
		socket.getOutputStream().write(btBody, 100000, btBody.length - 100000);
		finish(socket);
		assertEquals("", poll(""));
	}
}
