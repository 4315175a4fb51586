package com.adventnet.servicedesk.security;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encryption of the passwords that are stored in PasswordInfo.DOMAINPASSWORD (directory
 * bind passwords): AES-256 with the installation's key (CryptoUtil). A value stored before, Base64
 * of the UTF-8 bytes, is still read.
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
		return CryptoUtil.encrypt(value);
	}

	/** The password back from its stored form (encrypted, or Base64 as stored before); null stays null. */
	public static String convertFromBase(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return CryptoUtil.decrypt(value);
		}
		catch (IllegalArgumentException notEncrypted)
		{
			return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
		}
	}
}
