/*
 * Read-only view of a message: payload bytes, QoS, and duplicate and retained flags.
 */
package net.miralio.frame.mqtt.interfaces;

import net.miralio.frame.mqtt.impl.MqttException;

public interface IMqttMessage {
	byte[] getPayload() throws MqttException;

	int getQoS();

	boolean isDuplicate();

	boolean isRetained();

}
