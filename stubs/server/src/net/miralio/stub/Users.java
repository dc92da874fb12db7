package net.miralio.stub;

// Stand-in for the app's server: users, sessions, verification codes, cards, settings, favorites,
// the pushed-card index, reports and the people search (Index/*, User/*, Stranger/*).

import static net.miralio.stub.StubServer.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.miralio.stub.Http.Req;

final class Users {

	static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, String> sessions = new HashMap<String, String>();
	/** 发出的验证码:手机号/邮箱 → 验证码 */
	static final Map<String, String> codes = new LinkedHashMap<String, String>();
	static final Set<String> verified = new HashSet<String>();
	static final Map<String, List<Map<String, Object>>> cards = new HashMap<String, List<Map<String, Object>>>();
	static final Map<String, LinkedHashSet<String>> favorites = new HashMap<String, LinkedHashSet<String>>();
	static final List<String> pushed = new ArrayList<String>();
	static final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	static final Random RND = new Random();

	static final String[] INFO = { "uid", "account", "name", "cellphone", "email", "phonechecked", "emailchecked",
			"company", "job", "desc", "version", "iscreatecard", "templateid", "isautoaccept", "isautofriend",
			"isnearvisible", "iscanbelook", "iscanbesearch", "iscanmdevice" };
	static final String[] BRIEF = { "uid", "account", "name", "company", "job", "desc", "version", "cellphone" };
	static final String[] FLAGS = { "isautoaccept", "isautofriend", "isnearvisible", "iscanbelook", "iscanbesearch", "iscanmdevice" };

	static void routes() {
		seed("uid", 10000);
		on("Index/login", Users::login);
		on("Index/sendCodeByPhone", r -> sendCode(r.get("cellphhone"), r.get("ischk"), false));
		on("Index/sendCodeByPhone2", r -> sendCode(r.get("cellphhone"), r.get("ischk"), true));
		on("Index/sendCodeByEmail", r -> sendCode(r.get("email"), r.get("ischk"), false));
		on("Index/checkPhoneCode", r -> checkCode(r.get("cellphhone"), r.get("code")));
		on("Index/checkEmailCode", r -> checkCode(r.get("email"), r.get("code")));
		on("Index/resetPasswordByPhone", r -> reset(r.get("cellphone"), r.get("password")));
		on("Index/resetPasswordByEmail", r -> reset(r.get("email"), r.get("password")));
		on("Index/regedit", Users::regedit);
		on("Index/getIndexUser", Users::indexUser);
		on("User/getMyCard", r -> ok(cards.containsKey(r.uid) ? cards.get(r.uid) : baseCard(r.uid)));
		on("User/saveMyCard", Users::saveMyCard);
		on("User/saveSetting", Users::saveSetting);
		on("User/logout", r -> {
			sessions.remove(r.get("key"));
			return ok("已退出", list());
		});
		on("User/bindAccount", Users::bindAccount);
		on("User/bindAccount2", Users::bindAccount);
		on("User/checkBindCode", Users::checkBindCode);
		on("User/getFavorites", Users::getFavorites);
		on("User/addToFavorites", Users::addFavorites);
		on("User/deleteFromFavorites", Users::deleteFavorites);
		on("User/changeAccount", Users::changeAccount);
		on("User/changeAvatar", Users::changeAvatar);
		on("User/changePassword", Users::changePassword);
		on("Stranger/getUserInfo", Users::getUserInfo);
		on("Stranger/report", Users::report);
		on("Stranger/search", Users::search);
		on("Stranger/nearUser", Users::nearUser);
		on("Stranger/nearService", Users::nearService);
	}

	/** account、cellphone 或 email 任一匹配 */
	static Map<String, String> find(String account) {
		if (account.isEmpty())
			return null;
		for (Map<String, String> u : users.values())
			if (account.equals(u.get("account")) || account.equals(u.get("cellphone")) || account.equals(u.get("email")))
				return u;
		return null;
	}

