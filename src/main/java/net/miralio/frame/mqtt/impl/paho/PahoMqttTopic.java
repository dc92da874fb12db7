package net.miralio.frame.mqtt.impl.paho;

import net.miralio.frame.mqtt.interfaces.IMqttTopic;

public class PahoMqttTopic implements IMqttTopic {
	private final String name;
	private final int qos;

	public PahoMqttTopic(String name, int qos) {
		this.name = name;
		this.qos = qos;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getQoS() {
		return qos;
	}
}
