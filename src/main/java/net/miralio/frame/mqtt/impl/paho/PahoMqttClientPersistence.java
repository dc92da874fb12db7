/*
 * Implements Paho's MqttClientPersistence while holding no data: open, close, clear, put and
 * remove do nothing, containsKey reports false, get returns null and keys yields an empty
 * enumeration.
 */
package net.miralio.frame.mqtt.impl.paho;

import java.util.Enumeration;

import net.miralio.frame.mqtt.interfaces.IMqttPersistence;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class PahoMqttClientPersistence implements MqttClientPersistence {

	/**
	 * The IMqttPersistence argument is accepted but not kept.
	 */
	public PahoMqttClientPersistence(IMqttPersistence persistence) {

	}

	@Override
	public void clear() throws MqttPersistenceException {

	}

	@Override
	public void close() throws MqttPersistenceException {

	}

	@Override
	public boolean containsKey(String key) throws MqttPersistenceException {
		// Returns false even right after put with the same key.
		return false;
	}

	@Override
	public MqttPersistable get(String key) throws MqttPersistenceException {
		return null;
	}

	@Override
	public Enumeration keys() throws MqttPersistenceException {
		// Returns an empty enumeration rather than null, so callers that iterate see zero keys.
		return java.util.Collections.emptyEnumeration();
	}

	@Override
	public void open(String clientId, String serverURI) throws MqttPersistenceException {

	}

	@Override
	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		
	}

	@Override
	public void remove(String key) throws MqttPersistenceException {

	}

}
