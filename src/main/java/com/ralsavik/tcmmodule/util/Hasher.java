/*
 * Hashes a string with SHA-256 and renders the 32-byte digest as hexadecimal text.
 */
package com.ralsavik.tcmmodule.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher
{
	/**
	 * SHA-256 of the UTF-8 bytes, as 64 lower-case hex digits. This is the form the password is
	 * sent in at log-in.
	 */
	public static String hash(String data)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				// Masking maps the signed byte to 0-255, so -1 prints as ff, and %02x pads to two
				// digits, so 10 prints as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
