package net.miralio.stub;

// Stand-in for the app's server: companies (service accounts), teams, business opportunities, the version
// check, feedback and the pushed-card toggle (Company/*, Team/*, System/*, Index/androidLastVersion).
// The app cannot create companies, teams, opportunities or company articles, so the debug/* paths below
// let a test or a person add them; debug/codes shows the verification codes sent.

import static net.miralio.stub.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.miralio.stub.Http.Raw;
import net.miralio.stub.Http.Req;

final class Biz {

	static final Map<String, Map<String, String>> companies = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();
	static final List<Map<String, Object>> companyInbox = new ArrayList<Map<String, Object>>();
	static final Map<String, Map<String, String>> teams = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Set<String>> teamMembers = new HashMap<String, Set<String>>();
	static final List<Map<String, Object>> bizList = new ArrayList<Map<String, Object>>();
	static final List<Map<String, Object>> templates = new ArrayList<Map<String, Object>>();
	static final Map<String, List<String>> tradeUsers = new HashMap<String, List<String>>();
	static final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	static final Map<String, String> version = new LinkedHashMap<String, String>();

	static void routes() {
		company("示例团队", "示例团队的服务号");
		version.put("version", System.getProperty("stub.appVersion", "1.0.0"));
		version.put("updatelog", "");
		version.put("url", "http://file.miralio.net/miralio.apk");

		on("Team/getList", r -> {
			List<Object> data = list();
			for (String cid : teams.keySet())
				if (teamMembers.get(cid).contains(r.uid))
					data.add(pick(teams.get(cid), "cid", "name"));
			return data.isEmpty() ? err(-1, "没有团队") : ok(data);
		});
		on("Team/getTeamMember", r -> {
			String tid = r.get("tid");
			if (!teams.containsKey(tid) || !teamMembers.get(tid).contains(r.uid))
				return err(-1, "不在该团队中");
			List<Object> data = list();
			for (String uid : teamMembers.get(tid)) {
				Map<String, Object> m = row("tid", tid);
				m.putAll(pick(Users.users.get(uid), "uid", "name", "company", "job", "desc", "version"));
				data.add(m);
			}
			return ok(data);
		});
		on("Index/androidLastVersion", r -> ok(list(pick(version, "version", "updatelog", "url"))));
		on("System/feedBack", r -> {
			feedback.add(row("uid", r.uid, "content", r.get("content"), "time", now()));
			System.out.println("[stub] feedback from " + r.uid + ": " + r.get("content"));
			return ok("提交成功", list());
		});
		on("System/getBizList", r -> ok("获取成功", page(bizList, r.get("p"), 10)));
		on("User/getCardTemplate", r -> {
			List<Map<String, Object>> ofType = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : templates)
				if (t.get("type").equals(r.get("type")))
					ofType.add(t);
			return ok(page(ofType, r.get("p"), 10));
		});
		on("System/pushMyCard", r -> {
			Users.pushed.remove(r.uid);
			Users.pushed.add(r.uid);
			return ok("发布成功", list());
		});
		on("System/unPushMyCard", r -> {
			Users.pushed.remove(r.uid);
			return ok("已取消发布", list());
		});
		on("Company/getList", r -> {
			List<Object> data = list();
			for (String cid : followed(r.uid))
				data.add(pick(companies.get(cid), "cid", "name", "desc", "version"));
			return data.isEmpty() ? err(-1, "您还没有关注任何企业服务号!") : ok(data);
		});
		on("Company/subcribe", r -> {
			if (!companies.containsKey(r.get("cid")))
				return err(-1, "企业不存在");
			followed(r.uid).add(r.get("cid"));
			return ok("关注成功", list(pick(companies.get(r.get("cid")), "cid", "name", "desc", "version")));
		});
		on("Company/unSubcribe", r -> {
			if (!followed(r.uid).remove(r.get("cid")))
				return err(-1, "没有关注该企业");
			return ok("取消关注成功", list(pick(companies.get(r.get("cid")), "cid", "name", "desc", "version")));
		});
		on("Company/search", r -> {
			List<Object> hits = list();
			String kw = r.get("keyword");
			for (Map<String, String> c : companies.values())
				if (!kw.isEmpty() && (c.get("name").contains(kw) || c.get("desc").contains(kw)))
					hits.add(pick(c, "cid", "name", "desc", "version"));
			return ok(page(hits, r.get("p"), 10));
		});
		on("Company/hot", r -> {
			List<String> cids = new ArrayList<String>(companies.keySet());
			Collections.sort(cids, (a, b) -> fans(b) - fans(a));
			List<Object> data = list();
			for (String cid : cids.subList(0, Math.min(10, cids.size())))
				data.add(pick(companies.get(cid), "cid", "name", "desc", "version"));
			return ok(data);
		});
		on("Company/getTradeUser", r -> {
			List<Object> data = list();
			for (String uid : tradeUsers.containsKey(r.get("tid")) ? tradeUsers.get(r.get("tid")) : new ArrayList<String>())
				data.add(Friends.friendRow(r.uid, uid, uid));
			return data.isEmpty() ? err(-1, "暂无代理商") : ok(data);
		});
		on("Company/getCompanyMenu", r -> companies.containsKey(r.get("cid")) ? ok("暂无菜单", list()) : err(-1, "企业不存在"));
	}

	static String company(String name, String desc) {
		String cid = next("cid");
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put("cid", cid);
		c.put("name", name);
		c.put("desc", desc);
		c.put("version", "1");
		companies.put(cid, c);
		return cid;
	}

	static Set<String> followed(String uid) {
		if (!follows.containsKey(uid))
			follows.put(uid, new LinkedHashSet<String>());
		return follows.get(uid);
	}

	static int fans(String cid) {
		int n = 0;
		for (Set<String> s : follows.values())
			if (s.contains(cid))
				n++;
		return n;
	}

	/**
	 * 调试接口(任意主机,GET 或 POST):
	 * debug/codes                        → 已发出的验证码 {"手机号或邮箱":"验证码"}
	 * debug/code?to=X                    → X 最近的验证码(纯文本)
	 * debug/company?name=&desc=[&logo文件][&jingdu=&weidu=] → 新企业服务号 {"cid":..},有位置的才出现在附近的服务
	 * debug/team?name=&uids=1,2 | ?cid=&uids= → 新团队或加成员 {"cid":..}
	 * debug/biz?title=&shuoming=&pic1=   → 新商机 {"id":..}
	 * debug/template?type=&name=&img=    → 新名片模板 {"tid":..}
	 * debug/push?cid=&title=&desc=&url=&img= 或 &items=[CompanyMsgItem..] → 企业图文消息发给关注者
	 * debug/version?version=&updatelog=&url= → 最新版本
	 * debug/trade?tid=<type>/<qid>&uids= → 扫码产品的代理商
	 */
	static Raw debug(Req r) {
		Object out;
		synchronized (LOCK) {
			String what = r.path.substring("debug/".length());
			if (what.equals("codes")) {
				out = Users.codes;
			} else if (what.equals("code")) {
				String c = Users.codes.get(r.get("to"));
				return c == null ? new Raw(404, "text/plain", "no code".getBytes(StandardCharsets.UTF_8))
						: new Raw(200, "text/plain", c.getBytes(StandardCharsets.UTF_8));
			} else if (what.equals("company")) {
				String cid = company(r.get("name"), r.get("desc"));
				Files.put("s_company_" + cid + ".jpg", r.files.get("logo"));
				if (!r.get("jingdu").isEmpty()) {
					companies.get(cid).put("jingdu", r.get("jingdu"));
					companies.get(cid).put("weidu", r.get("weidu"));
				}
				out = row("cid", cid);
			} else if (what.equals("team")) {
				String cid = r.get("cid");
				if (!teams.containsKey(cid)) {
					cid = next("team");
					Map<String, String> t = new LinkedHashMap<String, String>();
					t.put("cid", cid);
					t.put("name", r.get("name"));
					teams.put(cid, t);
					teamMembers.put(cid, new LinkedHashSet<String>());
				}
				teamMembers.get(cid).addAll(split(r.get("uids")));
				out = row("cid", cid);
			} else if (what.equals("biz")) {
				Map<String, Object> b = row("id", next("biz"), "title", r.get("title"), "shuoming", r.get("shuoming"), "pic1", r.get("pic1"));
				bizList.add(0, b);
				out = b;
			} else if (what.equals("template")) {
				Map<String, Object> t = row("tid", next("template"), "type", r.get("type"), "name", r.get("name"), "img", r.get("img"));
				templates.add(t);
				out = t;
			} else if (what.equals("push")) {
				out = row("sent", push(r));
			} else if (what.equals("version")) {
				for (String k : new String[] { "version", "updatelog", "url" })
					if (r.p.containsKey(k))
						version.put(k, r.get(k));
				out = version;
			} else if (what.equals("trade")) {
				tradeUsers.put(r.get("tid"), split(r.get("uids")));
				out = row("tid", r.get("tid"));
			} else {
				return new Raw(404, "text/plain", "unknown debug path".getBytes(StandardCharsets.UTF_8));
			}
		}
		return new Raw(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	/** 企业图文消息(msgMedium)发给关注者,返回人数 */
	static int push(Req r) {
		Map<String, String> c = companies.get(r.get("cid"));
		if (c == null)
			return 0;
		String items = r.p.containsKey("items") ? r.get("items")
				: GSON.toJson(list(row("title", r.get("title"), "time", r.p.containsKey("time") ? r.get("time") : new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "desc", r.get("desc"), "img", r.get("img"), "url", r.get("url"))));
		int n = 0;
		for (Map.Entry<String, Set<String>> e : follows.entrySet())
			if (e.getValue().contains(c.get("cid"))) {
				Map<String, Object> m = row("id", "", "mid", next("mid"), "mtype", "msgMedium", "fid", c.get("cid"),
						"fname", c.get("name"), "ftype", "company", "tid", e.getKey(), "tname",
						Users.users.get(e.getKey()).get("name"), "ttype", "user", "message", r.get("title"),
						"para", Chat.des(items), "createtime", now());
				Chat.send(e.getKey(), m);
				n++;
			}
		return n;
	}
}
