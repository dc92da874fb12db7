package net.miralio.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import net.miralio.R;

/**
 * 聊天表情：R.drawable.f_01..f_51，文本中写作 "[f_01]"
 */
public class FaceUtil {

	private static final int FACE_COUNT = 51;
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private static Map<String, Integer> faceMap;

	/** 表情名 -> 图片资源 id（名字不带方括号） */
	public static synchronized Map<String, Integer> getMap() {
		if (faceMap == null) {
			faceMap = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < FACE_COUNT; i++) {
				faceMap.put(getFaceString(R.drawable.f_01 + i), R.drawable.f_01 + i);
			}
		}
		return faceMap;
	}

	/** 图片资源 id -> 表情名 */
	public static String getFaceString(int resId) {
		return String.format("f_%02d", resId - R.drawable.f_01 + 1);
	}

	/** 把文本中的 "[表情名]" 换成 size 像素见方的表情图片 */
	public static SpannableString showImage(Context context, String text, int size, String original) {
		SpannableString span = new SpannableString(text);
		Matcher m = FACE_PATTERN.matcher(text);
		while (m.find()) {
			Integer resId = getMap().get(m.group(1));
			if (resId != null) {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
				span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
}
