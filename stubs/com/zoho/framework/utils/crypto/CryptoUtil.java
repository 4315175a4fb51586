/*
 * Stand-in for the maker's reversible encryption helper (com.zoho.framework.utils.crypto.CryptoUtil):
 * hands every call to the AES-256 cipher set with setEnDecryptInstance (by default a new
 * EnDecryptAES256Impl).
 */
package com.zoho.framework.utils.crypto;

public class CryptoUtil
{
	/** The only cipher kind stored by this installation, as callers pass it to decrypt(String, int). */
	public static final int AES256 = 2;

	private static volatile EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl impl)
	{
		instance = impl;
	}

	public static String encrypt(String plainText)
	{
		return instance.encrypt(plainText);
	}

	public static String decrypt(String cipherText)
	{
		return instance.decrypt(cipherText);
	}

	public static String decrypt(String cipherText, int cipherKind)
	{
		if (cipherKind != AES256)
		{
			throw new IllegalArgumentException("Unsupported cipher kind " + cipherKind);
		}
		return instance.decrypt(cipherText);
	}
}
