package net.miralio.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.miralio.R;

public class CodeUtil {
	private Activity context;

	public CodeUtil(Activity context) {
		this.context = context;
	}

	/**
	 * 判断是否为本机号码
	 * 
	 * @param str_phone
	 * @return
	 */
	public boolean isNativePhone(String str_phone) {
		boolean result = false;
		String native_phone = getNativePhoneNumber();
		if (native_phone != null && !"".equals(native_phone)) {
			if (native_phone.equals(str_phone)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 发送验证码
	 * 
	 * @param str_code
	 */
	public void sendCode(String str_code) {
		String str_msg = "验证码:" + str_code + "，此验证码3小时内有效，" + long2date(System.currentTimeMillis(), "yyyy-MM-dd hh:mm:ss") + "【名片互联】";
		insertSMS(str_msg);
		show(str_msg);
	}

	public static String long2date(long datelong,String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date();
		date.setTime(datelong);
		return sdf.format(date);
	}

	/**
	 * 获取本机号码
	 * 
	 * @return
	 */
	private String getNativePhoneNumber() {
		String NativePhoneNumber=null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			NativePhoneNumber=telephonyManager.getLine1Number();
			int length = NativePhoneNumber.length();
			if (NativePhoneNumber.startsWith("+86") || length > 11) {// 去掉国家代号
				NativePhoneNumber = NativePhoneNumber.substring(length - 11, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			NativePhoneNumber = "";
		}
		
		return NativePhoneNumber;
	}

	private void insertSMS(String str_msg) {
		ContentValues values = new ContentValues();
		values.put("address", "075500000000");
		values.put("date", new Date().getTime());
		values.put("read", 0);
		values.put("status", -1);
		values.put("type", 1);
		values.put("body", str_msg);
		context.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	private void show(String str_msg) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.putExtra("address", "075500000000");
		mIntent.putExtra("sms_body", str_msg);
		mIntent.setType("vnd.android-dir/mms-sms");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, 0);
		Notification mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = str_msg;
		mNotification.defaults = Notification.DEFAULT_ALL;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(context, "075500000000", str_msg, mPendingIntent);
		mNotificationManager.notify(R.string.nofition_name, mNotification);

	}

}
