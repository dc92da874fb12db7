package net.miralio.frame.mqtt.impl.paho;

import net.miralio.frame.mqtt.impl.MqttException;
import net.miralio.frame.mqtt.interfaces.IMqttClient;
import net.miralio.frame.mqtt.interfaces.IMqttClientFactory;
import net.miralio.frame.mqtt.interfaces.IMqttPersistence;

public class PahoMqttClientFactory implements IMqttClientFactory {

	@Override
	public IMqttClient create(String serverUri, int port, String clientId, IMqttPersistence persistence) throws MqttException {
		return new PahoMqttClient("tcp://" + serverUri + ":" + port, clientId, persistence);
	}
}
