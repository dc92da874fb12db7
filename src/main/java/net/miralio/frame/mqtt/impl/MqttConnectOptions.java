package net.miralio.frame.mqtt.impl;

import net.miralio.frame.mqtt.interfaces.IMqttConnectOptions;

public class MqttConnectOptions implements IMqttConnectOptions {
	@Override
	public void setCleanSession(boolean cleanStart) {
	}

	@Override
	public void setKeepAliveInterval(short keepAliveSeconds) {
	}

	@Override
	public void setUserName(String username) {
	}

	@Override
	public void setPassword(char[] password) {
	}

	@Override
	public boolean getCleanSession() {
		return false;
	}

	@Override
	public int getKeepAliveInterval() {
		return 0;
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public char[] getPassword() {
		return null;
	}

}
