package net.miralio.stub;

// Stand-in for the app's server: chat messages (Chat/*). Each message is queued per recipient, announced with
// "1" on user/<uid>, group/<gid> or team/<cid>, and pulled by Chat/getMessage. `para` is DES-encrypted the way
// the app's net.miralio.model.other.DES decrypts it (DES/ECB/PKCS5Padding, key below, Base64, UTF-8).

import static net.miralio.stub.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.miralio.stub.Http.Req;

final class Chat {

	/** 与 net.miralio.model.other.DES.KEY 相同 */
	static final String DES_KEY = "kqCard01";
	static final Map<String, Deque<Map<String, Object>>> inbox = new HashMap<String, Deque<Map<String, Object>>>();

	static void routes() {
		on("Chat/getMessage", Chat::pull);
		on("Chat/messageText", r -> post(r, "msgText", r.get("message"), ""));
		on("Chat/messageAudio", r -> post(r, "msgAudio", "[语音]", GSON.toJson(row("url", Files.chat(r.files.get("file")),
				"second", r.get("second").isEmpty() ? 0 : Integer.parseInt(r.get("second"))))));
		on("Chat/messageImage", r -> post(r, "msgImage", "[图片]", GSON.toJson(row("url", Files.chat(r.files.get("image"))))));
		on("Chat/messageFile", r -> post(r, "msgFile", r.files.containsKey("file") ? r.files.get("file").name : "",
				GSON.toJson(row("url", Files.chat(r.files.get("file"))))));
		on("Chat/messageLocation", r -> post(r, "msgLocation", r.get("address"),
				GSON.toJson(row("jingdu", r.get("jingdu"), "weidu", r.get("weidu")))));
		on("Chat/messageShareCard", Chat::shareCard);
	}

	static String des(String s) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
			return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 一条 ChatInfo;para 为明文,存为密文 */
	static Map<String, Object> msg(String mtype, Map<String, String> from, String tid, String tname, String ttype, String message, String para) {
		return row("id", "", "mid", next("mid"), "mtype", mtype, "fid", from.get("uid"), "fname", from.get("name"),
				"ftype", "user", "tid", tid, "tname", tname, "ttype", ttype, "message", message, "para", des(para),
				"createtime", now());
	}

	static void queue(String uid, Map<String, Object> m) {
		Map<String, Object> c = new LinkedHashMap<String, Object>(m);
		c.put("id", next("msg"));
		if (!inbox.containsKey(uid))
			inbox.put(uid, new ArrayDeque<Map<String, Object>>());
		inbox.get(uid).add(c);
	}

	/** 放进 uid 的队列并通知 user/<uid> */
	static void send(String uid, Map<String, Object> m) {
		queue(uid, m);
		Broker.publish("user/" + uid, "1");
	}

	static Map<String, Object> pull(Req r) {
		Deque<Map<String, Object>> q = inbox.containsKey(r.uid) ? inbox.get(r.uid) : new ArrayDeque<Map<String, Object>>();
		List<Object> data = list();
		while (!q.isEmpty() && data.size() < 10)
			data.add(q.poll());
		Map<String, Object> res = ok(data);
		res.put("count", q.size());
		return res;
	}

	/** 投递给 type/id;1 成功,-100 对方不是好友,-1 目标不存在或不是成员 */
	static int deliver(String from, String type, String id, Map<String, Object> m) {
		if (type.equals("user")) {
			if (!Users.users.containsKey(id))
				return -1;
			if (!Friends.isFriend(from, id))
				return -100;
			m.put("tname", Users.users.get(id).get("name"));
			if (!Friends.rejects(id, from))
				send(id, m);
			return 1;
		}
		if (type.equals("group") && Groups.isMember(id, from)) {
			m.put("tname", Groups.groups.get(id).get("name"));
			for (String uid : Groups.others(id, from))
				queue(uid, m);
			Broker.publish("group/" + id, "1");
			return 1;
		}
		if (type.equals("team") && Biz.teamMembers.containsKey(id) && Biz.teamMembers.get(id).contains(from)) {
			m.put("tname", Biz.teams.get(id).get("name"));
			for (String uid : Biz.teamMembers.get(id))
				if (!uid.equals(from))
					queue(uid, m);
			Broker.publish("team/" + id, "1");
			return 1;
		}
		if (type.equals("company") && Biz.companies.containsKey(id)) {
			m.put("tname", Biz.companies.get(id).get("name"));
			Biz.companyInbox.add(m);
			System.out.println("[stub] message to company/" + id + " from " + from + ": " + m.get("message"));
			return 1;
		}
		return -1;
	}

	static Map<String, Object> post(Req r, String mtype, String message, String para) {
		String[] t = r.get("tid").split("/", 2);
		if (t.length < 2)
			return err(-1, "发送对象错误");
		Map<String, Object> m = msg(mtype, Users.users.get(r.uid), t[1], "", t[0], message, para);
		int res = deliver(r.uid, t[0], t[1], m);
		if (res == -100)
			return err(-100, "对方还不是你的好友");
		if (res != 1)
			return err(res, "发送失败");
		Map<String, Object> back = new LinkedHashMap<String, Object>(m);
		back.put("id", next("msg"));
		return ok("发送成功", list(back));
	}

	static Map<String, Object> shareCard(Req r) {
		Map<String, String> me = Users.users.get(r.uid);
		String share = r.get("shareuid");
		String[] s = share.split("/", 2);
		String mtype, name, para;
		if (s.length == 2 && s[0].equals("company") && Biz.companies.containsKey(s[1])) {
			Map<String, String> c = Biz.companies.get(s[1]);
			mtype = "msgShareCompany";
			name = c.get("name");
			para = GSON.toJson(row("shareuid", share, "name", name, "desc", c.get("desc")));
		} else if (s.length == 2 && s[0].equals("user") && Users.users.containsKey(s[1])) {
			mtype = "msgShareCard";
			name = Users.users.get(s[1]).get("name");
			para = GSON.toJson(row("shareuid", share));
		} else {
			return err(-1, "分享的名片不存在");
		}
		List<Object> data = list();
		boolean stranger = false;
		for (String tid : split(r.get("tids"))) {
			String[] t = tid.split("/", 2);
			if (t.length < 2)
				continue;
			Map<String, Object> m = msg(mtype, me, t[1], "", t[0], "分享了 " + name + " 的名片", para);
			int res = deliver(r.uid, t[0], t[1], m);
			stranger |= res == -100;
			if (res == 1) {
				Map<String, Object> back = new LinkedHashMap<String, Object>(m);
				back.put("id", next("msg"));
				data.add(back);
			}
		}
		if (data.isEmpty())
			return stranger ? err(-100, "对方还不是你的好友") : err(-1, "分享失败");
		return ok("分享成功", data);
	}

	/** uid 的资料变了:好友收到 sysUpdateFriend,其余群友收到 sysUpdateGroupMember */
	static void updateFriend(String uid) {
		Map<String, String> u = Users.users.get(uid);
		Set<String> to = new LinkedHashSet<String>();
		if (Friends.rel.containsKey(uid))
			to.addAll(Friends.rel.get(uid).keySet());
		for (String gid : Groups.groups.keySet())
			if (Groups.isMember(gid, uid))
				to.addAll(Groups.others(gid, uid));
		String para = GSON.toJson(list(pick(u, "uid", "name", "sex", "company", "job", "viplevel", "version", "desc", "cellphone")));
		for (String f : to)
			send(f, msg(Friends.isFriend(uid, f) ? "sysUpdateFriend" : "sysUpdateGroupMember", u, f,
					Users.users.get(f).get("name"), "user", "", para));
	}
}
