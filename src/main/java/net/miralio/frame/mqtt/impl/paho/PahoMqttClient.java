package net.miralio.frame.mqtt.impl.paho;

import net.miralio.frame.mqtt.impl.MqttException;
import net.miralio.frame.mqtt.impl.MqttPersistenceException;
import net.miralio.frame.mqtt.interfaces.IMqttCallback;
import net.miralio.frame.mqtt.interfaces.IMqttClient;
import net.miralio.frame.mqtt.interfaces.IMqttConnectOptions;
import net.miralio.frame.mqtt.interfaces.IMqttMessage;
import net.miralio.frame.mqtt.interfaces.IMqttPersistence;
import net.miralio.frame.mqtt.interfaces.IMqttTopic;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 基于 paho MqttClient(同步接口)的 IMqttClient
 */
public class PahoMqttClient implements IMqttClient {
	private MqttClient client;

	private interface PahoCall {
		void run() throws org.eclipse.paho.client.mqttv3.MqttException;
	}

	public PahoMqttClient(String serverUri, String clientId, IMqttPersistence persistence) throws MqttException {
		call(() -> client = new MqttClient(serverUri, clientId, new PahoMqttClientPersistence(persistence)));
	}

	private static void call(PahoCall c) throws MqttException {
		try {
			c.run();
		} catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
			throw new MqttPersistenceException(e);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void connect(IMqttConnectOptions option) throws MqttException {
		MqttConnectOptions opts = new MqttConnectOptions();
		opts.setCleanSession(option.getCleanSession());
		opts.setKeepAliveInterval(option.getKeepAliveInterval());
		opts.setUserName(option.getUserName());
		if (option.getPassword() != null)
			opts.setPassword(option.getPassword());
		call(() -> client.connect(opts));
	}

	@Override
	public void disconnect() throws MqttException, MqttPersistenceException {
		call(() -> client.disconnect());
	}

	@Override
	public boolean isConnected() {
		return client.isConnected();
	}

	@Override
	public void ping() throws MqttException {
		// paho 按 keepAlive 自动发送 PINGREQ,这里无需操作
	}

	@Override
	public void publish(IMqttTopic topic, IMqttMessage message) throws MqttException {
		byte[] payload = message.getPayload();
		call(() -> client.publish(topic.getName(), payload, message.getQoS(), message.isRetained()));
	}

	@Override
	public void setCallback(final IMqttCallback cb) throws MqttException {
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				cb.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				cb.messageArrived(new PahoMqttTopic(topic, message.getQos()), new PahoMqttMessage(message));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
	}

	@Override
	public void subscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException {
		call(() -> client.subscribe(topic.getName(), topic.getQoS()));
	}

	@Override
	public void subscribe(IMqttTopic[] topic) throws IllegalArgumentException, MqttException {
		for (IMqttTopic t : topic)
			subscribe(t);
	}

	@Override
	public void unsubscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException {
		call(() -> client.unsubscribe(topic.getName()));
	}

	@Override
	public void unsubscribe(IMqttTopic[] topic) throws IllegalArgumentException, MqttException {
		for (IMqttTopic t : topic)
			unsubscribe(t);
	}
}
