/*
 * A topic name paired with its QoS level.
 */
package net.miralio.frame.mqtt.interfaces;

public interface IMqttTopic {
	String getName();

	int getQoS();
}
