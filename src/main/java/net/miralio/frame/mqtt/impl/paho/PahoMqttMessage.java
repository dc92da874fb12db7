package net.miralio.frame.mqtt.impl.paho;

import net.miralio.frame.mqtt.interfaces.IMqttMessage;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PahoMqttMessage implements IMqttMessage {
	private final MqttMessage message;

	public PahoMqttMessage(MqttMessage message) {
		this.message = message;
	}

	public PahoMqttMessage(byte[] payload) {
		this(new MqttMessage(payload));
	}

	@Override
	public byte[] getPayload() {
		return message.getPayload();
	}

	@Override
	public int getQoS() {
		return message.getQos();
	}

	@Override
	public boolean isDuplicate() {
		return message.isDuplicate();
	}

	@Override
	public boolean isRetained() {
		return message.isRetained();
	}
}
