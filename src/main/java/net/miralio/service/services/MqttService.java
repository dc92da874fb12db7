package net.miralio.service.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.miralio.frame.mqtt.impl.MqttConnectOptions;
import net.miralio.frame.mqtt.impl.MqttException;
import net.miralio.frame.mqtt.impl.paho.PahoMqttClientFactory;
import net.miralio.frame.mqtt.impl.paho.PahoMqttMessage;
import net.miralio.frame.mqtt.impl.paho.PahoMqttTopic;
import net.miralio.frame.mqtt.interfaces.IMqttCallback;
import net.miralio.frame.mqtt.interfaces.IMqttClient;
import net.miralio.frame.mqtt.interfaces.IMqttMessage;
import net.miralio.frame.mqtt.interfaces.IMqttTopic;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;

/**
 * MQTT 长连接服务:连接系统属性 mqtt.host / mqtt.port 指定的服务器,
 * 代为订阅、退订、发布(未连上时先记下,连上后再做),
 * 收到的消息和连接状态都以应用内广播发出。网络操作都在后台线程。
 */
public class MqttService extends Service implements IMqttCallback {
	private static final String TAG = "MqttService";
	static final String ACTION_MSGRECVD = "net.miralio.frame.service.mqtt.MSGRECVD";
	static final String ACTION_STATUS = "net.miralio.frame.service.mqtt.STATUS";
	static final String ACTION_SUBSCRIBE = "net.miralio.frame.service.mqtt.SUBSCRIBE";
	static final String ACTION_UNSUBSCRIBE = "net.miralio.frame.service.mqtt.UNSUBSCRIBE";
	static final String ACTION_PUBLISH = "net.miralio.frame.service.mqtt.PUBLISH";
	static final String EXTRA_TOPIC = "topic";
	static final String EXTRA_PAYLOAD = "payload";
	static final String EXTRA_STATUS = "status";
	static final String EXTRA_REASON = "reason";
	private static final int QOS = 1;
	private static final long RETRY_MILLIS = 10000;

	public enum ConnectionStatus {
		CONNECTING, // 正在连接
		CONNECTED, // 已连接
		NOTCONNECTED_WAITINGFORRETRY, // 连接失败,服务稍后自己重试
		NOTCONNECTED_UNKNOWNREASON // 连接断开,服务立即重连(MainActivity 收到后也会重启服务)
	}

	private HandlerThread thread;
	private Handler handler;
	private IMqttClient client;
	private String clientId;
	private final Set<String> topics = new LinkedHashSet<String>(); // 应订阅的
	private final Set<String> subscribed = new LinkedHashSet<String>(); // 本次连接已订阅的
	private final List<Intent> outbox = new ArrayList<Intent>(); // 待发布的
	private final Runnable sync = this::sync;

	@Override
	public void onCreate() {
		super.onCreate();
		clientId = SystemUtil.getMobileIMEIString(this) + "-" + Long.toString(System.currentTimeMillis(), 36);
		thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		handler.post(() -> handle(intent));
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		handler.post(() -> {
			try {
				if (client != null)
					client.disconnect();
			} catch (MqttException e) {
				Ulog.showError(e);
			}
		});
		thread.quitSafely();
		super.onDestroy();
	}

	/** 后台线程:记下请求,再与服务器同步 */
	private void handle(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_SUBSCRIBE.equals(action)) {
			topics.add(intent.getStringExtra(EXTRA_TOPIC));
		} else if (ACTION_UNSUBSCRIBE.equals(action)) {
			String topic = intent.getStringExtra(EXTRA_TOPIC);
			if ("#".equals(topic))
				topics.clear();
			else
				topics.remove(topic);
		} else if (ACTION_PUBLISH.equals(action)) {
			outbox.add(intent);
		}
		sync();
	}

	/** 后台线程:需要时连接,然后补齐订阅、退订和待发布的消息;失败则稍后重试 */
	private void sync() {
		try {
			if (client == null) {
				client = new PahoMqttClientFactory().create(System.getProperty("mqtt.host", "localhost"), Integer.getInteger("mqtt.port", 1883), clientId, null);
				client.setCallback(this);
			}
			if (!client.isConnected()) {
				setStatus(ConnectionStatus.CONNECTING, null);
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				options.setKeepAliveInterval((short) 60);
				client.connect(options);
				subscribed.clear();
				setStatus(ConnectionStatus.CONNECTED, null);
			}
			for (String topic : new ArrayList<String>(subscribed)) {
				if (!topics.contains(topic)) {
					client.unsubscribe(new PahoMqttTopic(topic, QOS));
					subscribed.remove(topic);
				}
			}
			for (String topic : topics) {
				if (!subscribed.contains(topic)) {
					client.subscribe(new PahoMqttTopic(topic, QOS));
					subscribed.add(topic);
				}
			}
			while (!outbox.isEmpty()) {
				Intent msg = outbox.get(0);
				client.publish(new PahoMqttTopic(msg.getStringExtra(EXTRA_TOPIC), QOS), new PahoMqttMessage(msg.getByteArrayExtra(EXTRA_PAYLOAD)));
				outbox.remove(0);
			}
		} catch (MqttException e) {
			setStatus(ConnectionStatus.NOTCONNECTED_WAITINGFORRETRY, String.valueOf(e.getCause()));
			handler.removeCallbacks(sync);
			handler.postDelayed(sync, RETRY_MILLIS);
		}
	}

	private void setStatus(ConnectionStatus status, String reason) {
		Ulog.i(TAG, "status:" + status + ",reason:" + reason);
		Intent intent = new Intent(ACTION_STATUS);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_REASON, reason);
		sendBroadcast(intent);
	}

	@Override
	public void connectionLost(final Throwable cause) {
		handler.post(() -> {
			setStatus(ConnectionStatus.NOTCONNECTED_UNKNOWNREASON, String.valueOf(cause));
			sync();
		});
	}

	@Override
	public void messageArrived(IMqttTopic topic, IMqttMessage message) throws Exception {
		Intent intent = new Intent(ACTION_MSGRECVD);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_TOPIC, topic.getName());
		intent.putExtra(EXTRA_PAYLOAD, message.getPayload());
		sendBroadcast(intent);
	}
}
