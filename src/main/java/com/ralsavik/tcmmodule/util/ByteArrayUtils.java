/*
 * Joins two byte arrays into a new one; when either is null, the other array itself is returned,
 * not a copy.
 */
package com.ralsavik.tcmmodule.util;

public class ByteArrayUtils
{
	public static byte[] concat(byte[] bf1, byte[] bf2)
	{
		byte[] ret = null;
		
		if(bf1 != null && bf2 != null)
		{
			int l1 = bf1.length;
			int l2 = bf2.length;
			ret = new byte[l1+l2];
			System.arraycopy(bf1, 0, ret, 0, l1);
			System.arraycopy(bf2, 0, ret, l1, l2);
		}
		else if(bf1 != null)
			ret = bf1;
		else
			ret = bf2;
		return ret;
	}
}
