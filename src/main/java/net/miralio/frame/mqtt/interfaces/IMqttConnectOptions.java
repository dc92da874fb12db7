/*
 * Connection settings for an MQTT client; keep-alive is set as a short but read back as an int.
 */
package net.miralio.frame.mqtt.interfaces;

public interface IMqttConnectOptions {

	public abstract void setCleanSession(boolean cleanStart);

	public abstract void setKeepAliveInterval(short keepAliveSeconds);

	public abstract void setUserName(String username);

	public abstract void setPassword(char[] password);

	public abstract boolean getCleanSession();

	public abstract int getKeepAliveInterval();

	public abstract String getUserName();

	public abstract char[] getPassword();

}
