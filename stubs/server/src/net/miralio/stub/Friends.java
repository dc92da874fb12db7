package net.miralio.stub;

// Stand-in for the app's server: friends, friend requests, friend groups and the blacklist (Friend/*, Stranger/isfriend).

import static net.miralio.stub.StubServer.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.miralio.stub.Http.Req;

final class Friends {

	/** uid → 好友 uid → 关系字段(groupname, isvisible, isreject, direction) */
	static final Map<String, Map<String, Map<String, String>>> rel = new HashMap<String, Map<String, Map<String, String>>>();
	/** 被请求者 uid → 请求者 uid → 招呼语 */
	static final Map<String, Map<String, String>> pending = new HashMap<String, Map<String, String>>();

	static final String[] INFO = { "isactive", "name", "sex", "viplevel", "version", "pro", "city", "zone", "iscreatecard",
			"isautoaccept", "isautofriend", "isnearvisible", "iscanbelook", "iscanbesearch", "iscanmdevice", "templateid",
			"bg", "bbg", "desc", "company", "job", "cellphone" };

	static void routes() {
		on("Friend/getFriendList", Friends::friends);
		on("Friend/addFriend", Friends::add);
		on("Friend/exchangeFriend", Friends::add);
		on("Friend/acceptFriend", Friends::accept);
		on("Friend/deleteFriend", Friends::delete);
		on("Friend/changeFriendGroup", r -> change(r, "groupname", r.get("groupname")));
		on("Friend/changeFriendStatus", r -> r.get("field").matches("isreject|isvisible")
				? change(r, r.get("field"), r.get("value")) : err(-1, "不支持的字段"));
		on("Stranger/isfriend", r -> {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (String u : split(r.get("uids")))
				m.put(u, isFriend(r.uid, u) ? "1" : "0");
			return ok(list(m));
		});
		on("Friend/checkContact", Friends::checkContact);
	}

	static Map<String, String> rel(String a, String b) {
		return rel.containsKey(a) ? rel.get(a).get(b) : null;
	}

	static boolean isFriend(String a, String b) {
		return rel(a, b) != null;
	}

	/** a 把 b 拉黑了 */
	static boolean rejects(String a, String b) {
		return isFriend(a, b) && "1".equals(rel(a, b).get("isreject"));
	}

	static Map<String, String> asks(String uid) {
		if (!pending.containsKey(uid))
			pending.put(uid, new LinkedHashMap<String, String>());
		return pending.get(uid);
	}

	/** a 发起,双方成为好友 */
	static void befriend(String a, String b) {
		link(a, b, "1");
		link(b, a, "2");
		asks(a).remove(b);
		asks(b).remove(a);
	}

	static void link(String a, String b, String direction) {
		if (!rel.containsKey(a))
			rel.put(a, new LinkedHashMap<String, Map<String, String>>());
		Map<String, String> m = new HashMap<String, String>();
		m.put("groupname", "");
		m.put("isvisible", "1");
		m.put("isreject", "0");
		m.put("direction", direction);
		rel.get(a).put(b, m);
	}

	/** FriendInfo 行:owner 看到的 fuid;uid 字段填 uidValue */
	static Map<String, Object> friendRow(String owner, String fuid, String uidValue) {
		Map<String, String> l = rel(owner, fuid);
		Map<String, Object> m = row("uid", uidValue, "fuid", fuid, "direction", l == null ? "" : l.get("direction"),
				"groupname", l == null ? "" : l.get("groupname"), "isvisible", l == null ? "1" : l.get("isvisible"),
				"isreject", l == null ? "0" : l.get("isreject"));
		m.putAll(pick(Users.users.get(fuid), INFO));
		return m;
	}

	static Map<String, Object> friends(Req r) {
		List<Object> data = list();
		if (rel.containsKey(r.uid))
			for (String f : rel.get(r.uid).keySet())
				data.add(friendRow(r.uid, f, r.uid));
		return data.isEmpty() ? err(-1, "没有找到好友!") : ok(data);
	}

	/** addFriend 与 exchangeFriend:对方自动接受或已向我发过请求 → 直接成为好友,否则发好友请求 */
	static Map<String, Object> add(Req r) {
		Map<String, String> me = Users.users.get(r.uid);
		List<Object> data = list(), addOk = list(), addError = list(),
				sendOk = list(), sendError = list();
		for (String f : split(r.get("fuid"))) {
			Map<String, String> fu = Users.users.get(f);
			if (fu == null || f.equals(r.uid)) {
				addError.add(f);
			} else if (isFriend(r.uid, f)) {
				addOk.add(f);
				data.add(friendRow(r.uid, f, r.uid));
			} else if (asks(r.uid).containsKey(f) || "1".equals(fu.get("isautoaccept"))) {
				befriend(r.uid, f);
				addOk.add(f);
				data.add(friendRow(r.uid, f, r.uid));
				Chat.send(f, Chat.msg("msgAcceptFriend", me, f, fu.get("name"), "user", me.get("name") + " 已和你成为好友", ""));
			} else {
				asks(f).put(r.uid, r.get("comment"));
				Chat.send(f, Chat.msg("msgRequestFriend", me, f, fu.get("name"), "user", r.get("comment"), ""));
				sendOk.add(f);
			}
		}
		return ok(GSON.toJson(row("add_ok", addOk, "add_error", addError, "send_ok", sendOk, "send_error", sendError)), data);
	}

	static Map<String, Object> accept(Req r) {
		String f = r.get("fuid");
		Map<String, String> me = Users.users.get(r.uid), fu = Users.users.get(f);
		if (isFriend(r.uid, f))
			return err(-1, "已经加过好友!");
		if (fu == null || !asks(r.uid).containsKey(f))
			return err(-2, "没有该好友请求");
		befriend(f, r.uid);
		Chat.send(f, Chat.msg("msgAcceptFriend", me, f, fu.get("name"), "user", me.get("name") + " 接受了你的好友请求", ""));
		return ok("已添加好友", list(friendRow(r.uid, f, r.uid)));
	}

	static Map<String, Object> delete(Req r) {
		String f = r.get("fuid");
		if (!isFriend(r.uid, f))
			return err(-1, "不是好友");
		rel.get(r.uid).remove(f);
		if (rel.containsKey(f))
			rel.get(f).remove(r.uid);
		Map<String, String> me = Users.users.get(r.uid);
		Chat.send(f, Chat.msg("sysDeleteFriend", me, f, Users.users.get(f).get("name"), "user", me.get("name") + " 已将你从名片录中删除", ""));
		return ok("删除成功", list());
	}

	static Map<String, Object> change(Req r, String field, String value) {
		List<Object> data = list();
		for (String f : split(r.get("fuids")))
			if (isFriend(r.uid, f)) {
				rel(r.uid, f).put(field, value);
				data.add(friendRow(r.uid, f, r.uid));
			}
		return data.isEmpty() ? err(-1, "没有找到好友!") : ok("修改成功", data);
	}

	static Map<String, Object> checkContact(Req r) {
		List<Object> data = list();
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (e.getKey().startsWith("contact[")) {
				Map<String, String> u = Users.find(e.getValue());
				if (u != null)
					data.add(row("phone", e.getValue(), "uid", u.get("uid"), "name", u.get("name"),
							"isfriend", isFriend(r.uid, u.get("uid")) ? "1" : "0"));
			}
		return ok(data);
	}
}
