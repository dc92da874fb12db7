package net.miralio.frame.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.miralio.frame.afinal.exception.HttpException;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;

/**
 * HTTP请求: 表单/文件上传(POST)和文件下载, 在共享线程池中执行,
 * 回调(除 doData 外)在主线程。经 java.net.HttpURLConnection, 代理取自JVM的 http(s).proxyHost/proxyPort 设置。
 */
public class FinalHttp {

	private static final int TIMEOUT = 30 * 1000;
	private static final long PROGRESS_INTERVAL = 200;

	private static final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalHttp #" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/** 跳过 View 类型的字段(如 FriendInfo.view); transient/static 字段 Gson 默认跳过 */
	private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return View.class.isAssignableFrom(f.getDeclaredClass());
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public FinalHttp(Context ctx) {
	}

	/**
	 * POST 表单(UTF-8 urlencoded), 有文件时用 multipart/form-data; 返回的JSON解析成回调的类型
	 */
	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		start(callBack);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					if (params.getFileParams().isEmpty())
						writeForm(conn, params);
					else
						writeMultipart(conn, params, callBack);
					int code = conn.getResponseCode();
					if (code >= 300) {
						failure(callBack, new HttpException(), "HTTP " + code + " " + conn.getResponseMessage());
						return;
					}
					String body = new String(readAll(conn.getInputStream()), "UTF-8");
					T t = gson.fromJson(body, callBack.getClazz());
					success(callBack, callBack.doData(t));
				} catch (Throwable e) {
					failure(callBack, e, e.getMessage() != null ? e.getMessage() : e.toString());
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

	/**
	 * 下载到 target; isResume 为 true 且文件已存在时用 Range 续传
	 */
	public void download(final String url, final String target, final boolean isResume, final AjaxCallBack<File> callBack) {
		start(callBack);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File file = new File(target);
					long startPos = isResume && file.exists() ? file.length() : 0;
					conn = open(url);
					if (startPos > 0)
						conn.setRequestProperty("Range", "bytes=" + startPos + "-");
					int code = conn.getResponseCode();
					if (code >= 300) {
						failure(callBack, new HttpException(), "HTTP " + code + " " + conn.getResponseMessage());
						return;
					}
					boolean append = code == HttpURLConnection.HTTP_PARTIAL;
					if (!append)
						startPos = 0;
					long length = conn.getContentLengthLong();
					long total = length < 0 ? -1 : startPos + length;
					if (file.getParentFile() != null)
						file.getParentFile().mkdirs();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					try {
						copy(in, out, callBack, total, startPos);
					} finally {
						out.close();
						in.close();
					}
					success(callBack, callBack.doData(file));
				} catch (Throwable e) {
					failure(callBack, e, e.getMessage() != null ? e.getMessage() : e.toString());
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void writeForm(HttpURLConnection conn, AjaxParams params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		byte[] body = sb.toString().getBytes("UTF-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	/** multipart/form-data, 上传进度经 onLoading 回调 */
	private static void writeMultipart(HttpURLConnection conn, AjaxParams params, AjaxCallBack<?> callBack) throws IOException {
		String boundary = "----FinalHttp" + System.currentTimeMillis();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
			head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		Map<String, File> files = params.getFileParams();
		byte[][] fileHeads = new byte[files.size()][];
		long total = head.size();
		int i = 0;
		for (Map.Entry<String, File> e : files.entrySet()) {
			fileHeads[i] = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
			total += fileHeads[i].length + e.getValue().length() + 2;
			i++;
		}
		byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
		total += end.length;

		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode(total);
		OutputStream out = conn.getOutputStream();
		head.writeTo(out);
		long written = head.size();
		i = 0;
		for (File f : files.values()) {
			out.write(fileHeads[i]);
			written += fileHeads[i].length;
			InputStream in = new FileInputStream(f);
			try {
				written = copy(in, out, callBack, total, written);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
			written += 2;
			i++;
		}
		out.write(end);
		out.close();
		loading(callBack, total, total);
	}

	/** 复制流并按间隔回调进度, 返回新的已传字节数 */
	private static long copy(InputStream in, OutputStream out, AjaxCallBack<?> callBack, long total, long current) throws IOException {
		byte[] buf = new byte[8192];
		long last = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			current += n;
			long now = System.currentTimeMillis();
			if (now - last >= PROGRESS_INTERVAL) {
				last = now;
				loading(callBack, total, current);
			}
		}
		loading(callBack, total, current);
		return current;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void start(final AjaxCallBack<?> callBack) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStart();
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private static void loading(final AjaxCallBack<?> callBack, final long count, final long current) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private static <T> void success(final AjaxCallBack<T> callBack, final T t) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(t);
			}
		});
	}

	private static void failure(final AjaxCallBack<?> callBack, final Throwable t, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, msg);
			}
		});
	}
}
