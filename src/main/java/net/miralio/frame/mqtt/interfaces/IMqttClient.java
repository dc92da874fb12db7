/*
 * MQTT client contract: connect with options, then publish, subscribe and unsubscribe by
 * IMqttTopic, with ping and disconnect; setCallback routes incoming events to an IMqttCallback.
 */
package net.miralio.frame.mqtt.interfaces;

import net.miralio.frame.mqtt.impl.MqttException;
import net.miralio.frame.mqtt.impl.MqttPersistenceException;

public interface IMqttClient {
	void connect(IMqttConnectOptions option) throws MqttException;

	void disconnect() throws MqttException, MqttPersistenceException;

	boolean isConnected();

	void ping() throws MqttException;

	void publish(IMqttTopic topic, IMqttMessage message) throws MqttException;

	void setCallback(IMqttCallback cb) throws MqttException;

	void subscribe(IMqttTopic topic) throws IllegalArgumentException,
			MqttException;

	/**
	 * The array overloads take several topics in one call.
	 */
	void subscribe(IMqttTopic[] topic) throws IllegalArgumentException,
			MqttException;

	void unsubscribe(IMqttTopic topic) throws IllegalArgumentException,
			MqttException;

	void unsubscribe(IMqttTopic[] topic) throws IllegalArgumentException,
			MqttException;
}
