/*
 * Static helpers for converting between bytes and hex text, ints and longs, and for joining byte
 * arrays. The numeric conversions take an endianness flag and read at most four bytes; the concat
 * overloads size the output first, then copy each piece at a running offset.
 */
package com.ralsavik.at202.util;

import java.util.List;

/**
 * 字节与其他类型转换的工具类
 * 
 */
public class ByteUtils {

     protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
     /**
      * byte转十六进制
      */
     public static String toHex( byte[] bytes ) {
        char[] chars = new char[ 2 * bytes.length ];
        for ( int i = 0; i < bytes.length; ++i ) {
           // Masking with 0xFF before the unsigned shift stops a negative byte from
           // sign-extending; 0xA7 gives 'A' from the high nibble and '7' from the low one.
           chars[ 2 * i ] = HEX_DIGITS[ ( bytes[ i ] & 0xFF ) >>> 4 ];
           chars[ 2 * i + 1 ] = HEX_DIGITS[ bytes[ i ] & 0x0F ];
        }
        return new String( chars );
     }
     
     /**
      * 字节转int
      * @param bigEndian 大端模式和小端模式
      */
     public static int bytesToInt(byte[] bytes, boolean bigEndian) {
		// Empty input gives 0; one to three bytes are read as that many bytes, and four or more
		// fall to the default branch, which reads only bytes 0 to 3.
		if (bytes.length == 0) {
			return 0;
		}
		if (bigEndian) {
			switch (bytes.length) {
			case 1:
				return (bytes[0] & 0xFF);
			case 2:
				return ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
			case 3:
				return ((bytes[0] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF);
			default:
				// A top byte of 0x80 or more lands in the sign bit, so the int comes out negative;
				// big-endian {0x01, 0x02} gives 258.
				return ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
			}
		} else {
			switch (bytes.length) {
			case 1:
				return (bytes[0] & 0xFF);
			case 2:
				return ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
			case 3:
				return ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
			default:
				return ((bytes[3] & 0xFF) << 24) + ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
			}
		}
	}
     /**
      * 字节转long
      * @param bigEndian 大端模式和小端模式
      */
     public static long bytesToLong(byte[] bytes, boolean bigEndian) {
 		if (bytes.length == 0) {
 			return 0;
 		}
 		if (bigEndian) {
 			switch (bytes.length) {
 			case 1:
 				return (bytes[0] & 0xFF);
 			case 2:
 				return ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
 			case 3:
 				return ((bytes[0] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF);
 			default:
 				// The long cast on the top byte lets four bytes reach 0xFFFFFFFF as a positive
 				// value: {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather than -1.
 				return (((long)bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
 			}
 		} else {
 			switch (bytes.length) {
 			case 1:
 				return (bytes[0] & 0xFF);
 			case 2:
 				return ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
 			case 3:
 				return ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
 			default:
 				return (((long)bytes[3] & 0xFF) << 24) + ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
 			}
 		}
 	}
     
     /**
      * 十六进制转换为字节（第1位和第2位）
      * 
      * @param inHex
      *            十六进制字符串
      * @return 不足两位或不是十六进制字符串时返回0x00
      */
     public static byte hexToByte(String inHex) {
		// The regex checks the whole string, but only the first two characters are converted; "7F"
		// gives 127 and "FF" wraps to -1 in the byte cast.
		if (inHex.length() < 2 || !isHexString(inHex)) {
			return 0;
		}
		return (byte) ((Character.digit(inHex.charAt(0), 16) << 4) + Character.digit(inHex.charAt(1), 16));
	}
     
     /**
      * 判断是否为十六进制字符串
      */
     public static boolean isHexString(String str) {
		String regExp = "^[0-9a-fA-F]+$";
		return str.matches(regExp);
	}

     /**
      * int转字节
      */
     public static final byte[] intToBytes(int value, boolean isBigEnding) {
 		// 258 becomes {0, 0, 1, 2} big-endian and {2, 1, 0, 0} little-endian.
 		if (isBigEnding) {
 			return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
 					(byte) (value >>> 8), (byte) value };
 		} else {
 			return new byte[] { (byte) (value), (byte) (value >>> 8),
 					(byte) (value >>> 16), (byte) (value >>> 24) };
 		}
 	}
     
     /**
      * 按顺序拼接列表中的字节数组
      */
     public static byte[] concat(List<byte[]> values) {
 		// Summing lengths first lets the output be allocated once; an empty list gives an empty
 		// array.
 		int newsize = 0;
 		for (int i = 0; i < values.size(); i++) {
 			newsize += values.get(i).length;
 		}
 		byte[] result = new byte[newsize];

 		int prevlen = 0;
 		for (int i = 0; i < values.size(); i++) {
 			int len = values.get(i).length;
 			System.arraycopy(values.get(i), 0, result, prevlen, len);
 			prevlen += len;
 		}
 		return result;
 	}
     
     /**
      * 拼接字节
      */
     public static byte[] concat(final byte[][] values) {
 		int newsize = 0;
 		for (int i = 0; i < values.length; i++) {
 			newsize += values[i].length;
 		}
 		byte[] result = new byte[newsize];

 		int prevlen = 0;
 		for (int i = 0; i < values.length; i++) {
 			int len = values[i].length;
 			System.arraycopy(values[i], 0, result, prevlen, len);
 			prevlen += len;
 		}
 		return result;
 	}
     
     public static byte[] toPrimitiveBytes(Byte[] sources){
		byte[] tmpBytes = new byte[sources.length];
		for (int i = 0; i < sources.length; i++) {
			// Auto-unboxing means a null element throws NullPointerException.
			tmpBytes[i] = sources[i];
		}
		return tmpBytes;
	}
}
