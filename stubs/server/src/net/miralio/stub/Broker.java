package net.miralio.stub;

// Stand-in for the app's MQTT broker: a moquette broker inside the stub server. Anonymous clients may
// connect; client publishes (public/touch) are relayed by the broker itself; the server publishes the
// "1" pull notices and the kick payload through it. Nothing is persisted.

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

final class Broker {

	static Server server;

	static void start(int port) throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "0.0.0.0");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		server = new Server();
		server.startServer(new MemoryConfig(p));
	}

	static void publish(String topic, String payload) {
		System.out.println("[stub] mqtt " + topic + " <- " + payload);
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "stub-server");
	}
}
