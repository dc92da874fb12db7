package net.miralio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.miralio.service.services.MqttServiceDelegate;
import net.miralio.view.main.MainActivity;

/**
 * 网络状态
 */
public class NetUtil {

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void registerReceiver(Context context, ConnectivityChangeReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void unregisterReceiver(Context context, ConnectivityChangeReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	/**
	 * 网络变化：显示/隐藏主界面的断网提示条，网络恢复时重连 MQTT
	 */
	public static class ConnectivityChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = isConnected(context);
			if (MainActivity.self != null) {
				MainActivity.self.setNetBarState(connected);
			}
			if (connected) {
				MqttServiceDelegate.startService(context);
			}
		}
	}
}
