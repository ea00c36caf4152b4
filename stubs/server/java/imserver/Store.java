// Replacement server stand-in for the company's IM server (stubs/): the
// state it keeps, started from seed.json: organisation, accounts, presence versions, groups,
// message sync files, offline items, stored files, user content and web visitor sessions.
package imserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Store {
	static class Account {
		long uid, oaid;
		String user = "", password = "", email = "", name = "", nick = "", pinyin = "", pic = "", photo = "",
				eno = "", phone = "", phone2 = "", mobile = "", birth = "", fax = "", addr = "", intro = "",
				sign = "", dept = "", title = "";
		int sex, type, userType, workingType;
		transient String digest;
	}

	static class Dept {
		String id = "", name = "", v = "";
		int weight, type;
	}

	static class Staff {
		long uid;
		String dept = "", title = "";
		int weight, right;
	}

	static class Group {
		String xid = "", title = "", dept = "", staff = "", allow = "", disallow = "";
		long creator, a1, a2, btime;
		int status;
		transient boolean admin;
	}

	static class Panel {
		String id = "", title = "", text = "";
		boolean emailpwd, sysopen;
	}

	static class Seed {
		String company = "", admin = "", minVer = "1.0";
		long cid;
		List<Dept> depts = new ArrayList<>();
		List<Account> users = new ArrayList<>();
		List<Group> groups = new ArrayList<>();
		List<Panel> panels = new ArrayList<>();
		List<String> loginMsg = new ArrayList<>();
		List<Share> shares = new ArrayList<>();
	}

	/** A file in an account's shared folder ("path" relative to it, folders ending in "/"). */
	static class Share {
		long owner;
		String path, text;
	}

	static class StoredFile {
		byte[] data;
		long time, owner;
		String name;
	}

	static class Offline {
		long id, sender;
		String guid, msg;
	}

	static class Visitor {
		String wxid, title;
		long ip;
		int index;
		List<JsonObject> replies = new ArrayList<>();
	}

	final Seed seed;
	final Map<Long, Account> accounts = new LinkedHashMap<>();
	final Map<String, Dept> depts = new TreeMap<>();
	final List<Staff> staffs = new ArrayList<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	/** Table versions as the login reply gives them: tuser, tdetail, tdept, tstaff. */
	final long[] versions = { 1, 1, 1, 1 };
	final long[] versionTimes = new long[4];
	final Map<String, ByteArrayOutputStream> syncFiles = new HashMap<>();
	final Map<Long, List<Offline>> offline = new HashMap<>();
	/** The ack of each stored message by its guid, given again when the client resends it. */
	final Map<String, JsonObject> acks = new HashMap<>();
	final Map<Long, List<JsonObject>> pendingSysMsgs = new HashMap<>();
	/** Session pushes for accounts that were offline, given at their next offline-item pass. */
	final Map<Long, List<String>> pendingSessions = new HashMap<>();
	/** Uploaded files: "g:"+name (global), "u<uid>:"+name (own config), "s<xid>:"+name (group share), "p<uid>:"+path (own share). */
	final Map<String, StoredFile> files = new TreeMap<>();
	final Map<String, Visitor> visitors = new LinkedHashMap<>();
	private long counter = 0;

	Store(String seedJson) {
		seed = new Gson().fromJson(seedJson, Seed.class);
		for (Dept d : seed.depts)
			depts.put(d.id, d);
		for (Account a : seed.users) {
			a.digest = digest(a.password);
			accounts.put(a.uid, a);
			Staff s = new Staff();
			s.uid = a.uid;
			s.dept = a.dept;
			s.title = a.title;
			staffs.add(s);
		}
		for (Group g : seed.groups) {
			g.admin = true;
			groups.put(g.xid, g);
		}
		for (Share f : seed.shares)
			putFile("p" + f.owner + ":" + f.path, f.path.substring(f.path.lastIndexOf('/') + 1), f.owner, f.text.getBytes(StandardCharsets.UTF_8));
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 4; i++)
			versionTimes[i] = now;
	}

	/** The password digest the client sends: MD5 of the UTF-8 text, 32 upper-case hex digits (FileDigest). */
	static String digest(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Account find(String user) {
		for (Account a : accounts.values())
			if (a.user.equalsIgnoreCase(user) || a.email.equalsIgnoreCase(user))
				return a;
		return null;
	}

	void bump(int table) {
		versions[table]++;
		versionTimes[table] = System.currentTimeMillis() / 1000;
	}

	// ---- tables downloaded in the login chain (OnlineProtocol.parseUsers/Details/Depts/Staffs) ----

	String table(int priority) {
		JsonObject root = new JsonObject();
		root.addProperty("update", versions[priority - 1]);
		JsonArray list = new JsonArray();
		if (priority == 1) {
			for (Account a : accounts.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("uid", a.uid);
				o.addProperty("oaid", a.oaid);
				o.addProperty("email", a.email);
				o.addProperty("type", a.type);
				list.add(o);
			}
			root.add("users", list);
		} else if (priority == 2) {
			for (Account a : accounts.values())
				list.add(detail(a, false));
			root.add("details", list);
		} else if (priority == 3) {
			for (Dept d : depts.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("id", d.id);
				o.addProperty("name", d.name);
				o.addProperty("weight", d.weight);
				o.addProperty("type", d.type);
				o.addProperty("v", d.v);
				list.add(o);
			}
			root.add("depts", list);
		} else {
			for (Staff s : staffs) {
				JsonObject o = new JsonObject();
				o.addProperty("uid", s.uid);
				o.addProperty("dept", s.dept);
				o.addProperty("title", s.title);
				o.addProperty("weight", s.weight);
				o.addProperty("right", s.right);
				list.add(o);
			}
			root.add("staffs", list);
		}
		return root.toString();
	}

	/** A detail record; with sign it is the QueryUInfo (type 0) reply, which carries "sign" and no "phone2". */
	JsonObject detail(Account a, boolean sign) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", a.uid);
		o.addProperty("name", a.name);
		o.addProperty("nick", a.nick);
		o.addProperty("pinyin", a.pinyin);
		o.addProperty("pic", a.pic);
		o.addProperty("photo", a.photo);
		o.addProperty("sex", a.sex);
		o.addProperty("eno", a.eno);
		o.addProperty("phone", a.phone);
		if (!sign)
			o.addProperty("phone2", a.phone2);
		o.addProperty("mobile", a.mobile);
		o.addProperty("birth", a.birth);
		o.addProperty("fax", a.fax);
		o.addProperty("addr", a.addr);
		o.addProperty("intro", a.intro);
		if (sign)
			o.addProperty("sign", a.sign);
		return o;
	}

	/** The group-admin file (priority 5), read by GroupProtocol.parseGroups: the administrator's groups. */
	String adminGroups() {
		JsonObject root = new JsonObject();
		root.addProperty("ver", String.valueOf(versions[3]));
		JsonArray list = new JsonArray();
		for (Group g : groups.values())
			if (g.admin)
				list.add(groupJson(g, 1, 0x7F));
		root.add("sg", list);
		return root.toString();
	}

	/** A session in the layout SessionProtocol.parseSession and GroupProtocol.parseSession read. */
	JsonObject groupJson(Group g, int method, int mask) {
		JsonObject o = new JsonObject();
		o.addProperty("ret", 0);
		o.addProperty("method", method);
		o.addProperty("bits", 0);
		o.addProperty("mask", mask);
		o.addProperty("xid", g.xid);
		o.addProperty("guid", g.xid);
		o.addProperty("creator", g.creator);
		o.addProperty("a1", g.a1);
		o.addProperty("a2", g.a2);
		o.addProperty("btime", g.btime);
		o.addProperty("title", g.title);
		o.addProperty("dept", g.dept);
		o.addProperty("staff", g.staff);
		o.addProperty("allow", g.allow);
		o.addProperty("disallow", g.disallow);
		o.addProperty("timeout", 0);
		o.addProperty("status", g.status);
		return o;
	}

	// ---- membership, as MessageStore.collectIds computes it on the client ----

	static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		if (list != null)
			for (String s : list.split(";"))
				if (s.length() > 0)
					out.add(s);
		return out;
	}

	TreeSet<Long> members(String deptList, String staffList) {
		TreeSet<Long> ids = new TreeSet<>();
		for (String path : split(deptList))
			for (Staff s : staffs)
				if (s.dept.startsWith(path))
					ids.add(s.uid);
		for (String id : split(staffList))
			ids.add(Long.valueOf(id));
		return ids;
	}

	/** The accounts of a chat: a group's members (with creator and admins), or both ends of "uid;uid". Null if unknown. */
	TreeSet<Long> chatMembers(String xid) {
		if (xid.length() == 64) {
			Group g = groups.get(xid);
			if (g == null)
				return null;
			TreeSet<Long> ids = members(g.dept, g.staff);
			for (long id : new long[] { g.creator, g.a1, g.a2 })
				if (id != 0)
					ids.add(id);
			return ids;
		}
		TreeSet<Long> ids = new TreeSet<>();
		for (String id : split(xid))
			ids.add(Long.valueOf(id));
		return ids.size() == 2 ? ids : null;
	}

	// ---- messages: ids, sync files (MessageFileReader) and offline items (OfflineProtocol) ----

	/** A message id: the time in seconds in the high 32 bits, a running number below. */
	long nextMid() {
		return (System.currentTimeMillis() / 1000 << 32) | (++counter & 0xFFFFFFFFL);
	}

	/** syn_YYYYMM, the monthly file of one user (IMService.sendSyncRequest). */
	static String monthFile(long mid) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((mid >> 32) * 1000);
		return String.format("syn_%d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	/** syn_YYYYWW, the weekly file of one group, week = 1 + day of year / 7 (SessionManager.syncSession). */
	static String weekFile(long mid) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((mid >> 32) * 1000);
		return String.format("syn_%d%02d", c.get(Calendar.YEAR), 1 + c.get(Calendar.DAY_OF_YEAR) / 7);
	}

	/**
	 * Appends one record to a sync file: 16 hex digits (record start in the high 32 bits, record
	 * length with the header in the low 32 bits), then the Base64 text of the message JSON
	 * AES-encrypted with the native library's data key (see notes/native-aes.md). The header value
	 * is the message's "sync", which is also written into the JSON; it is returned.
	 */
	long appendRecord(String file, JsonObject msg) {
		ByteArrayOutputStream out = syncFiles.computeIfAbsent(file, k -> new ByteArrayOutputStream());
		long start = out.size(), sync = 0;
		String b64 = null;
		for (int i = 0; i < 5; i++) {
			msg.addProperty("sync", sync);
			b64 = Base64.getEncoder().encodeToString(aes(msg.toString()));
			long next = (start << 32) | (16 + b64.length());
			if (next == sync)
				break;
			sync = next;
		}
		msg.addProperty("sync", sync);
		byte[] rec = (String.format("%016x", sync) + b64).getBytes(StandardCharsets.US_ASCII);
		out.write(rec, 0, rec.length);
		return sync;
	}

	/** AES-128-ECB with 16 zero bytes as key, the text zero-filled to whole blocks (notes/native-aes.md). */
	public static byte[] aes(String json) {
		try {
			byte[] plain = json.getBytes(StandardCharsets.UTF_8);
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
			return c.doFinal(java.util.Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void addOffline(long uid, long mid, long sender, String guid, String msg) {
		Offline o = new Offline();
		o.id = mid;
		o.sender = sender;
		o.guid = guid;
		o.msg = msg;
		offline.computeIfAbsent(uid, k -> new ArrayList<>()).add(o);
	}

	/** Drops every item up to ack (the client has saved them) and returns the next one, or null. */
	Offline nextOffline(long uid, long ack) {
		List<Offline> list = offline.getOrDefault(uid, new ArrayList<>());
		list.removeIf(o -> o.id <= ack);
		return list.isEmpty() ? null : list.get(0);
	}

	/** A receipt "1|guid": the pushed message reached the client and needs no offline copy. */
	void receipt(long uid, String guid) {
		List<Offline> list = offline.get(uid);
		if (list != null)
			list.removeIf(o -> o.guid.equals(guid));
	}

	// ---- files ----

	void putFile(String key, String name, long owner, byte[] data) {
		StoredFile f = new StoredFile();
		f.data = data;
		f.name = name;
		f.owner = owner;
		f.time = System.currentTimeMillis() / 1000;
		files.put(key, f);
	}

	/** The files whose key starts with prefix, keyed by the rest of the key. */
	Map<String, StoredFile> filesUnder(String prefix) {
		Map<String, StoredFile> out = new TreeMap<>();
		for (Iterator<Map.Entry<String, StoredFile>> it = files.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, StoredFile> e = it.next();
			if (e.getKey().startsWith(prefix))
				out.put(e.getKey().substring(prefix.length()), e.getValue());
		}
		return out;
	}
}
