package com.calvodex.servicedesk.utils;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads and cleans the HTML of descriptions and notification templates.
 */
public class HtmlParser
{
	private static final HtmlParser INSTANCE = new HtmlParser();

	/** The address of an inline image or video served by the v3 API. */
	private static final Pattern IMAGE_API_URL = Pattern.compile(".*/api/v3/[a-z0-9_/]+/(images|videos)/\\d+.*");

	public static HtmlParser getInstance()
	{
		return INSTANCE;
	}

	/** The text of the HTML without its tags, whitespace collapsed. */
	public String getPlainTextFromHtml(String html)
	{
		return html == null ? null : Jsoup.parse(html).text();
	}

	/**
	 * The HTML without the images whose address is an image of the v3 API: a template keeps no
	 * image that only a signed-in user of one record may fetch.
	 */
	public String removeImageAPIURLs(String html)
	{
		if (html == null || !html.contains("/api/v3/"))
		{
			return html;
		}
		Document document = Jsoup.parseBodyFragment(html);
		for (Element image : document.select("img[src]"))
		{
			if (IMAGE_API_URL.matcher(image.attr("src")).matches())
			{
				image.remove();
			}
		}
		document.outputSettings().prettyPrint(false);
		return document.body().html();
	}
}
