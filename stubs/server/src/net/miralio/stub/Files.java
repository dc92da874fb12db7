package net.miralio.stub;

// Stand-in for the app's image and file hosts (file*.example, files*.example, static.example, file.miralio.net):
// uploads are kept in memory and served back by file name on any host and any directory (api.md §4).

import static net.miralio.stub.StubServer.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.miralio.stub.Http.Raw;
import net.miralio.stub.Http.Req;
import net.miralio.stub.Http.Up;

final class Files {

	static final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();

	static void put(String name, Up f) {
		if (f != null)
			store.put(name, f.data);
	}

	static void avatar(String uid, Up f) {
		put("s_user_" + uid + ".jpg", f);
		put("m_user_" + uid + ".jpg", f);
	}

	/** 聊天里的图片、语音、文件:存成唯一的名字(保留扩展名),返回下载地址 */
	static String chat(Up f) {
		if (f == null)
			return "";
		String name = "chat_" + next("file") + "_" + f.name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		store.put(name, f.data);
		return "http://file.groupchat.example/chat/" + name;
	}

	/** 用户二维码 user_code_<uid>.png,内容与 StringUtil.getRQCodeString 解析的格式一致 */
	static void qr(String uid) {
		try {
			BitMatrix m = new QRCodeWriter().encode("http://codes.vendor.example/u?id=" + uid, BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++)
				for (int y = 0; y < m.getHeight(); y++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			store.put("user_code_" + uid + ".png", out.toByteArray());
		} catch (WriterException | IOException e) {
			e.printStackTrace();
		}
	}

	/** 按文件名取(忽略目录、?v= 和 ~version),支持 Range: bytes=N- */
	static Raw serve(Req r) {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (name.indexOf('~') > 0)
			name = name.substring(0, name.indexOf('~'));
		byte[] d = store.get(name);
		if (d == null)
			return new Raw(404, "text/plain", ("not found: " + r.path).getBytes(StandardCharsets.UTF_8));
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("png") ? "image/png"
				: ext.equals("gif") ? "image/gif" : ext.equals("amr") ? "audio/amr" : "application/octet-stream";
		String range = r.h.get("range");
		if (range != null && range.toLowerCase().startsWith("bytes=") && d.length > 0) {
			String[] se = range.substring(6).split("-", -1);
			int from = Math.min(Integer.parseInt(se[0].trim()), d.length - 1);
			int to = se[1].trim().isEmpty() ? d.length - 1 : Math.min(Integer.parseInt(se[1].trim()), d.length - 1);
			Raw raw = new Raw(206, type, Arrays.copyOfRange(d, from, to + 1));
			raw.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
			return raw;
		}
		return new Raw(200, type, d);
	}
}
