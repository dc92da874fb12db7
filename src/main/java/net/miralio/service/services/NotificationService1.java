/*
 * Started service that turns a notification tap into opening the right screen, then stops itself.
 * handleCommand picks one of three paths. If the SystemUtil check passes and InfoChatActivity is
 * running, it rebuilds an intent from the packageName and className extras. If the check passes
 * but that chat screen is not running, it opens MainActivity. Otherwise it starts MainActivity in
 * a new task.
 */
package net.miralio.service.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.miralio.base.AppManager;
import net.miralio.base.MApplication;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.MainActivity;

public class NotificationService1 extends Service {

	private static final String TAG = "NotificationService1";

	public NotificationService1() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Ulog.i(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Ulog.i(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Ulog.i(TAG, "onStartCommand");
		handleCommand(intent);
		// If the process is killed before stopSelf, the system restarts the service and redelivers
		// this same intent.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Ulog.i(TAG, "onDestroy");
	}

	/**
	 * 处理命令
	 */
	private void handleCommand(Intent intent) {
		Ulog.i(TAG, "handleCommand");
		Ulog.i(TAG, "handleCommand:"+MApplication.self.userinfo.getName());
		
		
		PendingIntent contentIntent;

		// This check's result alone decides which of the three launch paths runs.
		boolean isRun = SystemUtil.isServiceStarted(this, SystemUtil.getAppPackageName(this));

		if (isRun) {
			if (AppManager.getAppManager().isActivityRun(
					InfoChatActivity.class)) {
				Ulog.i(TAG, "InfoChatActivity,run");
				String packageName = intent.getStringExtra("packageName");
				String className = intent.getStringExtra("className");
				Intent contentIntent2 = new Intent();
				contentIntent2.setClassName(packageName, className);
				// Copies every extra, including packageName, className and any map entries, so the
				// target activity receives them.
				contentIntent2.putExtras(intent.getExtras());
				contentIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent2.setAction(Intent.ACTION_MAIN);
				contentIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
				contentIntent = PendingIntent.getActivity(this, 0, contentIntent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					// The pending intent is fired at once; a CanceledException is only printed.
					contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			} else {
				Ulog.i(TAG, "InfoChatActivity,norun");
				String packageName = intent.getStringExtra("packageName");
				String className = intent.getStringExtra("className");
				Intent contentIntent2 = new Intent();
				contentIntent2.setClass(MApplication.self, MainActivity.class);
				contentIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent2.setAction(Intent.ACTION_MAIN);
				contentIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
				contentIntent = PendingIntent.getActivity(this, 0, contentIntent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}

			}
		} else {
			Ulog.i(TAG, "norun");
			String packageName = intent.getStringExtra("packageName");
			String className = intent.getStringExtra("className");
			Intent contentIntent2 = new Intent();
			contentIntent2.setClass(this.getApplicationContext(), MainActivity.class);
			// NEW_TASK is needed because the start comes from a Service context, not an activity.
			contentIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent2.setAction(Intent.ACTION_MAIN);
			contentIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
			this.startActivity(contentIntent2);
		}
		// Stopping after each command ends the service, so no further redelivery happens.
		NotificationService1.this.stopSelf();
	}
}
