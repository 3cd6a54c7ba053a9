package com.selvolor.dbengine;

import static org.junit.Assert.assertEquals;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.servlet.WebStart;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The tests' copy of the web application (target/testweb) with its shipped settings, used as the
 * root folder of the whole test run, and the web application started in Jetty from it; with the
 * helpers the test classes share (members, HTTP, SQL).
 */
public class TestRoot {
	private static String g_sRoot;
	private static String g_sBaseUrl;

	/** Copies the web application once and points Manager at its root folder, as WebStart does. */
	public static synchronized String start() throws Exception {
		if (g_sRoot == null) {
			Path source = Paths.get("src/main/webapp").toAbsolutePath();
			Path target = Paths.get("target/testweb").toAbsolutePath();
			try (Stream<Path> st = Files.walk(source)) {
				for (Path p : (Iterable<Path>) st::iterator) {
					Path to = target.resolve(source.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			g_sRoot = target + "/WEB-INF/root";
			Manager.setCaller(new WebStart());
			Manager.setRootFolder(g_sRoot);
		}
		return g_sRoot;
	}

	/** Starts the web application at /prg in Jetty, as the container loads it; returns its base URL. */
	public static synchronized String startWeb() throws Exception {
		if (g_sBaseUrl == null) {
			start();
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext context = new WebAppContext(new File(g_sRoot).getParentFile().getParent(), "/prg");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			g_sBaseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/prg";
		}
		return g_sBaseUrl;
	}

	/** Posts a form (name=value pairs) and returns the reply's body. */
	public static String post(String sUrl, String... arNameValue) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arNameValue.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(arNameValue[i]).append('=').append(URLEncoder.encode(arNameValue[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(sUrl).openConnection();
		con.setDoOutput(true);
		con.setInstanceFollowRedirects(false);
		try (OutputStream out = con.getOutputStream()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The body of a GET, or null when the server answers with an error. */
	public static byte[] read(String sUrl) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL(sUrl).openConnection();
		if (con.getResponseCode() >= 400) return null;
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Reads a URL until it answers (the upload is queued on the scheduler), at most 20 s. */
	public static byte[] readWhenThere(String sUrl) throws Exception {
		for (int i = 0; i < 40; i++) {
			byte[] bt = read(sUrl);
			if (bt != null) return bt;
			Thread.sleep(500);
		}
		return null;
	}

	/** Signs up a member with a unique e-mail and gives its row. */
	public static CommunityUserInfo signUp(String sName) {
		return signUp(sName, sName + System.nanoTime() + "@test.example", 0);
	}

	/** Signs up the member sName with the e-mail, referred by the member nRefId (0: none), and gives its row. */
	public static CommunityUserInfo signUp(String sName, String sEMail, int nRefId) {
		CommunityUserInfo info = new CommunityUserInfo();
		info.EMail = sEMail;
		info.Password = "secret1";
		info.FirstName = sName;
		info.RefID = nRefId;
		Service.Result ret = new Service().userSignUp(info);
		assertEquals(ret.getError(), 0, ret.getErrorNo());
		return (CommunityUserInfo)ret.getInfoObject();
	}

	/** Runs one statement with its values in the site's database; returns the generated key, if any. */
	public static int sql(String sSql, Object... arValue) throws Exception {
		String sUrl = "jdbc:mariadb://" + Service.getConfigFileValue("mysql-url", "localhost:3307") + "/"
				+ Service.getDomainName().replace('.', '_');
		try (Connection con = DriverManager.getConnection(sUrl, Service.getConfigFileValue("mysql-user", "tomcat"),
				Service.getConfigFileValue("mysql-password", ""));
				PreparedStatement ps = con.prepareStatement(sSql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < arValue.length; i++) ps.setObject(i + 1, arValue[i]);
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					return rs.next() ? rs.getInt(1) : 0;
				}
			}
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}
}
