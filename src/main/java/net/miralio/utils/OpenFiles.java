package net.miralio.utils;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.miralio.R;

/**
 * 按扩展名用外部程序打开文件
 */
public class OpenFiles {

	private static final int[] ENDINGS = { R.array.fileEndingImage, R.array.fileEndingAudio, R.array.fileEndingVideo,
			R.array.fileEndingPackage, R.array.fileEndingWebText, R.array.fileEndingText, R.array.fileEndingWord,
			R.array.fileEndingExcel, R.array.fileEndingPPT, R.array.fileEndingPdf };
	private static final String[] TYPES = { "image/*", "audio/*", "video/*", "application/vnd.android.package-archive",
			"text/html", "text/plain", "application/msword", "application/vnd.ms-excel",
			"application/vnd.ms-powerpoint", "application/pdf" };

	public void openFile(File file, Activity activity) {
		String name = file.getName().toLowerCase();
		String type = "*/*";
		for (int i = 0; i < ENDINGS.length && "*/*".equals(type); i++) {
			for (String ending : activity.getResources().getStringArray(ENDINGS[i])) {
				if (name.endsWith(ending.toLowerCase())) {
					type = TYPES[i];
					break;
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
	}
}
