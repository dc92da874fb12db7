package net.miralio.stub;

// Stand-in for the app's servers: the HTTP plumbing. A plain-socket HTTP/1.1 server that the app reaches
// as its http(s) proxy: absolute-form request lines are routed by path alone, and CONNECT host:443 is
// answered by terminating TLS here with a certificate for the app's https hosts from a keystore made at first start.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Http {

	static final String TLS_HOST = "api.cardservice.example";
	static final String STORE_PASS = "changeit";

	/** 一个请求: path 不带前导 "/" 和查询串 */
	static final class Req {
		String method, host, path, uid;
		final Map<String, String> h = new HashMap<String, String>();
		final Map<String, String> p = new LinkedHashMap<String, String>();
		final Map<String, Up> files = new LinkedHashMap<String, Up>();

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}
	}

	/** 上传的文件 */
	static final class Up {
		final String name;
		final byte[] data;

		Up(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
	}

	/** 一个回复 */
	static final class Raw {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static void serve(int port, final SSLContext tls) throws IOException {
		final ServerSocket ss = new ServerSocket(port);
		final ExecutorService pool = Executors.newCachedThreadPool();
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						pool.execute(new Runnable() {
							public void run() {
								conn(s, tls);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, "stub-http");
		t.start();
	}

	static void conn(Socket s, SSLContext tls) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			boolean https = false;
			while (true) {
				String line = readLine(in);
				if (line == null)
					break;
				if (line.isEmpty())
					continue;
				int a = line.indexOf(' '), b = line.lastIndexOf(' ');
				String method = line.substring(0, a), target = line.substring(a + 1, b).trim();
				Map<String, String> h = new HashMap<String, String>();
				for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
					int c = l.indexOf(':');
					h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
				}
				if (method.equals("CONNECT")) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s,
							target.substring(0, target.lastIndexOf(':')), s.getPort(), true);
					ssl.setUseClientMode(false);
					in = new BufferedInputStream(ssl.getInputStream());
					out = new BufferedOutputStream(ssl.getOutputStream());
					https = true;
					continue;
				}
				if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				Req r = parse(method, target, h, body(in, h));
				if (https && r.host == null)
					r.host = TLS_HOST;
				Raw resp = StubServer.handle(r);
				StringBuilder sb = new StringBuilder("HTTP/1.1 " + resp.status + (resp.status < 300 ? " OK" : " Not Found") + "\r\n");
				sb.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length).append("\r\n");
				for (Map.Entry<String, String> e : resp.headers.entrySet())
					sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
				if (!method.equals("HEAD"))
					out.write(resp.body);
				out.flush();
				if ("close".equalsIgnoreCase(h.get("connection")))
					break;
			}
		} catch (Exception e) {
			// 连接被对方关闭
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	static byte[] body(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			while (true) {
				String size = readLine(in).trim();
				int n = Integer.parseInt(size.split(";")[0], 16);
				if (n == 0) {
					while (!readLine(in).isEmpty())
						;
					break;
				}
				b.write(readN(in, n));
				readLine(in);
			}
			return b.toByteArray();
		}
		String len = h.get("content-length");
		return len == null ? new byte[0] : readN(in, Integer.parseInt(len));
	}

	static byte[] readN(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(buf, off, n - off);
			if (r < 0)
				throw new IOException("eof");
			off += r;
		}
		return buf;
	}

	static Req parse(String method, String target, Map<String, String> h, byte[] body) throws IOException {
		Req r = new Req();
		r.method = method;
		r.h.putAll(h);
		r.host = h.get("host");
		int s = target.startsWith("/") ? -1 : target.indexOf("://");
		if (s > 0) {
			int slash = target.indexOf('/', s + 3);
			r.host = target.substring(s + 3, slash < 0 ? target.length() : slash);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		if (r.host != null && r.host.indexOf(':') > 0)
			r.host = r.host.substring(0, r.host.indexOf(':'));
		int q = target.indexOf('?');
		r.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8").trim().replaceAll("^/+", "");
		if (q >= 0)
			form(target.substring(q + 1), r);
		String type = h.get("content-type") == null ? "" : h.get("content-type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && m.find())
			multipart(body, m.group(1), r);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.UTF_8), r);
		return r;
	}

	static void form(String s, Req r) throws IOException {
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int e = kv.indexOf('=');
			r.p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"),
					e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
	}

	static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(body, delim, start);
			int hEnd = indexOf(body, crlf2, start);
			if (next < 0 || hEnd < 0)
				break;
			String hdr = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, hEnd + 4, next - 2);
			String name = attr(hdr, "(?:^|[;\\s])name"), fn = attr(hdr, "filename");
			if (fn != null)
				r.files.put(name, new Up(fn, data));
			else if (name != null)
				r.p.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static String attr(String hdr, String key) {
		Matcher m = Pattern.compile("(?i)" + key + "=\"([^\"]*)\"").matcher(hdr);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** 首次启动时用 JDK 的 keytool 生成带 SAN 的证书,测试 JVM 用同一文件作 trustStore */
	static SSLContext tls(File ks) throws Exception {
		if (!ks.exists()) {
			if (ks.getAbsoluteFile().getParentFile() != null)
				ks.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + TLS_HOST, "-ext", "SAN=dns:" + TLS_HOST + ",dns:api3.namecard.example", "-storetype", "JKS",
					"-keystore", ks.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
					.inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
