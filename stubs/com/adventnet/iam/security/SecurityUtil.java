/*
 * Stand-in for the maker's request-security helper (com.adventnet.iam.security.SecurityUtil): the
 * request of the thread (set by SecurityFilter), request paths, an XML parser with external
 * entities off, content-type detection from a file's bytes (and name) through the JDK, and the
 * upload-rule check.
 */
package com.adventnet.iam.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
	private static final String UNKNOWN_TYPE = "application/octet-stream";

	static void setCurrentRequest(HttpServletRequest request)
	{
		if (request == null)
		{
			CURRENT_REQUEST.remove();
		}
		else
		{
			CURRENT_REQUEST.set(request);
		}
	}

	/** The request this thread is serving, or null outside a request. */
	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	/** The request URI without the context path, e.g. "/servlet/X". */
	public static String getRequestPath(HttpServletRequest request)
	{
		String uri = request.getRequestURI();
		String ctx = request.getContextPath();
		return ctx != null && !ctx.isEmpty() && uri.startsWith(ctx) ? uri.substring(ctx.length()) : uri;
	}

	public static String getContextPath(HttpServletRequest request)
	{
		return request == null ? "" : request.getContextPath();
	}

	/** A namespace-aware parser that refuses DOCTYPE declarations and external entities. */
	public static DocumentBuilder getDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String getMimeTypeUsingTika(File file, String fileName) throws IOException
	{
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			return getMimeTypeUsingTika(in, fileName);
		}
	}

	/** Detects from the leading bytes; when they say nothing and a name is given, from the name. */
	public static String getMimeTypeUsingTika(InputStream stream, String fileName) throws IOException
	{
		InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream);
		// Detection here uses the JDK's URLConnection guesses, not Apache Tika, which the method's
		// name points to. The JDK check knows only a few byte signatures, such as GIF, PNG, JPEG
		// and XML or HTML. Most formats that Tika would recognise from their bytes therefore fall
		// through to the name guess, or to application/octet-stream when no name is given.
		String type = URLConnection.guessContentTypeFromStream(in);
		if (type == null && fileName != null)
		{
			type = URLConnection.guessContentTypeFromName(fileName);
		}
		return type == null ? UNKNOWN_TYPE : type;
	}

	/** Checks a stored file against the rule; throws IAMSecurityException naming the broken check. */
	public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, String rootPath) throws IOException
	{
		if (!file.isFile() || file.length() == 0)
		{
			throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED");
		}
		if (rule.maxSizeInKB != null && rule.maxSizeInKB >= 0 && file.length() > rule.maxSizeInKB * 1024)
		{
			throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
		}
		if (rule.fileNameRule != null)
		{
			rule.fileNameRule.validate(fileName);
		}
		String ext = extensionOf(fileName);
		if (rule.allowedExtensions != null && (ext == null || Arrays.stream(rule.allowedExtensions).noneMatch(ext::equalsIgnoreCase)))
		{
			throw new IAMSecurityException("INVALID_FILE_EXTENSION");
		}
		String type = getMimeTypeUsingTika(file, null);
		boolean typeAllowed;
		if (rule.allowedContentTypes != null)
		{
			typeAllowed = Arrays.asList(rule.allowedContentTypes).contains(type);
		}
		else if (rule.allowedContentTypeName != null && rule.allowedContentTypeName.startsWith("image"))
		{
			typeAllowed = type.startsWith("image/");
		}
		else
		{
			typeAllowed = true;
		}
		if (!typeAllowed)
		{
			throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE");
		}
		if (rule.removeExif && "image/jpeg".equals(type))
		{
			removeExif(file);
		}
	}

	static String extensionOf(String fileName)
	{
		if (fileName == null)
		{
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** Rewrites a JPEG without its APP1 (EXIF) segments; everything from the start of scan on is kept as is. */
	private static void removeExif(File file) throws IOException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data)))
		{
			out.write(in.readUnsignedByte());
			out.write(in.readUnsignedByte());
			while (true)
			{
				int marker = in.readUnsignedShort();
				if (marker == 0xFFDA || (marker & 0xFF00) != 0xFF00)
				{
					out.write(marker >> 8);
					out.write(marker & 0xFF);
					out.write(in.readAllBytes());
					break;
				}
				int length = in.readUnsignedShort();
				byte[] segment = new byte[length - 2];
				in.readFully(segment);
				if (marker != 0xFFE1)
				{
					out.write(marker >> 8);
					out.write(marker & 0xFF);
					out.write(length >> 8);
					out.write(length & 0xFF);
					out.write(segment);
				}
			}
		}
		catch (EOFException e)
		{
			return;
		}
		Files.write(file.toPath(), out.toByteArray());
	}
}
