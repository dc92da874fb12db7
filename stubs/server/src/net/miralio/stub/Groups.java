package net.miralio.stub;

// Stand-in for the app's server: group chats and their members (Group/*), with the sys* notices to members.

import static net.miralio.stub.StubServer.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.miralio.stub.Http.Req;

final class Groups {

	/** gid → gid, name, version, adminuid, type */
	static final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
	/** gid → uid → 成员字段(title, comment, isvisible, isreject) */
	static final Map<String, Map<String, Map<String, String>>> members = new HashMap<String, Map<String, Map<String, String>>>();

	static void routes() {
		on("Group/createGroup", Groups::create);
		on("Group/getList", r -> {
			List<Object> data = list();
			for (String gid : groups.keySet())
				if (isMember(gid, r.uid))
					data.add(info(gid, r.uid));
			return data.isEmpty() ? err(-1, "没有群组") : ok(data);
		});
		on("Group/updateGroup", Groups::rename);
		on("Group/closeGroup", Groups::close);
		on("Group/getGroupMember", r -> {
			if (!isMember(r.get("gid"), r.uid))
				return err(-1, "不在该群中");
			List<Object> data = list();
			for (String uid : members.get(r.get("gid")).keySet())
				data.add(member(r.get("gid"), uid));
			return ok(data);
		});
		on("Group/addUser", Groups::addUser);
		on("Group/deleteUser", Groups::deleteUser);
		on("Group/updateAvatar", r -> {
			if (!isMember(r.get("gid"), r.uid))
				return err(-1, "不在该群中");
			Map<String, String> g = groups.get(r.get("gid"));
			Files.put("s_group_" + r.get("gid") + ".jpg", r.files.get("avatar"));
			g.put("version", String.valueOf(Integer.parseInt(g.get("version")) + 1));
			return ok("修改成功", list(info(r.get("gid"), r.uid)));
		});
		on("Group/updateTitle", r -> mine(r, "title", r.get("title")));
		on("Group/updateComment", r -> mine(r, "comment", r.get("comment")));
		on("Group/updateVisible", r -> mine(r, "isvisible", r.get("visible")));
		on("Group/updateReject", r -> mine(r, "isreject", r.get("reject")));
	}

	static boolean isMember(String gid, String uid) {
		return members.containsKey(gid) && members.get(gid).containsKey(uid);
	}

	/** GroupInfo 行,isvisible/isreject 取 uid 自己的设置 */
	static Map<String, Object> info(String gid, String uid) {
		Map<String, Object> m = pick(groups.get(gid), "gid", "name", "version", "adminuid", "type");
		Map<String, String> me = members.get(gid).get(uid);
		m.put("isvisible", me == null ? "1" : me.get("isvisible"));
		m.put("isreject", me == null ? "0" : me.get("isreject"));
		return m;
	}

	static Map<String, Object> member(String gid, String uid) {
		Map<String, Object> m = row("gid", gid);
		m.putAll(pick(Users.users.get(uid), "uid", "name", "sex", "viplevel", "version", "desc", "company", "job", "cellphone"));
		m.putAll(pick(members.get(gid).get(uid), "title", "comment"));
		return m;
	}

