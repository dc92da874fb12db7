package net.miralio.base;

import java.lang.Thread.UncaughtExceptionHandler;

import android.content.Context;
import android.util.Log;

/**
 * 全局未捕获异常处理：记录日志后交给原来的处理器
 */
public class CustomCrashHandler implements UncaughtExceptionHandler {

	private static final String TAG = "CustomCrashHandler";
	private static final CustomCrashHandler instance = new CustomCrashHandler();

	private UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CustomCrashHandler() {
	}

	public static CustomCrashHandler getInstance() {
		return instance;
	}

	public void setCustomCrashHanler(Context ctx) {
		context = ctx;
		// MainActivity 每次创建都会调用，只安装一次
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName() + " (" + context.getPackageName() + ")", ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
