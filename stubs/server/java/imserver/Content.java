// Replacement server stand-in for the company's IM server (stubs/): user
// content (mail, announcements, reminders, sign-off messages) and shared folders in the format of
// app.protocol.UserContentProtocol, and the messages other parties originate, entering over HTTP:
// a web visitor's (pushed as WebMsg), an administrator's system message (SysMsg) and
// organisation change (ComModify, QueryUInfo).
package imserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

class Content {
	private static class Chk {
		String guid;
		long chkid, time;
		int type, folder, tag;
	}

	private final ImServer srv;
	private final Store st;
	/** Records by guid, with the accounts that have not read (or signed) them. */
	private final Map<String, JsonObject> records = new HashMap<>();
	private final Map<String, TreeSet<Long>> unread = new HashMap<>();
	/** Each account's chk items, one per record. */
	private final Map<Long, List<Chk>> chks = new HashMap<>();
	private long chkCounter = 0, visitorCounter = 0, recordCounter = 0;

	Content(ImServer srv) {
		this.srv = srv;
		this.st = srv.store;
	}

	private static String[] ok(JsonObject body) {
		return new String[] { "Success", body.toString() };
	}

	String[] handle(Conn c, JsonObject q) {
		long uid = c.user.uid;
		String guid = Conn.str(q, "guid");
		switch (Conn.str(q, "method")) {
		case "chk_list": {
			JsonArray items = new JsonArray();
			long min = Conn.num(q, "min"), max = Conn.num(q, "max");
			for (Chk k : chks.getOrDefault(uid, new ArrayList<>()))
				if (k.chkid > min && k.chkid <= max && items.size() < Conn.num(q, "cnt"))
					items.add(chkJson(k));
			JsonObject r = new JsonObject();
			r.add("items", items);
			return ok(r);
		}
		case "load": {
			JsonObject rec = records.get(guid);
			if (rec == null)
				break;
			JsonObject r = rec.deepCopy();
			Chk k = find(uid, guid);
			if (k != null) {
				r.addProperty("chkid", k.chkid);
				r.addProperty("folder", k.folder);
				r.addProperty("tag", k.tag);
			}
			return ok(r);
		}
		case "add": {
			JsonObject rec = q.deepCopy();
			rec.remove("method");
			rec.remove("uids");
			rec.addProperty("sender", uid);
			rec.addProperty("rid", ++recordCounter);
			records.put(guid, rec);
			TreeSet<Long> ids = new TreeSet<>();
			for (String id : Store.split(Conn.str(q, "uids")))
				ids.add(Long.valueOf(id));
			unread.put(guid, ids);
			return ok(new JsonObject());
		}
		case "chk_add": {
			if (q.has("uids")) {
				for (String id : Store.split(Conn.str(q, "uids")))
					upsert(Long.parseLong(id), guid, q);
			} else {
				upsert(uid, guid, q);
			}
			return ok(new JsonObject());
		}
		case "readed":
			unread.getOrDefault(guid, new TreeSet<>()).remove(uid);
			return ok(new JsonObject());
		case "unread": {
			StringBuilder sb = new StringBuilder();
			for (long id : unread.getOrDefault(guid, new TreeSet<>()))
				sb.append(sb.length() == 0 ? ";" : "").append(id).append(';');
			JsonObject r = new JsonObject();
			r.addProperty("uids", sb.toString());
			return ok(r);
		}
		case "del": {
			JsonObject rec = records.get(guid);
			if (rec == null || Conn.num(rec, "sender") != uid)
				break;
			records.remove(guid);
			unread.remove(guid);
			return ok(new JsonObject());
		}
		case "share_users": {
			TreeSet<Long> owners = new TreeSet<>();
			for (String key : st.files.keySet())
				if (key.startsWith("p"))
					owners.add(Long.valueOf(key.substring(1, key.indexOf(':'))));
			owners.remove(0L);
			owners.remove(uid);
			JsonArray list = new JsonArray();
			for (long id : owners)
				list.add(id);
			JsonObject r = new JsonObject();
			r.add("uids", list);
			return ok(r);
		}
		case "share_files":
			return ok(shareFiles(Conn.num(q, "uid"), Conn.str(q, "path")));
		default:
			break;
		}
		return new String[] { "Failed", "{}" };
	}

	private Chk find(long uid, String guid) {
		for (Chk k : chks.getOrDefault(uid, new ArrayList<>()))
			if (k.guid.equals(guid))
				return k;
		return null;
	}

