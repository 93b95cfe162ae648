/*
 * Computes MD5 digests of byte arrays or UTF-8 text and renders each 16-byte digest as 32
 * uppercase hexadecimal characters.
 */
package com.alrotra.in.g;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 用来获取字符串，字节数组的MD5
 */
public class Md5Utils {


	private static String ALGORITHM = "MD5";//MD5 Algorithm
	private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};//Hexadecimal constants
	public Md5Utils(){

	}

	/**
	 * 获取字节数组MD5
	 * */
	public static final String md5(byte[] bytes){
		// Empty input returns the empty string at once, while a failed digest leaves result null.
		if (ParseUtils.isEmpty(bytes)){
			return "";
		}

		String result=null;
		try{
			MessageDigest md=MessageDigest.getInstance(ALGORITHM);
			md.update(bytes);
			byte[] digest=md.digest();//获取摘要（Message Digest）
			result=toHex(digest);//转化为16进制
		}catch(Exception e){

		}
		return result;
	}

	public static String toHex(byte[] data) {//Binary data converted to hexadecimal
		StringBuilder hexStr = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking before the unsigned shift keeps negative bytes in range: 0xFF gives index 15
			// twice, so "FF".
			hexStr.append(HEX_CHARS[(data[i] & 0xf0) >>> 4 ]);
			hexStr.append(HEX_CHARS[data[i] & 0x0f]);
		}
		return hexStr.toString();
	}

	public static final String md5(final String txt){
		// Null or empty text returns null, not the empty string that the byte overload returns.
		if (TextUtils.isEmpty(txt)){
			return null;
		}
		return md5(txt.getBytes(Charset.forName("UTF-8")));
	}
}
