package net.miralio.utils;

import java.io.File;

import android.os.Environment;

/**
 * 聊天文件的本地路径（所在目录已建好）
 */
public class FileTools {

	/** 收到的文件、语音录音：根目录/down/ */
	public static String getFilePath(String fileName) {
		return dir("down/") + fileName;
	}

	/** 要发送的图片：根目录/file/ */
	public static String getSendFilePath(String fileName) {
		return dir("file/") + fileName;
	}

	/** SD 卡路径，没有 SD 卡时返回 "" */
	public static String getSdCardPath() {
		return FileUtil.isHasSDCard() ? Environment.getExternalStorageDirectory().getPath() : "";
	}

	private static String dir(String sub) {
		String path = FileUtil.getRootDirPath() + sub;
		new File(path).mkdirs();
		return path;
	}
}
