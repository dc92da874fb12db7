package net.miralio.frame.mqtt.impl;

/**
 * MQTT 持久化异常
 */
public class MqttPersistenceException extends MqttException {

	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
