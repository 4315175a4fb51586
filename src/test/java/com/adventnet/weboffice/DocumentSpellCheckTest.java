/*
 * Posts HTML to the spell-check action on the running test server and inspects the returned page.
 * The page carries the result as HTML-escaped JSON: each misspelt word appears as
 * ["word",["suggestion",...]], and with no content only the dictionary language entry appears.
 * check sends the content form field and asserts a 200 status before returning the body.
 */
package com.adventnet.weboffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** /DocumentSpellCheck.do against the shipped dictionary (dict/en_US.zip). */
public class DocumentSpellCheckTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static String check(String html) throws Exception
	{
		// publicEditor=public goes with every request, including the empty one below; the HTML is
		// URL-encoded so tags and signs such as % arrive intact.
		String body = "publicEditor=public&SPELL_CHECK_DOCUMENT_CONTENT=" + URLEncoder.encode(html, StandardCharsets.UTF_8);
		String[] res = SDTestServer.request("POST", "/DocumentSpellCheck.do", body, "application/x-www-form-urlencoded");
		assertEquals(res[1], "200", res[0]);
		return res[1];
	}

	@Test
	public void misspeltWordsOfTheTextComeBackWithSuggestions() throws Exception
	{
		String out = check("<p>The <b>printr</b> here is too brokn</p><img src=\"x.png\" alt=\"zzqx\">");
		// Quotes come back escaped as &quot;, so each entry reads ["printr",["printer",...] with
		// the first suggestion right after the word.
		assertTrue(out, out.contains("[&quot;printr&quot;,[&quot;printer&quot;,"));
		assertTrue(out, out.contains("[&quot;brokn&quot;,[&quot;broken&quot;,"));
		// correct words, tag names and the removed image's attributes are not reported
		for (String word : new String[] {"The", "here", "too", "img", "zzqx"})
		{
			assertFalse(out, out.contains("&quot;" + word + "&quot;"));
		}
	}

	@Test
	public void aLiteralPercentSignStillGivesTheResult() throws Exception
	{
		// The % reaches the server encoded as %25, and the misspelt word after it must still be
		// reported.
		String out = check("<p>100% of the printr</p>");
		assertTrue(out, out.contains("[&quot;printr&quot;,[&quot;printer&quot;,"));
	}

	@Test
	public void noContentGivesAResultWithoutMisspeltWords() throws Exception
	{
		String[] res = SDTestServer.request("POST", "/DocumentSpellCheck.do", "publicEditor=public", "application/x-www-form-urlencoded");
		assertEquals(res[1], "200", res[0]);
		assertTrue(res[1], res[1].contains("[[&quot;ZOHO_DICTIONARY_LANGUAGE&quot;,[&quot;en-US&quot;]]]"));
	}

	@Test
	public void aMisspeltWordWithAnAccentComesBackAsTyped() throws Exception
	{
		String out = check("<p>The printr is brokn\u00e9</p>");
		// The accented word is reported exactly as typed, é included.
		assertTrue(out, out.contains("[&quot;brokn\u00e9&quot;,["));
	}
}
