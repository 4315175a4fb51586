/*
 * Stand-in for the maker's AES-256 cipher (com.zoho.framework.utils.crypto.EnDecryptAES256Impl):
 * AES-256/GCM through the JDK. The installation's key is made once at random and kept in its own
 * table, EncryptionKey, apart from the settings that pages list. Cipher text is
 * Base64(12-byte IV followed by the GCM output).
 */
package com.zoho.framework.utils.crypto;

import com.adventnet.db.api.RelationalAPI;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private volatile SecretKey key;

	public String encrypt(String plainText)
	{
		if (plainText == null)
		{
			return null;
		}
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String cipherText)
	{
		if (cipherText == null)
		{
			return null;
		}
		try
		{
			byte[] in = Base64.getDecoder().decode(cipherText.trim());
			if (in.length <= IV_LENGTH)
			{
				throw new IllegalArgumentException("Not an encrypted value");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("The value cannot be decrypted with this installation's key", e);
		}
	}

	private SecretKey getKey()
	{
		SecretKey k = key;
		if (k == null)
		{
			synchronized (this)
			{
				if (key == null)
				{
					key = new SecretKeySpec(loadOrCreateKey(), "AES");
				}
				k = key;
			}
		}
		return k;
	}

	/** Reads the installation key; the first caller stores a fresh random one (a racing second insert is ignored). */
	private static byte[] loadOrCreateKey()
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			byte[] fresh = new byte[32];
			RANDOM.nextBytes(fresh);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO EncryptionKey (KEYID, KEYVALUE) VALUES (1, ?) ON CONFLICT (KEYID) DO NOTHING"))
			{
				ps.setString(1, Base64.getEncoder().encodeToString(fresh));
				ps.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT KEYVALUE FROM EncryptionKey WHERE KEYID = 1"))
			{
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					return Base64.getDecoder().decode(rs.getString(1));
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("The encryption key cannot be read", e);
		}
	}
}
