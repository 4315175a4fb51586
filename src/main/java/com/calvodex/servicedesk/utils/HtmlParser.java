/*
 * Parses HTML with Jsoup for three jobs: the plain text of a description, a template stripped of
 * v3 API images, and the inline media addresses of content with their key tokens split off. The
 * two media paths select differently. Removal matches the API path anywhere in an absolute or
 * relative address. Collection takes only addresses that start with /api/v3/ or /inlineimages/.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;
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
		// Skips parsing when no API path occurs, so such HTML comes back exactly as given.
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
		// Without this Jsoup would reindent the output; only the body's inner HTML is returned.
		document.outputSettings().prettyPrint(false);
		return document.body().html();
	}

	/**
	 * Collects the inline media of the HTML into inlineURLs: each image whose address is media of
	 * the v3 API or a legacy /inlineimages/ file, mapped to the video it stands for (its
	 * data-video-id) or null. A "?key=" token on an address is taken off the content and kept in
	 * srcVsToken under the bare address. Returns the content without the tokens.
	 */
	public String processInlineMediaUrls(String content, Map<String, String> inlineURLs, Map<String, String> srcVsToken)
	{
		if (content == null)
		{
			return null;
		}
		// The elements come from a parse of the original content, so the string replacements below
		// do not change which images are visited.
		for (Element image : Jsoup.parseBodyFragment(content).select("img[src]"))
		{
			String src = image.attr("src");
			if (!src.startsWith("/api/v3/") && !src.startsWith("/inlineimages/"))
			{
				continue;
			}
			// A data-video-id counts only when it is itself a v3 API address; otherwise the image
			// maps to null.
			String video = image.attr("data-video-id").startsWith("/api/v3/") ? image.attr("data-video-id") : null;
			String bareSrc = removeToken(src, srcVsToken);
			// Replaces every occurrence of the address in the raw text, not only this attribute:
			// "/inlineimages/a.png?key=t1" becomes "/inlineimages/a.png" everywhere, and
			// srcVsToken maps that bare address to t1.
			content = content.replace(src, bareSrc);
			if (video != null)
			{
				String bareVideo = removeToken(video, srcVsToken);
				content = content.replace(video, bareVideo);
				video = bareVideo;
			}
			inlineURLs.put(bareSrc, video);
		}
		return content;
	}

	/**
	 * Collects the inline media of the HTML into inlineURLs (see the three-argument form); the
	 * tokens are dropped.
	 */
	public String processInlineMediaUrls(String content, HashMap<String, String> inlineURLs)
	{
		// The tokens go to a throwaway map, so only the cleaned content and inlineURLs reach the
		// caller.
		return processInlineMediaUrls(content, inlineURLs, new HashMap<>());
	}

	/**
	 * Cuts the address at the first '?', dropping all its parameters. The value after each "key="
	 * goes into srcVsToken under the bare address, so with two keys the last wins, and an address
	 * with no key adds nothing.
	 */
	private static String removeToken(String url, Map<String, String> srcVsToken)
	{
		int query = url.indexOf('?');
		if (query < 0)
		{
			return url;
		}
		String bare = url.substring(0, query);
		for (String parameter : url.substring(query + 1).split("&"))
		{
			if (parameter.startsWith("key="))
			{
				srcVsToken.put(bare, parameter.substring(4));
			}
		}
		return bare;
	}
}
