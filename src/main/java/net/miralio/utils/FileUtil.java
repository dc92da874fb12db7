package net.miralio.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import net.miralio.R;

/**
 * 本地文件与目录。所有 *DirPath 都以 "/" 结尾，并保证目录存在
 */
public class FileUtil {

	private static String dir(String path) {
		new File(path).mkdirs();
		return path;
	}

	/** 应用存储根目录：外部存储/miralio/ */
	public static String getRootDirPath() {
		return dir(Environment.getExternalStorageDirectory().getPath() + "/miralio/");
	}

	public static String getHeadImgDirPath(String uid) {
		return dir(getRootDirPath() + uid + "/head/");
	}

	public static String getCardImgDirPath(String uid) {
		return dir(getRootDirPath() + uid + "/card/");
	}

	public static String getCompanyMsgImageDirPath(String uid) {
		return dir(getRootDirPath() + uid + "/company/");
	}

	public static String getRQCardImgDirPath(String uid) {
		return dir(getRootDirPath() + uid + "/code/");
	}

	/** 用户保存二维码图片的目录 */
	public static String getRQCardImgSaveDirPath() {
		return dir(getRootDirPath() + "qrcode/");
	}

	public static String getApkDirPath() {
		return dir(getRootDirPath() + "apks/");
	}

	public static String getBusinessImgDirPath() {
		return dir(getRootDirPath() + "business/");
	}

	/** 服务器上某对象文件的相对目录，如 user/12/ */
	public static String getSeparatePath(String id, String type) {
		return type + "/" + id + "/";
	}

	public static boolean isHasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 创建文件所在的目录 */
	public static void createDirectory(String filePath) {
		new File(filePath).getParentFile().mkdirs();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f.getPath());
				} else {
					f.delete();
				}
			}
		}
		return dir.delete();
	}

	public static boolean existFile(String path) {
		return new File(path).exists();
	}

	public static long getFileSizes(String path) {
		return new File(path).length();
	}

	public static boolean copyFile(String from, String to) {
		try {
			createDirectory(to);
			InputStream in = new FileInputStream(from);
			OutputStream out;
			try {
				out = new FileOutputStream(to);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 关闭流, 忽略关闭时的错误 */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Ulog.showError(e);
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** HTTP GET 下载流 */
	public static InputStream getStreamByUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return conn.getInputStream();
	}

	/** 读取图片，w、h 大于 0 时按其缩小 */
	public static Bitmap lessenUriImage(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (w > 0 && h > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Math.max(1, Math.max(options.outWidth / w, options.outHeight / h));
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/** 把内置的地址库 R.raw.address 复制到数据库目录 */
	public static void saveDataBaseFile(Context context, String dbName) {
		File db = context.getDatabasePath(dbName);
		if (db.exists()) {
			return;
		}
		db.getParentFile().mkdirs();
		try {
			copy(context.getResources().openRawResource(R.raw.address), new FileOutputStream(db));
		} catch (IOException e) {
			db.delete();
			Ulog.showError(e);
		}
	}
}
