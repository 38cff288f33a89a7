/*
 * Callers make a one-time key with generateKey and hand it to encrypt. encrypt derives the DES
 * secret from the key's UTF-8 bytes, encrypts the UTF-8 data, and joins key and Base64 text.
 */
package com.ralsavik.tcmmodule.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (DES/ECB/PKCS5Padding) with a one-time key. The result is "key:base64(ciphertext)", so the
 * server takes the key before the colon and decrypts the rest.
 */
public class Encryptor
{
	private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * A random key of the given number of letters and digits; DES uses the first 8 bytes, so
	 * callers pass 8.
	 */
	public static String generateKey(int length)
	{
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			// Each character is drawn independently and uniformly from the 62 letters and digits.
			sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
		}
		return sb.toString();
	}

	public static String encrypt(String data, String key)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec needs at least 8 key bytes; a shorter key throws a
			// GeneralSecurityException, which surfaces as IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 text on one line, and padding rounds the ciphertext up to
			// 8-byte blocks; for example, 5 data bytes give 8 bytes, which encode as 12
			// characters.
			return key + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e)
		{
			// Both checked exceptions become unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
