/*
 * Plain holder for MQTT connection settings: each setter stores its value and the matching getter
 * returns it unchanged. Nothing is validated, and unset fields keep Java defaults of false, 0 and
 * null.
 */
package net.miralio.frame.mqtt.impl;

import net.miralio.frame.mqtt.interfaces.IMqttConnectOptions;

public class MqttConnectOptions implements IMqttConnectOptions {
	private boolean cleanSession;
	/**
	 * Held as a short, so values above 32767 cannot be set; getKeepAliveInterval widens it to int.
	 */
	private short keepAlive;
	private String userName;
	private char[] password;

	@Override
	public void setCleanSession(boolean cleanStart) {
		this.cleanSession = cleanStart;
	}

	@Override
	public void setKeepAliveInterval(short keepAliveSeconds) {
		this.keepAlive = keepAliveSeconds;
	}

	@Override
	public void setUserName(String username) {
		this.userName = username;
	}

	@Override
	public void setPassword(char[] password) {
		this.password = password;
	}

	@Override
	public boolean getCleanSession() {
		return cleanSession;
	}

	@Override
	public int getKeepAliveInterval() {
		return keepAlive;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public char[] getPassword() {
		return password;
	}

}
