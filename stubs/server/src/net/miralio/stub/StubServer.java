package net.miralio.stub;

// Stand-in for the app's servers (api3.namecard, api.friendapp, api.contacts, api3.chat, api.cardservice,
// the file hosts) and its MQTT broker. State lives in memory only: nothing survives a restart.
// Reached as the JVM's http/https proxy (-Dhttp.proxyHost/-Dhttp.proxyPort, -Dhttps.proxyHost/-Dhttps.proxyPort),
// so the app's URLs stay as they are. Settings: stub.httpPort (8800), stub.mqttPort (1883),
// stub.keystore (target/stub-keystore.jks), stub.log (target/stub-server.log), stub.appVersion (1.0.0).

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.miralio.stub.Http.Raw;
import net.miralio.stub.Http.Req;

public class StubServer {

	static final Object LOCK = new Object();
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final Map<String, Function<Req, Map<String, Object>>> ROUTES = new HashMap<String, Function<Req, Map<String, Object>>>();
	private static final Map<String, Integer> IDS = new HashMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		int http = Integer.getInteger("stub.httpPort", 8800), mqtt = Integer.getInteger("stub.mqttPort", 1883);
		Users.routes();
		Friends.routes();
		Groups.routes();
		Chat.routes();
		Biz.routes();
		Broker.start(mqtt);
		Http.serve(http, Http.tls(new File(System.getProperty("stub.keystore", "target/stub-keystore.jks"))));
		System.out.println("[stub] server up: http/https proxy on port " + http + ", mqtt on port " + mqtt);
		if (Boolean.getBoolean("stub.exitOnStdinEof")) {
			// 由 ensureStarted 启动时:父进程结束(标准输入关闭)就退出
			while (System.in.read() >= 0)
				;
			System.exit(0);
		}
	}

	/** 测试调用:端口不通时以独立 JVM 启动服务器一次,等它可用,JVM 退出时关掉它 */
	public static synchronized void ensureStarted() {
		int port = Integer.getInteger("stub.httpPort", 8800);
		if (answers(port))
			return;
		try {
			List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path")));
			for (String k : System.getProperties().stringPropertyNames())
				if (k.startsWith("stub."))
					cmd.add("-D" + k + "=" + System.getProperty(k));
			cmd.add("-Dstub.exitOnStdinEof=true");
			cmd.add(StubServer.class.getName());
			File log = new File(System.getProperty("stub.log", "target/stub-server.log"));
			if (log.getAbsoluteFile().getParentFile() != null)
				log.getAbsoluteFile().getParentFile().mkdirs();
			final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					p.destroy();
				}
			}));
			long end = System.currentTimeMillis() + 60000;
			while (!answers(port)) {
				if (!p.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("stub server did not start, see " + log.getAbsolutePath());
				Thread.sleep(100);
			}
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 按路径分发:接口 → 调试接口 → 文件(按文件名) */
	static Raw handle(Req r) {
		Function<Req, Map<String, Object>> f = ROUTES.get(r.path);
		if (f == null && r.path.startsWith("debug/"))
			return Biz.debug(r);
		if (f == null && !r.method.equals("POST"))
			return Files.serve(r);
		Map<String, Object> res;
		synchronized (LOCK) {
			try {
				if (f == null)
					res = err(0, "未知接口: " + r.path);
				else if (!r.path.startsWith("Index/") && (r.uid = Users.sessions.get(r.get("key"))) == null)
					res = err(-99, "登录已过期,请重新登录");
				else
					res = f.apply(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				res = err(0, "服务器错误: " + e);
			}
		}
		if (!res.containsKey("id"))
			res.put("id", r.get("id"));
		System.out.println("[stub] " + r.host + "/" + r.path + " " + r.p.keySet() + r.files.keySet() + " -> " + res.get("result") + " " + res.get("msg"));
		return new Raw(200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
	}

	static void on(String path, Function<Req, Map<String, Object>> f) {
		ROUTES.put(path, f);
	}

	// ---- 回复与数据的小工具 ----

	static Map<String, Object> ok(List<?> data) {
		return reply(1, "操作成功", data);
	}

	static Map<String, Object> ok(String msg, List<?> data) {
		return reply(1, msg, data);
	}

	static Map<String, Object> err(int result, String msg) {
		return reply(result, msg, new ArrayList<Object>());
	}

	static Map<String, Object> reply(int result, String msg, List<?> data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", result);
		m.put("msg", msg);
		m.put("data", data);
		return m;
	}

	static List<Object> list(Object... o) {
		return new ArrayList<Object>(Arrays.asList(o));
	}

	/** 键值对 → 有序 Map;值为 null 时写 "" */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	/** 从 src 取出指定字段,全部为字符串 */
	static Map<String, Object> pick(Map<String, String> src, String... keys) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : keys)
			m.put(k, src.get(k) == null ? "" : src.get(k));
		return m;
	}

	static String next(String kind) {
		Integer n = IDS.get(kind);
		n = n == null ? 1 : n + 1;
		IDS.put(kind, n);
		return String.valueOf(n);
	}

	static void seed(String kind, int last) {
		IDS.put(kind, last);
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static List<String> split(String s) {
		List<String> l = new ArrayList<String>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				l.add(x.trim());
		return l;
	}

	static <T> List<T> page(List<T> all, String p, int size) {
		int n = p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p));
		int from = Math.min(all.size(), (n - 1) * size);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}
}
