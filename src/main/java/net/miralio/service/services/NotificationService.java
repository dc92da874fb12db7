/*
 * Builds status-bar notifications that reopen the app, and keeps static track of the activities on
 * screen so such a notification appears only while none is shown. Activities call setStackActivity
 * when shown, which cancels the current notification, and removeActivity when leaving.
 * removeActivity waits 500 ms and, if no other activity has registered meanwhile, posts an ongoing
 * notification pointing back at the removed activity's class. The shared static state is the
 * manager, the notification id, the extras map, the activity list and the last activity. Instances
 * carry only the title, content and target class used by doIntent.
 */
package net.miralio.service.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.Ulog;
import net.miralio.view.main.MainActivity;

public class NotificationService {

	private static final String TAG = "NotificationService";
	/**
	 * Starts at a resource id value and serves as the notification id; showMessageNotification
	 * increments it, so later cancels target only the newest id.
	 */
	static int id = R.string.app_name;
	public static NotificationManager notificationManager;
	private String content = "名片互联正在后台运行";
	private String title = "";
	/**
	 * Static extras shared by all instances until clearMap; each entry is copied into every intent
	 * built here.
	 */
	private  static Map<String, Object> map;
	private Class<?> cls;
	private MApplication mApp;
	
	public NotificationService(MApplication mApp,Class<?> cls) {
		this.mApp = mApp;
		this.cls = cls;
		if(notificationManager == null){
			notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		title = mApp.userinfo.getName();
	}
	/**
	 * Returns null when there is no user info, so the notification then has no tap action.
	 */
	private PendingIntent doIntent() {
		

		PendingIntent activity = null;
		if (!(mApp.userinfo == null)) {
			Intent intent = new Intent();
			intent.setClassName(mApp.getPackageName(), cls.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if (getMap() != null && getMap().size() > 0) {
				Set<String> keys = getMap().keySet();
				for (String string : keys) {
					// Values are stored as strings: an Integer 5 becomes "5" and a null value
					// becomes "null".
					intent.putExtra(string, "" + getMap().get(string));
				}
			}
			intent.putExtra("userid", mApp.userinfo.getUid());

			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
			// replaces its extras with these.
			activity = PendingIntent.getActivity(mApp, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return activity;

	}
	@SuppressWarnings("unused")
	private PendingIntent doServerIntent() {
		Intent intent = new Intent();
		intent.putExtra("packageName", mApp.getPackageName());
		intent.putExtra("className", cls.getName());
		intent.setClass(mApp, NotificationService1.class);
		if (getMap() != null && getMap().size() > 0) {
			Set<String> keys = getMap().keySet();
			for (String string : keys) {
				intent.putExtra(string, "" + getMap().get(string));
			}
		}
		PendingIntent contentIntent = PendingIntent.getService(mApp, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return contentIntent;
	}

	public void showNotification() {
		Notification notification = new MyNotification();
		notification.icon = R.drawable.ic_launcher;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		CharSequence contentTitle = title; // 显示的标题
		CharSequence contentText = content; // 显示的内容
		PendingIntent contentIntent = doIntent();
		notification.setLatestEventInfo(mApp, contentTitle, contentText, contentIntent);
		// Posting under the current id replaces any earlier notification with that id.
		notificationManager.notify(id, notification);
	}
	/**
	 * 显示普通通知栏
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void showMessageNotification(String account) {
		
		if(notificationManager == null){
			notificationManager = (NotificationManager) mApp
			.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Cancel first, then move to a new id, so the message notification never stacks on the old
		// one.
		notificationManager.cancel(id);
		id++;
		// 创建状态栏通知
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = title + ":" + content;
		long when = System.currentTimeMillis();
		Notification notification = new MyNotification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		/*新消息灯*/
		notification.defaults &= ~Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.RED;
        notification.ledOnMS = 300; //闪光时间，毫秒 亮300毫秒
        notification.ledOffMS = 2300; //闪光时间间隔 暗2300毫秒
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// 定义下拉通知栏时要展现的内容信息
		CharSequence contentTitle = title; // 显示的标题
		CharSequence contentText = content; // 显示的内容
		PendingIntent contentIntent = doIntent();
		// 用上面对Notification对象Notification的信息来更新指定的视图
		notification.setLatestEventInfo(mApp, contentTitle, contentText,
				contentIntent);
		notificationManager.notify(id, notification);
	}
	class MyNotification extends Notification{
		public MyNotification(){
			super();
			this.when = System.currentTimeMillis();
		}
		public MyNotification(int icon, CharSequence tickerText, long when){
			super();
			this.icon = icon;
			this.tickerText = tickerText;
			this.when = when;
		}
		
	}
	/**
	 * When no entry was ever set, this returns a fresh empty map whose changes are not kept; use
	 * setMap to store values.
	 */
	public Map<String, Object> getMap() {
		return map == null ? new HashMap<String, Object>() : map;
	}

	public static void setMap(String key, Object value) {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(key, value);
	}
	public static void clearMap(){
		if(map != null){
			map.clear();
		}
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Holds each activity passed to setStackActivity, including repeats; closeAllActivity finishes
	 * them but does not empty the list.
	 */
	static ArrayList<Activity> stackActivityList = new ArrayList<Activity>();
	public static Activity lastActivity;
	static boolean isClear;
	public static void setStackActivity(Activity ac) {
		lastActivity = ac;
		//取消状态栏消息
		
		if(notificationManager == null || MainActivity.self == null) {
			notificationManager = (NotificationManager) ac
			.getSystemService(Context.NOTIFICATION_SERVICE);
			isClear = true;
		}
		notificationManager.cancel(id);
		
		stackActivityList.add(ac);
		
		

	}

	public static Activity getLastActivity() {
		return lastActivity;
	}

	public static void closeAllActivity() {
		if (stackActivityList != null && stackActivityList.size() > 0) {
			for (Activity activity : stackActivityList) {
				activity.finish();
			}
		}
	}

	public static void removeActivity(Activity ac) {
		lastActivity = null;
		stackActivityList.remove(ac);
		final Activity activity = ac;
		final MApplication mApp = (MApplication) ac.getApplication();
		// The 500 ms delay lets a newly shown activity call setStackActivity first, so moving
		// between screens does not post a notification.
		new Thread(new Runnable() {
			
			public void run() {
				SystemClock.sleep(500);
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						// lastActivity still null means no activity registered during the delay;
						// only then, with a user and the setting on, is the notification shown.
						if (mApp.userinfo != null && NotificationService.getLastActivity() == null && isShowNotifinaticonWithSetting(mApp)) {
							NotificationService notification = new NotificationService(
									mApp, activity.getClass());
							notification.showNotification();//显示一条消息
						}
						
					}
				});
				
			}
		}).start();
		

	}
	/**
	 * Reads a per-user flag keyed as uid plus "_setting_nmsg" (uid 42 gives "42_setting_nmsg"),
	 * defaulting to true.
	 */
	public static boolean isShowNotifinaticonWithSetting(MApplication mApp) {
		Boolean isShowNotifinaticonWithSetting = mApp.setting_sp
		.getBoolean(mApp.userinfo.getUid() + "_setting_nmsg", true);
		Ulog.i(TAG, "mApp.userinfo.getUid():"+mApp.userinfo.getUid());
		Ulog.i(TAG, "isShowNotifinaticonWithSetting:"+isShowNotifinaticonWithSetting);
		return isShowNotifinaticonWithSetting;
	}
}
