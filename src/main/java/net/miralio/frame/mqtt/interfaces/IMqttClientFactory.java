/*
 * Builds an IMqttClient from a server URI, port, client id and persistence.
 */
package net.miralio.frame.mqtt.interfaces;

import net.miralio.frame.mqtt.impl.MqttException;

public interface IMqttClientFactory {
	IMqttClient create(String serverUri, int port, String clientId, IMqttPersistence persistence)throws MqttException;
}
