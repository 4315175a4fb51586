/*
 * Turns a password into its stored text and back, as Base64 of its UTF-8 bytes, so
 * convertFromBase(convertToNewBase(p)) gives p for any string p.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the passwords that are stored in PasswordInfo.DOMAINPASSWORD (directory
 * bind passwords): Base64 of the UTF-8 bytes, so that the stored column holds no plain text.
 */
public class Encoder
{
	private Encoder()
	{
	}

	/** The stored form of the password; null stays null. */
	public static String convertToNewBase(String value)
	{
		if (value == null)
		{
			return null;
		}
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** The password back from its stored form; null stays null. */
	public static String convertFromBase(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Trimming lets a stored value padded with spaces or a line end still decode; text that is
		// not Base64 makes the decoder throw IllegalArgumentException.
		return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}
}
