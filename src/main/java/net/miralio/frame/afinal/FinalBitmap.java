package net.miralio.frame.afinal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import net.miralio.frame.afinal.bitmap.core.BitmapDecoder;
import net.miralio.frame.afinal.bitmap.core.BitmapDisplayConfig;
import net.miralio.frame.afinal.bitmap.core.FileNameGenerator;
import net.miralio.frame.afinal.bitmap.display.Displayer;
import net.miralio.frame.afinal.bitmap.display.SimpleDisplayer;
import net.miralio.frame.afinal.bitmap.download.Downloader;

/**
 * 网络图片加载: 内存缓存(LruCache) + 磁盘缓存。
 * 磁盘: 原图 dir+"original/"+FileNameGenerator.generator(url)+".0", 按尺寸采样后的图 dir+generator(url)+".0"。
 */
public class FinalBitmap {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private static final ExecutorService pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});

	/** 每个ImageView最后一次请求的图, 防止列表复用时显示错图(仅主线程访问) */
	private static final WeakHashMap<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	private static final Downloader downloader = new Downloader() {
		@Override
		public boolean downloadToLocalStreamByUrl(String urlString, OutputStream outputStream) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				if (conn.getResponseCode() >= 300)
					return false;
				InputStream in = conn.getInputStream();
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1)
						outputStream.write(buf, 0, n);
				} finally {
					in.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	};

	private final Context ctx;
	private final String diskCacheDir;
	private final int width;
	private final int height;
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	private final Displayer displayer = new SimpleDisplayer();

	private FinalBitmap(Context ctx, String diskCacheDir, int width, int height) {
		this.ctx = ctx.getApplicationContext();
		this.diskCacheDir = diskCacheDir;
		this.width = width;
		this.height = height;
	}

	/** 按屏幕尺寸 */
	public static FinalBitmap create(Context ctx, String diskCacheDir) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new FinalBitmap(ctx, diskCacheDir, dm.widthPixels, dm.heightPixels);
	}

	/** 头像 */
	public static FinalBitmap createSmallFB(Context ctx, String diskCacheDir) {
		return new FinalBitmap(ctx, diskCacheDir, 150, 150);
	}

	/** 缩略图、二维码 */
	public static FinalBitmap createMiddleFB(Context ctx, String diskCacheDir) {
		return new FinalBitmap(ctx, diskCacheDir, 400, 400);
	}

	/** 名片、商机大图 */
	public static FinalBitmap createBigFB(Context ctx, String diskCacheDir) {
		return new FinalBitmap(ctx, diskCacheDir, 800, 800);
	}

	public FinalBitmap configLoadingImage(int resId) {
		config.setLoadingBitmap(BitmapFactory.decodeResource(ctx.getResources(), resId));
		config.setAnimationType(config.getLoadingBitmap() != null ? 1 : 2);
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		config.setLoadfailBitmap(BitmapFactory.decodeResource(ctx.getResources(), resId));
		return this;
	}

	public void display(ImageView imageView, String url) {
		display(imageView, url, width, height);
	}

	/** 第三个参数(头像处为 true)的含义无从得知, 与 display(imageView, url) 相同 */
	public void display(ImageView imageView, String url, boolean flag) {
		display(imageView, url, width, height);
	}

	public void display(final ImageView imageView, final String url, final int w, final int h) {
		if (url == null || url.length() == 0) {
			pending.remove(imageView);
			showFail(imageView);
			return;
		}
		final String key = url + "#" + w + "x" + h;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			pending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		pending.put(imageView, key);
		if (config.getLoadingBitmap() != null)
			imageView.setImageBitmap(config.getLoadingBitmap());
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = load(url, w, h);
				if (b != null)
					memoryCache.put(key, b);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(pending.get(imageView)))
							return;
						pending.remove(imageView);
						if (b != null)
							displayer.loadCompletedisplay(imageView, b, config);
						else
							showFail(imageView);
					}
				});
			}
		});
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	public void onDestroy() {
		clearMemoryCache();
	}

	private void showFail(ImageView imageView) {
		if (config.getLoadfailBitmap() != null)
			displayer.loadFailDisplay(imageView, config.getLoadfailBitmap());
	}

	/** 工作线程: 采样图 -> 原图 -> 下载原图 */
	private Bitmap load(String url, int w, int h) {
		String name = FileNameGenerator.generator(url) + ".0";
		File cached = new File(diskCacheDir + name);
		if (cached.exists()) {
			Bitmap b = BitmapDecoder.decodeSampledBitmapFromFile(cached.getPath(), w, h);
			if (b != null)
				return b;
		}
		File original = new File(diskCacheDir + "original/" + name);
		if (!original.exists() && !download(url, original))
			return null;
		Bitmap b = BitmapDecoder.decodeSampledBitmapFromFile(original.getPath(), w, h);
		if (b != null) {
			try {
				OutputStream out = new FileOutputStream(cached);
				try {
					b.compress(b.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				cached.delete();
			}
		}
		return b;
	}

	/** 先下到临时文件, 完整后改名 */
	private static boolean download(String url, File target) {
		target.getParentFile().mkdirs();
		File tmp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		boolean ok;
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				ok = downloader.downloadToLocalStreamByUrl(url, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			ok = false;
		}
		if (ok)
			ok = tmp.renameTo(target);
		if (!ok)
			tmp.delete();
		return ok;
	}
}