	/** A new chk item (a new, higher chkid) for the account, replacing its item of the same record. */
	private void upsert(long uid, String guid, JsonObject q) {
		Chk k = find(uid, guid);
		List<Chk> list = chks.computeIfAbsent(uid, x -> new ArrayList<>());
		if (k != null)
			list.remove(k);
		else
			k = new Chk();
		k.guid = guid;
		k.chkid = ++chkCounter;
		k.type = (int) Conn.num(q, "type");
		k.folder = (int) Conn.num(q, "folder");
		k.tag = (int) Conn.num(q, "tag");
		k.time = System.currentTimeMillis() / 1000;
		list.add(k);
		Conn c = srv.online.get(uid);
		if (c != null)
			c.push(2, "ContentModify", chkJson(k).toString());
	}

	private static JsonObject chkJson(Chk k) {
		JsonObject o = new JsonObject();
		o.addProperty("guid", k.guid);
		o.addProperty("chkid", k.chkid);
		o.addProperty("type", k.type);
		o.addProperty("folder", k.folder);
		o.addProperty("tag", k.tag);
		o.addProperty("time", k.time);
		return o;
	}

	/** One folder of an account's shared files: the files in it and its subfolders (names ending in "/"). */
	private JsonObject shareFiles(long owner, String path) {
		TreeMap<String, JsonObject> entries = new TreeMap<>();
		for (Map.Entry<String, Store.StoredFile> e : st.filesUnder("p" + owner + ":").entrySet()) {
			if (!e.getKey().startsWith(path))
				continue;
			String rest = e.getKey().substring(path.length());
			int slash = rest.indexOf('/');
			JsonObject o = new JsonObject();
			o.addProperty("name", slash < 0 ? rest : rest.substring(0, slash + 1));
			Store.Account a = st.accounts.get(e.getValue().owner);
			o.addProperty("owner", a == null ? "" : a.name);
			o.addProperty("time", e.getValue().time);
			o.addProperty("size", slash < 0 ? e.getValue().data.length : 0);
			entries.put(o.get("name").getAsString(), o);
		}
		JsonArray files = new JsonArray();
		entries.values().forEach(files::add);
		JsonObject r = new JsonObject();
		r.addProperty("uid", owner);
		r.addProperty("path", path);
		r.add("files", files);
		return r;
	}

	// ---- HTTP entries for the other parties ----

	/**
	 * POST: a web visitor's message (content; optional wxid of an ongoing visit, title, to, sender),
	 * pushed as WebMsg to the account "to" or to everyone online; answers {"wxid","delivered"}.
	 * GET ?wxid=: the agents' answers (the app's WebMsg requests) so far.
	 */
	String webVisitor(String method, Map<String, String> p, InetAddress from) {
		JsonObject r = new JsonObject();
		Store.Visitor v = st.visitors.get(p.getOrDefault("wxid", ""));
		if (method.equals("GET")) {
			if (v == null)
				return null;
			JsonArray list = new JsonArray();
			v.replies.forEach(list::add);
			r.addProperty("wxid", v.wxid);
			r.add("replies", list);
			return r.toString();
		}
		if (v == null) {
			v = new Store.Visitor();
			// high 32 bits: the visitor's number, low 32 bits: the start time
			v.wxid = String.valueOf((++visitorCounter << 32) | (System.currentTimeMillis() / 1000 & 0xFFFFFFFFL));
			v.title = p.getOrDefault("title", "Web visitor");
			byte[] ip = from.getAddress();
			for (int i = ip.length - 4; i < ip.length; i++)
				v.ip = (v.ip << 8) | (ip[i] & 0xff);
			st.visitors.put(v.wxid, v);
		}
		JsonObject m = new JsonObject();
		m.addProperty("wxid", v.wxid);
		m.addProperty("sendt", System.currentTimeMillis() / 1000);
		m.addProperty("ip", v.ip);
		m.addProperty("index", ++v.index);
		m.addProperty("type", 0);
		m.addProperty("sender", Long.parseLong(p.getOrDefault("sender", "1")));
		m.addProperty("title", v.title);
		m.addProperty("content", p.getOrDefault("content", ""));
		int n = 0;
		for (Conn c : srv.online.values())
			if (!p.containsKey("to") || c.user.uid == Long.parseLong(p.get("to"))) {
				c.push(4, "WebMsg", m.toString());
				n++;
			}
		r.addProperty("wxid", v.wxid);
		r.addProperty("delivered", n);
		return r.toString();
	}

