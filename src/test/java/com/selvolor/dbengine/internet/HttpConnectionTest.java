package com.selvolor.dbengine.internet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpConnectionTest {

	/** The server takes the connection but never answers: the request gives up after its timeout. */
	@Test(timeout = 20000)
	public void requestEndsAtItsTimeout() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			HttpConnection con = new HttpConnection();
			assertNull(con.getHttpContent("http://127.0.0.1:" + server.getLocalPort() + "/slow", true, 1));
			assertNotNull(con.getErrorContent());
		}
	}
}