	/** 当前会话用户的完整资料(含 key 和 password) */
	static Map<String, Object> self(Map<String, String> u, String key) {
		Map<String, Object> m = pick(u, INFO);
		m.put("key", key);
		m.put("password", u.get("password"));
		return m;
	}

	static String newKey(String uid) {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, uid);
		return key;
	}

	static String code(String to) {
		String c = String.format("%06d", RND.nextInt(1000000));
		codes.put(to, c);
		System.out.println("[stub] verification code for " + to + ": " + c);
		return c;
	}

	static Map<String, Object> login(Req r) {
		Map<String, String> u = find(r.get("account"));
		if (u == null || !u.get("password").equals(r.get("password")))
			return err(-1, "用户名或者密码错误");
		String uid = u.get("uid"), old = u.get("deviceno"), dev = r.get("deviceNo");
		u.put("deviceno", dev);
		String key = newKey(uid);
		if (!old.isEmpty() && !old.equals(dev))
			Broker.publish("user/" + uid, GSON.toJson(row("uid", uid, "deviceno", dev, "clienttype", r.get("client_type"))));
		return ok("登录成功", list(self(u, key)));
	}

	static Map<String, Object> sendCode(String to, String ischk, boolean give) {
		if (to.isEmpty())
			return err(-2, "号码不能为空");
		boolean used = find(to) != null;
		if ("1".equals(ischk) && used)
			return err(-1, "该号码已被使用");
		if ("0".equals(ischk) && !used)
			return err(-2, "该账号尚未注册");
		String c = code(to);
		return ok("验证码已发送", give ? list(row("code", c)) : list());
	}

	static Map<String, Object> checkCode(String to, String code) {
		if (code.isEmpty() || !code.equals(codes.get(to)))
			return err(-1, "验证码错误");
		codes.remove(to);
		verified.add(to);
		return ok("验证成功", list());
	}

	static Map<String, Object> reset(String to, String password) {
		Map<String, String> u = find(to);
		if (u == null || !verified.remove(to))
			return err(-1, "请先验证账号");
		u.put("password", password);
		return ok("密码已修改", list());
	}

	static Map<String, Object> regedit(Req r) {
		String phone = r.get("cellphone");
		if (find(phone) != null)
			return err(-1, "该号码已被使用");
		if (!verified.remove(phone))
			return err(-2, "请先验证手机号");
		String uid = next("uid");
		Map<String, String> u = new LinkedHashMap<String, String>();
		String[] kv = { "uid", uid, "account", phone, "password", r.get("password"), "name", r.get("name"),
				"cellphone", phone, "email", "", "phonechecked", "1", "emailchecked", "0", "company", "", "job", "",
				"desc", "", "version", "1", "iscreatecard", "0", "templateid", "", "isautoaccept", "0", "isautofriend", "1",
				"isnearvisible", "1", "iscanbelook", "1", "iscanbesearch", "1", "iscanmdevice", "1", "sex", "0",
				"viplevel", "0", "pro", "", "city", "", "zone", "", "bg", "", "bbg", "", "isactive", "1",
				"deviceno", r.get("deviceNo"), "jingdu", "", "weidu", "" };
		for (int i = 0; i < kv.length; i += 2)
			u.put(kv[i], kv[i + 1]);
		users.put(uid, u);
		Files.avatar(uid, r.files.get("avatar"));
		Files.qr(uid);
		return ok("注册成功", list(self(u, newKey(uid))));
	}

	static Map<String, Object> indexUser(Req r) {
		List<Object> data = list();
		for (int i = pushed.size() - 1; i >= 0; i--)
			data.add(pick(users.get(pushed.get(i)), BRIEF));
		return ok(data);
	}

	/** 还没保存过名片:由注册信息给出的基本项(新项 eid 为 "0") */
	static List<Object> baseCard(String uid) {
		List<Object> els = list();
		for (String field : new String[] { "name", "company", "job", "desc", "handye" })
			els.add(row("eid", "0", "uid", uid, "field", field, "prefix", "", "content", users.get(uid).get(field)));
		return els;
	}

	static Map<String, Object> saveMyCard(Req r) {
		Map<String, String> u = users.get(r.uid);
		List<Map<String, Object>> els = new ArrayList<Map<String, Object>>();
		Set<String> seen = new HashSet<String>();
		TreeMap<Integer, String> posted = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (e.getKey().matches("element\\[\\d+\\]"))
				posted.put(Integer.valueOf(e.getKey().replaceAll("\\D", "")), e.getValue());
		for (String json : posted.values()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> c = GSON.fromJson(json, Map.class);
			String field = str(c.get("field")), content = str(c.get("content"));
			els.add(row("eid", next("eid"), "uid", r.uid, "field", field, "prefix", str(c.get("prefix")), "content", content));
			if ((field.equals("name") || field.equals("company") || field.equals("job") || field.equals("desc")) && seen.add(field))
				u.put(field, content);
		}
		cards.put(r.uid, els);
		u.put("iscreatecard", "1");
		if (r.p.containsKey("tempid"))
			u.put("templateid", r.get("tempid"));
		Files.avatar(r.uid, r.files.get("logo"));
		Files.put("user_card_" + r.uid + ".jpg", r.files.get("zimg"));
		Files.put("m_user_card_" + r.uid + ".jpg", r.files.get("zimg"));
		Files.put("user_card_back_" + r.uid + ".jpg", r.files.get("fimg"));
		bump(u);
		return ok("保存成功", list(self(u, r.get("key"))));
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	/** 资料变了:版本号加一,通知好友和群友 */
	static void bump(Map<String, String> u) {
		u.put("version", String.valueOf(Integer.parseInt(u.get("version")) + 1));
		Chat.updateFriend(u.get("uid"));
	}

	static Map<String, Object> saveSetting(Req r) {
		Map<String, String> u = users.get(r.uid);
		for (String f : FLAGS)
			if (r.p.containsKey(f))
				u.put(f, r.get(f));
		return ok("设置已保存", list(self(u, r.get("key"))));
	}

	static Map<String, Object> bindAccount(Req r) {
		Map<String, String> u = users.get(r.uid), other = find(r.get("account"));
		if (!u.get("password").equals(r.get("password")))
			return err(-2, "密码错误");
		if (other != null)
			return err(-1, "该账号已被使用");
		code(r.get("account"));
		return ok("验证码已发送", list());
	}

	static Map<String, Object> checkBindCode(Req r) {
		String account = r.get("account");
		if (!r.get("code").equals(codes.get(account)))
			return err(-1, "验证码错误");
		codes.remove(account);
		Map<String, String> u = users.get(r.uid);
		boolean mail = account.contains("@");
		u.put(mail ? "email" : "cellphone", account);
		u.put(mail ? "emailchecked" : "phonechecked", "1");
		Map<String, Object> res = ok("绑定成功", list());
		res.put("id", account);
		return res;
	}

	static Map<String, Object> fav(String fuid) {
		Map<String, Object> m = pick(users.get(fuid), "uid", "name", "job", "company", "desc", "version", "cellphone");
		m.put("fuid", fuid);
		return m;
	}

	static LinkedHashSet<String> favs(String uid) {
		if (!favorites.containsKey(uid))
			favorites.put(uid, new LinkedHashSet<String>());
		return favorites.get(uid);
	}

	static Map<String, Object> getFavorites(Req r) {
		List<Object> data = list();
		for (String f : favs(r.uid))
			data.add(fav(f));
		return data.isEmpty() ? err(-2, "您还没有收藏名片") : ok(data);
	}

	static Map<String, Object> addFavorites(Req r) {
		String f = r.get("fid");
		if (!users.containsKey(f))
			return err(-1, "用户不存在");
		favs(r.uid).add(f);
		return ok("收藏成功", list(fav(f)));
	}

	static Map<String, Object> deleteFavorites(Req r) {
		return favs(r.uid).remove(r.get("fid")) ? ok("已取消收藏", list()) : err(-2, "没有收藏该名片");
	}

	static Map<String, Object> changeAccount(Req r) {
		if (find(r.get("newaccount")) != null)
			return err(-1, "该账号已被使用");
		users.get(r.uid).put("account", r.get("newaccount"));
		return ok("修改成功", list());
	}

	static Map<String, Object> changeAvatar(Req r) {
		Map<String, String> u = users.get(r.uid);
		Files.avatar(r.uid, r.files.get("avatar"));
		bump(u);
		return ok("修改成功", list(self(u, r.get("key"))));
	}

	static Map<String, Object> changePassword(Req r) {
		Map<String, String> u = users.get(r.uid);
		if (!u.get("password").equals(r.get("password")))
			return err(-1, "原密码错误");
		u.put("password", r.get("newpassword"));
		return ok("修改成功", list());
	}

	static Map<String, Object> getUserInfo(Req r) {
		String uid = split(r.get("uids")).isEmpty() ? "" : split(r.get("uids")).get(0);
		if (!users.containsKey(uid))
			return err(-1, "用户不存在");
		Map<String, Object> m = Friends.friendRow(r.uid, uid, uid);
		m.put("isfriend", Friends.isFriend(r.uid, uid) ? 1 : 0);
		return ok(list(m));
	}

	static Map<String, Object> report(Req r) {
		reports.add(row("uid", r.uid, "tid", r.get("tid"), "content", r.get("content"), "time", now()));
		System.out.println("[stub] report by " + r.uid + " on " + r.get("tid") + ": " + r.get("content"));
		return ok("提交成功", list());
	}

	static Map<String, Object> search(Req r) {
		String kw = r.get("keyword").trim();
		String trade = kw.startsWith("行业:") ? kw.substring(3) : null;
		List<Object> hits = list();
		for (Map<String, String> u : users.values()) {
			if (u.get("uid").equals(r.uid) || "0".equals(u.get("iscanbesearch")))
				continue;
			boolean hit = false;
			if (trade != null) {
				for (Map<String, Object> e : cards.containsKey(u.get("uid")) ? cards.get(u.get("uid")) : new ArrayList<Map<String, Object>>())
					if ("handye".equals(e.get("field")) && split(str(e.get("content"))).contains(trade))
						hit = true;
			} else if (!kw.isEmpty()) {
				for (String k : new String[] { "name", "company", "job", "desc", "cellphone", "account", "email" })
					if (u.get(k).contains(kw))
						hit = true;
			}
			if (hit)
				hits.add(pick(u, BRIEF));
		}
		List<Object> data = page(hits, r.get("p"), 8);
		return data.isEmpty() ? ok("没有找到相关名片", data) : ok(data);
	}

	static Map<String, Object> nearUser(Req r) {
		Map<String, String> me = users.get(r.uid);
		me.put("jingdu", r.get("jingdu"));
		me.put("weidu", r.get("weidu"));
		final double x = num(me.get("jingdu")), y = num(me.get("weidu"));
		List<Map<String, String>> near = new ArrayList<Map<String, String>>();
		for (Map<String, String> u : users.values())
			if (!u.get("uid").equals(r.uid) && !"0".equals(u.get("isnearvisible")) && !u.get("jingdu").isEmpty())
				near.add(u);
		List<Object> data = list();
		for (Map<String, String> u : page(nearest(near, x, y), r.get("p"), 8))
			data.add(pick(u, BRIEF));
		return ok(data);
	}

	/** 有位置的企业服务号,离 jingdu/weidu 最近的在前 */
	static Map<String, Object> nearService(Req r) {
		List<Map<String, String>> near = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : Biz.companies.values())
			if (c.containsKey("jingdu"))
				near.add(c);
		List<Object> data = list();
		for (Map<String, String> c : page(nearest(near, num(r.get("jingdu")), num(r.get("weidu"))), r.get("p"), 8))
			data.add(pick(c, "cid", "name", "desc", "version"));
		return ok(data);
	}

	static List<Map<String, String>> nearest(List<Map<String, String>> near, double x, double y) {
		Collections.sort(near, (a, b) -> Double.compare(Math.hypot(num(a.get("jingdu")) - x, num(a.get("weidu")) - y),
				Math.hypot(num(b.get("jingdu")) - x, num(b.get("weidu")) - y)));
		return near;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
