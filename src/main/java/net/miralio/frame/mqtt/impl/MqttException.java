package net.miralio.frame.mqtt.impl;

import net.miralio.frame.mqtt.interfaces.IMqttException;

/**
 * MQTT 处理异常
 */
public class MqttException extends Exception implements IMqttException {

	public MqttException(Throwable cause) {
		super(cause);
	}
}
