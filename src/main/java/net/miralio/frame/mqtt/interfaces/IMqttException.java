package net.miralio.frame.mqtt.interfaces;

/**
 * MQTT 处理异常
 */
public interface IMqttException {
	

}
