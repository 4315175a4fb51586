/*
 * Creates Base64 AES keys and seals UTF-8 text with AES in GCM mode under such a key. A key made
 * by generateSecret is in the form that encrypt expects as its secret argument. Each result
 * carries its own random IV in front, so one string holds everything needed to open it.
 */
package com.calvodex.servicedesk.authentication.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM for the secrets handed to the mobile app: a fresh Base64 key, and Base64 of
 * (12-byte IV, cipher text with its 16-byte tag) for a text.
 */
public final class AESUtil
{
	/**
	 * One generator serves both the key creation and every IV that encrypt draws.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private AESUtil()
	{
	}

	public static String generateSecret() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256, RANDOM);
		return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
	}

	public static String encrypt(String plainText, String secret) throws Exception
	{
		// GCM needs a distinct IV for every message under one key, so each call draws a fresh
		// 12-byte one.
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag appends 16 bytes to the cipher text. A key from generateSecret decodes to
		// 32 bytes, which gives AES-256.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(secret), "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// The bytes are laid out as IV bytes 0 to 11, then the cipher text and its tag. A 5-byte
		// text gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}
}
