/*
 * Starts an embedded Jetty server on the loopback address with SecurityFilter in front of every
 * path and a 100-byte upload limit, then posts one multipart request to a servlet behind it.
 * EchoUploads turns the list the filter leaves in the MULTIPART_FORM_REQUEST attribute into one
 * text line per item and keeps the last stored file in a static field. The test compares those
 * lines with the parts it sent, then checks that the stored file is gone once the response has
 * arrived. The server is started once for the class and stopped after all its tests.
 */
package com.adventnet.iam.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads reach servlets as the list of UploadedFileItem in MULTIPART_FORM_REQUEST. */
public class SecurityFilterTest
{
	/**
	 * Static so the servlet, which runs on a server thread, and the test method share them;
	 * lastStoredFile is written during the request and read by the test only after the response is
	 * complete.
	 */
	private static Server server;
	private static String url;
	private static File lastStoredFile;

	/** Writes name|size|type|error|content of each uploaded item, and the form field "note". */
	public static class EchoUploads extends HttpServlet
	{
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException
		{
			// The assertion expects the multipart field "note" to come back through getParameter,
			// so the filter must expose form fields of a multipart body as ordinary parameters.
			StringBuilder sb = new StringBuilder("note=" + req.getParameter("note") + "\n");
			for (UploadedFileItem item : (List<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST"))
			{
				File f = item.getUploadedFile();
				// Items the filter refused carry no file, as the big.bin case shows, so only
				// stored uploads are remembered.
				if (f != null)
				{
					lastStoredFile = f;
				}
				// For the part named "C:\data\sites.CSV" the test expects name sites.CSV, size 7
				// (the bytes of "site,ip") and the lower-case extension csv.
				sb.append(item.getFileName()).append('|').append(item.getFileSize()).append('|').append(item.getExtension()).append('|')
					.append(item.getException() == null ? "-" : item.getException().getErrorCode()).append('|')
					.append(f == null ? "no file" : Files.readString(f.toPath())).append('\n');
			}
			resp.getWriter().print(sb);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(SecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Limit in bytes: the 101-byte part sent by the test is one byte over it.
		filter.setInitParameter("max-upload-size", "100");
		context.addServlet(new ServletHolder(new EchoUploads()), "/upload");
		server.setHandler(context);
		server.start();
		// getLocalPort only reports the chosen port after server.start() has bound the connector.
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/upload";
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	public void filesArriveStoredOversizedOnesRefusedAndTempFilesGoAfterTheRequest() throws Exception
	{
		String boundary = "----b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each part opens with "--" plus the boundary and CRLF; the CRLF before the next boundary
		// is not part of the content, which is why "site,ip" counts as 7 bytes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\data\\sites.CSV\"\r\nContent-Type: text/csv\r\n\r\nsite,ip\r\n").getBytes(StandardCharsets.UTF_8));
		// 101 bytes of content, one more than max-upload-size, so this part must be refused while
		// the others still arrive.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"big\"; filename=\"big.bin\"\r\n\r\n" + "x".repeat(101) + "\r\n").getBytes(StandardCharsets.UTF_8));
		// The closing boundary carries a trailing "--" to end the body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream())
		{
			out.write(body.toByteArray());
		}
		// The request still succeeds with an oversized part: the error is recorded on that item
		// instead of refusing the whole request.
		assertEquals(200, con.getResponseCode());
		String response = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// Lines follow the order of the parts; the field "note" appears only through getParameter,
		// not as an upload item.
		assertEquals("note=hello\nsites.CSV|7|csv|-|site,ip\nbig.bin|101|bin|FILE_SIZE_MORE_THAN_ALLOWED_SIZE|no file\n", response);
		// lastStoredFile is the sites.CSV copy, the only item with a file, so this checks it was
		// deleted after the request ended.
		assertFalse("the temporary copy is removed when the request ends", lastStoredFile.exists());
	}
}
