/*
 * Encrypts short text under an RSA public key given as Base64 X.509 text. toPublicKey strips any
 * PEM armour and whitespace and parses the key, and encrypt pads and seals the UTF-8 bytes with
 * it.
 */
package com.calvodex.servicedesk.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption of a short secret with the public key that the mobile app sends (Base64 X.509,
 * with or without PEM armour); PKCS#1 v1.5 padding, Base64 result.
 */
public final class RSAUtil
{
	private RSAUtil()
	{
	}

	public static String encrypt(String plainText, String publicKey) throws Exception
	{
		// PKCS#1 v1.5 padding limits the plain text to the modulus size minus 11 bytes, which is
		// 245 bytes for a 2048-bit key. Longer text makes doFinal throw.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	static PublicKey toPublicKey(String key) throws Exception
	{
		// Removing all whitespace also removes the line breaks inside a PEM body, so multi-line
		// and single-line keys decode the same.
		String base64 = key.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}
}
