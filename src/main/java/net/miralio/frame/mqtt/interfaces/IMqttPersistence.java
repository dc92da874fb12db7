/*
 * Marker type with no methods, handed to IMqttClientFactory.create when a client is built.
 */
package net.miralio.frame.mqtt.interfaces;

public interface IMqttPersistence {

}