	/**
	 * POST: an administrator's system message (type: 0 text, 1 link in content, 2 link opened with
	 * the account's uid cookie; title; content; optional pwd, to), pushed as SysMsg; accounts offline
	 * get it at their next login.
	 */
	String systemMessage(Map<String, String> p) {
		JsonObject m = new JsonObject();
		m.addProperty("type", Integer.parseInt(p.getOrDefault("type", "0")));
		m.addProperty("sendt", System.currentTimeMillis() / 1000);
		m.addProperty("title", p.getOrDefault("title", ""));
		m.addProperty("content", p.getOrDefault("content", ""));
		m.addProperty("pwd", Integer.parseInt(p.getOrDefault("pwd", "0")));
		int pushed = 0, kept = 0;
		for (long uid : st.accounts.keySet()) {
			if (p.containsKey("to") && uid != Long.parseLong(p.get("to")))
				continue;
			Conn c = srv.online.get(uid);
			if (c != null) {
				c.push(2, "SysMsg", m.toString());
				pushed++;
			} else {
				st.pendingSysMsgs.computeIfAbsent(uid, k -> new ArrayList<>()).add(m);
				kept++;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("delivered", pushed);
		r.addProperty("kept", kept);
		return r.toString();
	}

	/**
	 * POST: an organisation change in the ComModify layout (method 0 delete, 1 add, 2 modify; type
	 * 0 account with uid (add/modify also user, password, email, name), 1 department with parent,
	 * dept, name, 2 staff with uid, dept, pos). It changes the tables the next login downloads and
	 * is pushed to everyone online, an added or changed account also as QueryUInfo.
	 */
	String organisation(Map<String, String> p) {
		int method = Integer.parseInt(p.getOrDefault("method", "1")), type = Integer.parseInt(p.getOrDefault("type", "0"));
		JsonObject push = new JsonObject();
		push.addProperty("method", method);
		push.addProperty("type", type);
		push.addProperty("cid", st.seed.cid);
		JsonObject info = null;
		if (type == 0) {
			long uid = Long.parseLong(p.get("uid"));
			Store.Account a = st.accounts.get(uid);
			if (method == 0) {
				st.accounts.remove(uid);
				st.staffs.removeIf(s -> s.uid == uid);
				st.bump(3);
			} else {
				if (a == null) {
					a = new Store.Account();
					a.uid = uid;
					st.accounts.put(uid, a);
				}
				a.user = p.getOrDefault("user", a.user);
				a.email = p.getOrDefault("email", a.email);
				a.name = p.getOrDefault("name", a.name);
				a.pinyin = p.getOrDefault("pinyin", a.pinyin);
				if (p.containsKey("password"))
					a.digest = Store.digest(p.get("password"));
				info = new JsonObject();
				info.addProperty("uid", a.uid);
				info.addProperty("oaid", a.oaid);
				info.addProperty("email", a.email);
				info.addProperty("name", a.name);
				info.addProperty("pinyin", a.pinyin);
				info.addProperty("nick", a.nick);
				info.addProperty("sex", a.sex);
				info.addProperty("type", a.type);
				st.bump(1);
			}
			push.addProperty("uid", uid);
			st.bump(0);
		} else if (type == 1) {
			String id = p.get("dept");
			if (method == 0) {
				st.depts.remove(id);
			} else {
				Store.Dept d = st.depts.computeIfAbsent(id, k -> new Store.Dept());
				d.id = id;
				d.name = p.getOrDefault("name", d.name);
			}
			push.addProperty("valid", 1);
			push.addProperty("parent", p.getOrDefault("parent", ""));
			push.addProperty("dept", id);
			push.addProperty("name", p.getOrDefault("name", ""));
			push.addProperty("weight", 0);
			push.addProperty("dept_type", 0);
			st.bump(2);
		} else {
			long uid = Long.parseLong(p.get("uid"));
			String dept = p.get("dept");
			st.staffs.removeIf(s -> s.uid == uid && s.dept.equals(dept));
			if (method != 0) {
				Store.Staff s = new Store.Staff();
				s.uid = uid;
				s.dept = dept;
				s.title = p.getOrDefault("pos", "");
				st.staffs.add(s);
			}
			push.addProperty("valid", 1);
			push.addProperty("uid", uid);
			push.addProperty("dept", dept);
			push.addProperty("pos", p.getOrDefault("pos", ""));
			push.addProperty("weight", 0);
			push.addProperty("right", 0);
			st.bump(3);
		}
		for (Conn c : srv.online.values()) {
			if (info != null)
				c.push(2, "QueryUInfo", info.toString());
			c.push(2, "ComModify", push.toString());
		}
		return push.toString();
	}
}
