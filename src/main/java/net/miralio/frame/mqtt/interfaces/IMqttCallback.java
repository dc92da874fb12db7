/*
 * Receives connection loss and incoming messages paired with their topic.
 */
package net.miralio.frame.mqtt.interfaces;

public interface IMqttCallback {
	void connectionLost(Throwable cause);

	void messageArrived(IMqttTopic topic, IMqttMessage message) throws Exception;

}
