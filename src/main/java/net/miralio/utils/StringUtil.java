package net.miralio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 字符串校验与解析
 */
public class StringUtil {

	/** 中国大陆手机号 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles.matches("1[3-9]\\d{9}");
	}

	/** 名片上的电话：数字、+、-，5 到 20 位 */
	public static boolean isMobileNo2(String mobiles) {
		return mobiles.matches("[0-9+\\-]{5,20}");
	}

	public static boolean isEmailNO(String email) {
		return email.matches("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");
	}

	public static boolean isUrl(String url) {
		return url.matches("(?i)((https?|ftp)://)?[\\w\\-]+(\\.[\\w\\-]+)+(:\\d+)?([/?#]\\S*)?");
	}

	/**
	 * 解析本应用的二维码地址 http://codes.vendor.example/{u|q|p}?{id}[&...]（也可写 id={id}）。
	 * 返回 value = id，type = u、q 或 p；无法解析时为 ""
	 */
	public static Map<String, String> getRQCodeString(String url) {
		Map<String, String> map = new HashMap<String, String>();
		String value = "";
		String type = "";
		String prefix = "http://codes.vendor.example/";
		int q = url.indexOf('?');
		if (url.startsWith(prefix) && q > prefix.length()) {
			type = url.substring(prefix.length(), q);
			value = url.substring(q + 1).split("&")[0];
			if (value.startsWith("id=")) {
				value = value.substring(3);
			}
		}
		map.put("value", value);
		map.put("type", type);
		return map;
	}
}
