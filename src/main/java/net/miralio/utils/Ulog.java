package net.miralio.utils;

import android.util.Log;

public class Ulog {
	public final static boolean DEBUG = false;
	public static void ulog (Object text){
		if (DEBUG)
			System.out.println(text);
	}
	public static void ulog (Object text, Class<?> className){
		if (DEBUG){
			System.out.println("["+className.getSimpleName()+"] : "+text);
		}
	}
	
	/**
	 * 显示错误！
	 * @param e
	 */
	public static void showError(Throwable e) {
		if (DEBUG){
			if (e != null)
            	e.printStackTrace();
			else
				Ulog.v("Single", "错误参数==null");
		}
    }
	
	/**
	 * 输出Debug log
	 * @param msg
	 */
	public static void d(Object tag, Object msg){
		if (DEBUG)
			Log.d(tag+"", msg+"");
	}
	
	/**
	 * 输出Debug log
	 * @param msg
	 */
	public static void i(Object tag, Object msg){
		if (DEBUG)
			Log.i(tag+"", msg+"");
	}
	
	/**
	 * 输出ERROR log
	 * @param msg
	 */
	public static void e(Object tag, Object msg){
		if (DEBUG)
			Log.e(tag+"", msg+"");
	}
	
	/**
	 * 输出VERBOSE log
	 * @param msg
	 */
	public static void v(Object tag, Object msg){
		if (DEBUG)
			Log.v(tag+"", msg+"");
	}
	
	/**
	 * 输出WARN log
	 * @param msg
	 */
	public static void w(Object tag, Object msg){
		if (DEBUG)
			Log.w(tag+"", msg+"");
	}
	
	public static void writeToFile(String msg){
	}
}
