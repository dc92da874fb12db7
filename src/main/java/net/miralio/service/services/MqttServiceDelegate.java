package net.miralio.service.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面与 MqttService 之间的桥:请求用 startService(Intent) 发给服务,
 * 服务的广播由两个 Receiver 转给登记的 Handler
 */
public class MqttServiceDelegate {

	public interface MessageHandler {
		void handleMessage(String topic, byte[] payload);
	}

	public interface StatusHandler {
		void handleStatus(MqttService.ConnectionStatus status, String reason);
	}

	public static void startService(Context ctx) {
		send(ctx, null, null, null);
	}

	public static void subcribe(Context ctx, String topic) {
		send(ctx, MqttService.ACTION_SUBSCRIBE, topic, null);
	}

	public static void unsubcribe(Context ctx, String topic) {
		send(ctx, MqttService.ACTION_UNSUBSCRIBE, topic, null);
	}

	public static void publish(Context ctx, String topic, byte[] payload) {
		send(ctx, MqttService.ACTION_PUBLISH, topic, payload);
	}

	private static void send(Context ctx, String action, String topic, byte[] payload) {
		Intent intent = new Intent(ctx, MqttService.class);
		intent.setAction(action);
		intent.putExtra(MqttService.EXTRA_TOPIC, topic);
		intent.putExtra(MqttService.EXTRA_PAYLOAD, payload);
		ctx.startService(intent);
	}

	public static class MessageReceiver extends BroadcastReceiver {
		private final List<MessageHandler> handlers = new ArrayList<MessageHandler>();

		public void registerHandler(MessageHandler handler) {
			handlers.add(handler);
		}

		public void unregisterHandler(MessageHandler handler) {
			handlers.remove(handler);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			for (MessageHandler handler : handlers)
				handler.handleMessage(intent.getStringExtra(MqttService.EXTRA_TOPIC), intent.getByteArrayExtra(MqttService.EXTRA_PAYLOAD));
		}
	}

	public static class StatusReceiver extends BroadcastReceiver {
		private final List<StatusHandler> handlers = new ArrayList<StatusHandler>();

		public void registerHandler(StatusHandler handler) {
			handlers.add(handler);
		}

		public void unregisterHandler(StatusHandler handler) {
			handlers.remove(handler);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			for (StatusHandler handler : handlers)
				handler.handleStatus((MqttService.ConnectionStatus) intent.getSerializableExtra(MqttService.EXTRA_STATUS), intent.getStringExtra(MqttService.EXTRA_REASON));
		}
	}
}
