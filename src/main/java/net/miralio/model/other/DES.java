package net.miralio.model.other;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 解密服务器下发的消息 para:DES/ECB/PKCS5Padding,密文为 Base64(NO_WRAP),明文 UTF-8
 */
public class DES {
	public static final String KEY = "kqCard01";

	public String decrypt(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "DES"));
		return new String(cipher.doFinal(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
	}
}
