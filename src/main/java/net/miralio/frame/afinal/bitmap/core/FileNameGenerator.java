package net.miralio.frame.afinal.bitmap.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由url生成磁盘缓存文件名(url的MD5)
 */
public class FileNameGenerator {

	public static String generator(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
