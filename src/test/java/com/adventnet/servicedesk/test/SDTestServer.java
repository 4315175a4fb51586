/*
 * Runs the web application in an embedded Jetty server on the loopback address for tests and sends
 * them HTTP requests against it. The first call to start, direct or through send, wipes the test
 * database, starts the server, pushes the seeded schedules a day ahead and caches the URL. The
 * static server and baseUrl are shared across all tests. The JVM-wide default CookieHandler holds
 * the session that signIn opens and request uses.
 */
package com.adventnet.servicedesk.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;

/** Starts the web application once per test run, as `mvn jetty:run` does (in <home>/bin, see pom.xml), on a free local port. */
public final class SDTestServer
{
	/**
	 * Stays null until startup has fully succeeded, so a failed start is retried, database reset
	 * included, on the next call.
	 */
	private static Server server;
	private static String baseUrl;

	private SDTestServer()
	{
	}

	public static synchronized String start() throws Exception
	{
		// Only the first successful call does the setup; synchronized keeps concurrent callers
		// from starting two servers.
		if (server == null)
		{
			// Runs before s.start(), so the web application starts against an empty schema.
			resetTestDatabase();
			Server s = new Server();
			ServerConnector connector = new ServerConnector(s);
			connector.setHost("127.0.0.1");
			connector.setPort(0);
			s.addConnector(connector);
			WebAppContext webapp = new WebAppContext("../src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			// A web application that fails on startup makes s.start() throw instead of leaving a
			// server that answers unavailable.
			webapp.setThrowUnavailableOnStartupException(true);
			webapp.addServletContainerInitializer(new JettyJasperInitializer());
			s.setHandler(webapp);
			s.start();
			holdSeededSchedules();
			server = s;
			baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return baseUrl;
	}

	/** Empties the test database, so that every run starts from the schema and seed files as a fresh install does. */
	private static void resetTestDatabase() throws Exception
	{
		String url = System.getProperty("db.url");
		if (url == null || !url.contains("test") && !url.contains("/sd_"))
		{
			throw new IllegalStateException("Tests need db.url pointing at a test database, not " + url);
		}
		try (Connection con = DriverManager.getConnection(url, "sdpadmin", "sdpadmin"); Statement stmt = con.createStatement())
		{
			// Both statements go in one execute call, dropping every object in the public schema.
			stmt.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}

	/**
	 * Moves the next run of the seeded schedules (the daily scan at 01:00, the hourly and daily tasks)
	 * past the test run, so that none fires in the middle of a test; a test runs a task itself.
	 */
	private static void holdSeededSchedules() throws Exception
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin");
			PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE ADMIN_STATUS = 3"))
		{
			// 86400000 ms is 24 hours, so the next run falls a day after now.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() + 86400000L));
			ps.executeUpdate();
		}
	}

	/** Signs in over HTTP with a fresh cookie store, as a browser would, with the login as password. */
	public static void signIn(String login) throws Exception
	{
		// Replaces the JVM-wide handler, dropping any earlier session; every later cookie request
		// shares this one.
		CookieHandler.setDefault(new CookieManager());
		String[] response = request("POST", "/j_security_check", "j_username=" + login + "&j_password=" + login, "application/x-www-form-urlencoded");
		// A failed sign-in shows the response body as the assertion message.
		Assert.assertEquals(response[1], "302", response[0]);
	}

	/**
	 * Sends a request to the started program; body is form-encoded or JSON text, or null. Returns
	 * status and body. A request with an authtoken goes as an API client's would, without cookies.
	 */
	public static String[] request(String method, String path, String body, String contentType) throws Exception
	{
		CookieHandler cookies = CookieHandler.getDefault();
		if (path.contains("authtoken="))
		{
			// With no default handler, the connection neither sends nor stores cookies; the
			// finally block restores the session.
			CookieHandler.setDefault(null);
		}
		try
		{
			return send(method, path, body, contentType);
		}
		finally
		{
			CookieHandler.setDefault(cookies);
		}
	}

	private static String[] send(String method, String path, String body, String contentType) throws Exception
	{
		// Calling start() here means the first request starts the server.
		HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are returned as they are, so callers see the 302.
		con.setInstanceFollowRedirects(false);
		if (body != null)
		{
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		// The error stream may be null, which read turns into an empty body.
		return new String[] { String.valueOf(status), read(status < 400 ? con.getInputStream() : con.getErrorStream()) };
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