	static void join(String gid, String uid) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("title", "");
		m.put("comment", "");
		m.put("isvisible", "1");
		m.put("isreject", "0");
		members.get(gid).put(uid, m);
	}

	/** 给 to 中每个成员发一条关于群 gid 的系统消息 */
	static void tell(String gid, List<String> to, String mtype, Map<String, String> from, String message, String para) {
		for (String uid : to)
			Chat.send(uid, Chat.msg(mtype, from, gid, groups.get(gid).get("name"), "group", message, para));
	}

	static List<String> others(String gid, String uid) {
		List<String> l = new ArrayList<String>(members.get(gid).keySet());
		l.remove(uid);
		return l;
	}

	static Map<String, Object> create(Req r) {
		Map<String, String> me = Users.users.get(r.uid);
		List<String> uids = new ArrayList<String>();
		uids.add(r.uid);
		for (String u : split(r.get("memberuids")))
			if (Users.users.containsKey(u) && !uids.contains(u))
				uids.add(u);
		if (uids.size() < 2)
			return err(-1, "请选择群成员");
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < uids.size() && i < 3; i++)
			name.append(i > 0 ? "、" : "").append(Users.users.get(uids.get(i)).get("name"));
		String gid = next("gid");
		Map<String, String> g = new LinkedHashMap<String, String>();
		g.put("gid", gid);
		g.put("name", name.toString());
		g.put("version", "1");
		g.put("adminuid", r.uid);
		g.put("type", "0");
		groups.put(gid, g);
		members.put(gid, new LinkedHashMap<String, Map<String, String>>());
		for (String u : uids)
			join(gid, u);
		for (String u : others(gid, r.uid))
			Chat.send(u, Chat.msg("sysAddGroup", me, gid, g.get("name"), "group",
					me.get("name") + " 邀请你加入了群聊", GSON.toJson(list(info(gid, u)))));
		return ok("创建成功", list(info(gid, r.uid)));
	}

	static Map<String, Object> rename(Req r) {
		String gid = r.get("gid");
		if (!isMember(gid, r.uid))
			return err(-1, "不在该群中");
		Map<String, String> me = Users.users.get(r.uid);
		groups.get(gid).put("name", r.get("naturalName"));
		tell(gid, others(gid, r.uid), "sysUpdateGroup", me, me.get("name") + " 修改群名为 " + r.get("naturalName"), r.get("naturalName"));
		return ok("修改成功", list());
	}

	/** 退出群;群主退出即解散 */
	static Map<String, Object> close(Req r) {
		String gid = r.get("gid");
		if (!isMember(gid, r.uid))
			return err(-1, "不在该群中");
		Map<String, Object> res = info(gid, r.uid);
		Map<String, String> me = Users.users.get(r.uid);
		if (r.uid.equals(groups.get(gid).get("adminuid"))) {
			tell(gid, others(gid, r.uid), "sysDeleteGroup", me, "群聊 " + groups.get(gid).get("name") + " 已解散", gid);
			groups.remove(gid);
			members.remove(gid);
		} else {
			members.get(gid).remove(r.uid);
		}
		return ok("已退出", list(res));
	}

	static Map<String, Object> addUser(Req r) {
		String gid = r.get("gid");
		if (!isMember(gid, r.uid))
			return err(-1, "不在该群中");
		Map<String, String> me = Users.users.get(r.uid);
		List<String> old = others(gid, r.uid), added = new ArrayList<String>();
		List<Object> rows = list();
		for (String u : split(r.get("memberuids")))
			if (Users.users.containsKey(u) && !isMember(gid, u)) {
				join(gid, u);
				added.add(u);
				rows.add(member(gid, u));
			}
		if (added.isEmpty())
			return ok("没有新成员", list());
		for (String u : added)
			Chat.send(u, Chat.msg("sysAddGroup", me, gid, groups.get(gid).get("name"), "group",
					me.get("name") + " 邀请你加入了群聊", GSON.toJson(list(info(gid, u)))));
		tell(gid, old, "sysAddGroupMember", me, me.get("name") + " 邀请了新成员加入群聊", GSON.toJson(rows));
		return ok("添加成功", list());
	}

	static Map<String, Object> deleteUser(Req r) {
		String gid = r.get("gid"), uid = r.get("uid");
		if (!isMember(gid, r.uid) || !r.uid.equals(groups.get(gid).get("adminuid")))
			return err(-1, "只有群主可以移除成员");
		if (uid.equals(r.uid) || !isMember(gid, uid))
			return err(-2, "该用户不在群中");
		members.get(gid).remove(uid);
		Map<String, String> me = Users.users.get(r.uid);
		Chat.send(uid, Chat.msg("sysDeleteGroupMember", me, uid, Users.users.get(uid).get("name"), "user",
				"你已被移出群聊 " + groups.get(gid).get("name"), gid));
		return ok("移除成功", list());
	}

	/** 修改自己在群里的一个字段 */
	static Map<String, Object> mine(Req r, String field, String value) {
		String gid = r.get("gid");
		if (!isMember(gid, r.uid))
			return err(-1, "不在该群中");
		members.get(gid).get(r.uid).put(field, value);
		return ok("修改成功", list(member(gid, r.uid)));
	}
}
