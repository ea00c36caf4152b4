// Replacement server stand-in for the company's IM server (stubs/): one
// client connection, framed as app.net.TcpClient and TcpPacketParser frame it.
package imserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packet: 14-byte header (length u16 without padding, 0x05, type, param at offset 4, session id at
 * offset 8, command length u16), then the command text and the body. Types 4 and 5 carry command
 * and body Blowfish/ECB-encrypted with 16 zero bytes as key, padded to 8-byte blocks on the wire.
 * The server writes param 0 (below 10000, the client's normal table) and the account's uid.
 */
class Conn extends Thread {
	private static final int CHUNK = 8192;
	private final ImServer srv;
	private final Store st;
	private final Socket sock;
	private final DataInputStream in;
	private final OutputStream out;
	volatile Store.Account user;
	int us;
	private final Map<String, Upload> uploads = new HashMap<>();

	private static class Upload {
		String key, name;
		long size, owner;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	Conn(ImServer srv, Socket sock) throws IOException {
		this.srv = srv;
		this.st = srv.store;
		this.sock = sock;
		in = new DataInputStream(sock.getInputStream());
		out = sock.getOutputStream();
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true)
				readPacket();
		} catch (Exception e) {
			// connection closed
		} finally {
			close();
			srv.left(this);
		}
	}

	void close() {
		try {
			sock.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static byte[] blowfish(int mode, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(new byte[16], "Blowfish"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void readPacket() throws IOException {
		int length = in.readUnsignedShort();
		in.readByte();
		int type = in.readByte();
		in.readInt();
		in.readInt();
		int cmdLength = in.readUnsignedShort();
		int bodyLength = length - 14;
		boolean crypt = type == 4 || type == 5;
		byte[] data = new byte[crypt ? (bodyLength + 7) / 8 * 8 : bodyLength];
		in.readFully(data);
		if (crypt)
			data = blowfish(Cipher.DECRYPT_MODE, data);
		String cmd = new String(data, 0, cmdLength, StandardCharsets.UTF_8);
		byte[] body = Arrays.copyOfRange(data, cmdLength, bodyLength);
		if (type == 1) {
			// a heartbeat has no command; "1|guid" signs for a pushed message
			if (cmd.startsWith("1|") && user != null)
				synchronized (st) {
					st.receipt(user.uid, cmd.substring(2));
				}
		} else if (type == 2 || type == 4) {
			request(type, cmd, new String(body, StandardCharsets.UTF_8));
		} else if (user == null) {
			send(0, "", null);
		} else if (type == 0x0A) {
			transferHeader(JsonParser.parseString(cmd).getAsJsonObject());
		} else if (type == 0x0B) {
			uploadChunk(JsonParser.parseString(cmd).getAsJsonObject(), body);
		} else if (type == 0x0C) {
			sync(JsonParser.parseString(cmd).getAsJsonObject());
		}
	}

	/** Writes one packet; types 4 and 5 are encrypted. A dead link is closed and otherwise ignored. */
	synchronized void send(int type, String cmd, byte[] body) {
		byte[] c = cmd.getBytes(StandardCharsets.UTF_8);
		byte[] plain = Arrays.copyOf(c, c.length + (body == null ? 0 : body.length));
		if (body != null)
			System.arraycopy(body, 0, plain, c.length, body.length);
		byte[] wire = plain;
		if (type == 4 || type == 5)
			wire = blowfish(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
		ByteBuffer b = ByteBuffer.allocate(14 + wire.length);
		b.putShort((short) (14 + plain.length)).put((byte) 5).put((byte) type).putInt(0);
		b.putInt(user == null ? 0 : (int) user.uid).putShort((short) c.length).put(wire);
		try {
			out.write(b.array());
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void push(int type, String cmd, String json) {
		send(type, cmd, json.getBytes(StandardCharsets.UTF_8));
	}

	// ---- JSON requests (types 2 and 4); every one gets a reply (3 or 5), as TcpClient waits for it ----

	private static String[] reply(String status, JsonElement body) {
		return new String[] { status, body.toString() };
	}

	private static String[] ok(JsonElement body) {
		return reply("Success", body);
	}

	private static String[] failed() {
		return reply("Failed", new JsonObject());
	}

	private void request(int type, String cmd, String text) {
		JsonObject q = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
		String[] r;
		if (cmd.equals("Login")) {
			r = login(q);
		} else if (user == null) {
			send(0, "", null);
			return;
		} else {
			synchronized (st) {
				r = handle(cmd, q, text);
			}
		}
		send(type == 4 ? 5 : 3, r[0], r[1].getBytes(StandardCharsets.UTF_8));
		if (cmd.equals("Login") && r[0].equals("Success"))
			srv.joined(this);
	}

	private String[] handle(String cmd, JsonObject q, String text) {
		switch (cmd) {
		case "UserOnline":
			return userOnline();
		case "OfflineItem":
			return offlineItem(q);
		case "QueryUInfo":
			return queryUserInfo(q);
		case "UInfoChg":
			return changeUserInfo(q);
		case "ChgPwd":
			return changePassword(q);
		case "Session":
			return session(q);
		case "SessionContent":
			return sessionContent(q);
		case "Msg":
			return message(q);
		case "WebMsg":
			return webMessage(q);
		case "Inform":
			return inform(q, text);
		case "FileDel":
			// "type" 20: a file of the account's own shared folder ("guid" = its path there)
			String key = num(q, "type") == 20 ? "p" + user.uid + ":" + str(q, "guid") : "g:" + str(q, "guid");
			Store.StoredFile f = st.files.get(key);
			if (f == null || f.owner != user.uid)
				return failed();
			st.files.remove(key);
			return ok(new JsonObject());
		case "ContentList":
		case "ContentModify":
			return srv.content.handle(this, q);
		default:
			return failed();
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static long num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	// ---- Login (LoginProtocol.buildLoginRequest / parseLoginReply) ----

	private String[] login(JsonObject q) {
		synchronized (st) {
			if (compareVersions(str(q, "ver"), st.seed.minVer) < 0)
				return reply("VerTooOld", new JsonObject());
			Store.Account a = st.find(str(q, "user"));
			if (a == null || !a.digest.equalsIgnoreCase(str(q, "pwd")))
				return failed();
			user = a;
			us = (int) num(q, "us");
			JsonObject r = new JsonObject();
			r.addProperty("code", "success");
			r.addProperty("server_ver", 3780);
			r.addProperty("email", a.email);
			r.addProperty("uid", a.uid);
			r.addProperty("oaid", a.oaid);
			r.addProperty("oakey", a.uid * 7919 % 1000003);
			r.addProperty("cid", st.seed.cid);
			r.addProperty("us", us);
			r.addProperty("user_type", a.userType);
			r.addProperty("working_type", a.workingType);
			r.addProperty("dbhash", Store.digest(st.seed.company + st.seed.cid));
			r.addProperty("com_name", st.seed.company);
			r.addProperty("site_url", srv.httpBase() + "/");
			r.addProperty("com_url", srv.httpBase() + "/comurl.xml");
			r.addProperty("com_url_pwd", 0);
			r.addProperty("com_status", 0);
			r.addProperty("admin", st.seed.admin);
			r.addProperty("tuser", st.versions[0]);
			r.addProperty("tdetail", st.versions[1]);
			r.addProperty("tdept", st.versions[2]);
			r.addProperty("tstaff", st.versions[3]);
			return ok(r);
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0, i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** UsChg push (ServerPushProtocol.parseUserScopeChange). */
	JsonObject presence(boolean on) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", user.uid);
		o.addProperty("cid", st.seed.cid);
		o.addProperty("mobile_us", on ? us : 0);
		o.addProperty("tcp_us", 0);
		return o;
	}

	private String[] userOnline() {
		JsonArray list = new JsonArray();
		for (Conn c : srv.online.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("id", c.user.uid);
			o.addProperty("mus", c.us);
			o.addProperty("tus", 0);
			o.addProperty("ios", 0);
			list.add(o);
		}
		JsonObject r = new JsonObject();
		r.addProperty("total", list.size());
		r.add("uids", list);
		return ok(r);
	}

	// ---- OfflineItem (OfflineProtocol): {"msgid": last saved} -> the next item; the first also brings the kept Session pushes ----

	private String[] offlineItem(JsonObject q) {
		if (num(q, "msgid") == 0 && st.pendingSessions.containsKey(user.uid))
			for (String push : st.pendingSessions.remove(user.uid))
				push(2, "Session", push);
		Store.Offline o = st.nextOffline(user.uid, num(q, "msgid"));
		if (o == null)
			return reply("NoContent", new JsonObject());
		JsonObject r = new JsonObject();
		r.addProperty("msgid", o.id);
		r.addProperty("uid", o.sender);
		r.addProperty("type", 1);
		r.addProperty("mask", 0);
		r.addProperty("cnt", 1);
		r.addProperty("sendt", o.id >> 32);
		r.addProperty("guid", o.guid);
		r.addProperty("content", o.msg);
		return ok(r);
	}

	// ---- user info: QueryUInfo, UInfoChg, ChgPwd (OnlineProtocol) ----

	private String[] queryUserInfo(JsonObject q) {
		Store.Account a = st.accounts.get(num(q, "uid"));
		if (a == null)
			return failed();
		if (num(q, "type") == 512) {
			JsonObject r = new JsonObject();
			r.addProperty("uid", a.uid);
			r.addProperty("mood", a.sign);
			return ok(r);
		}
		return ok(st.detail(a, true));
	}

	private String[] changeUserInfo(JsonObject q) {
		long type = num(q, "type");
		String value = str(q, "value");
		if (type == 128)
			user.pic = value;
		else if (type == 256)
			user.photo = value;
		else if (type == 512)
			user.sign = value;
		if (type == 128 || type == 256)
			st.bump(1);
		JsonObject p = new JsonObject();
		p.addProperty("uid", user.uid);
		p.addProperty("time", num(q, "time"));
		p.addProperty("type", type);
		p.addProperty("value", value);
		srv.broadcast(this, 2, "UInfoChg", p.toString());
		return ok(status(0));
	}

	private String[] changePassword(JsonObject q) {
		if (!user.digest.equalsIgnoreCase(str(q, "old")) || str(q, "new").isEmpty())
			return ok(status(1));
		user.digest = str(q, "new");
		return ok(status(0));
	}

	static JsonObject status(int status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	// ---- Session (SessionProtocol): method 3 query, 1 create, 2 modify (fields marked in mask), 0 delete ----

	private String[] session(JsonObject q) {
		int method = (int) num(q, "method");
		String xid = str(q, "xid");
		Store.Group g = st.groups.get(xid);
		if (method == 1 && g == null) {
			if (xid.length() != 64)
				return failed();
			g = new Store.Group();
			g.xid = xid;
			g.creator = num(q, "creator") != 0 ? num(q, "creator") : user.uid;
			g.btime = System.currentTimeMillis() / 1000;
			apply(g, q, 0x7F);
			st.groups.put(xid, g);
		} else if (g == null) {
			return failed();
		}
		// a query is answered with the session as it stands, as method 1 (SessionManager.dispatchSession acts on 0, 1 and 2)
		if (method == 3)
			return ok(st.groupJson(g, 1, 0x7F));
		TreeSet<Long> told = st.chatMembers(xid);
		if (method == 2) {
			apply(g, q, (int) num(q, "mask"));
			told.addAll(st.chatMembers(xid));
		}
		if (method == 0)
			st.groups.remove(xid);
		JsonObject push = st.groupJson(g, method, method == 2 ? (int) num(q, "mask") : 0x7F);
		srv.pushTo(told, this, 2, "Session", push.toString());
		for (long uid : told)
			if (uid != user.uid && !srv.online.containsKey(uid))
				st.pendingSessions.computeIfAbsent(uid, k -> new java.util.ArrayList<>()).add(push.toString());
		return ok(push);
	}

	private static void apply(Store.Group g, JsonObject q, int mask) {
		if ((mask & 1) != 0 && q.has("creator") && num(q, "creator") != 0)
			g.creator = num(q, "creator");
		if ((mask & 2) != 0)
			g.a1 = num(q, "a1");
		if ((mask & 4) != 0)
			g.a2 = num(q, "a2");
		if ((mask & 8) != 0)
			g.title = str(q, "title");
		if ((mask & 16) != 0) {
			g.dept = str(q, "dept");
			g.staff = str(q, "staff");
		}
		if ((mask & 32) != 0) {
			g.allow = str(q, "allow");
			g.disallow = str(q, "disallow");
		}
		if ((mask & 64) != 0)
			g.status = (int) num(q, "status");
	}

	// ---- SessionContent (SessionProtocol): method 5 type 2 lists a group's shared files, method 0 type 1 deletes one ----

	private String[] sessionContent(JsonObject q) {
		String xid = str(q, "xid");
		int method = (int) num(q, "method"), type = (int) num(q, "type");
		if (st.chatMembers(xid) == null || !st.chatMembers(xid).contains(user.uid))
			return failed();
		JsonObject r = new JsonObject();
		r.addProperty("reqcode", 0);
		r.addProperty("method", method);
		r.addProperty("type", type);
		r.addProperty("xid", xid);
		if (method == 5 && type == 2) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Store.StoredFile> e : st.filesUnder("s" + xid + ":").entrySet())
				list.add(fileEntry(e.getKey(), e.getValue()));
			r.add("files", list);
			return ok(r);
		}
		if (method == 0 && type == 1) {
			Store.StoredFile f = st.files.remove("s" + xid + ":" + str(q, "name"));
			if (f == null)
				return failed();
			for (Map.Entry<String, JsonElement> e : fileEntry(str(q, "name"), f).entrySet())
				r.add(e.getKey(), e.getValue());
			return ok(r);
		}
		return failed();
	}

	private static JsonObject fileEntry(String name, Store.StoredFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", f.owner);
		o.addProperty("name", name);
		o.addProperty("size", f.data.length);
		o.addProperty("modified", f.time);
		return o;
	}

	// ---- Msg (MessageProtocol): stored, acknowledged (parseMessageAck), relayed, kept for the offline ----

	private String[] message(JsonObject m) {
		String xid = str(m, "xid");
		TreeSet<Long> to = st.chatMembers(xid);
		if (to == null || !to.contains(user.uid))
			return failed();
		// A resend of a guid already stored (the client resends what is unacknowledged after a
		// reconnect) is the same message: acknowledged again, not stored or relayed twice.
		JsonObject acked = st.acks.get(str(m, "guid"));
		if (acked != null)
			return ok(acked);
		long mid = st.nextMid();
		m.addProperty("id", mid);
		m.addProperty(m.has("pkg_sender") ? "pkg_sender" : "sender", user.uid);
		int tag = (int) num(m, "tag");
		long own = 0;
		if (xid.length() == 64) {
			own = st.appendRecord("g" + xid + "/" + Store.weekFile(mid), m);
			for (long uid : to)
				if (uid != user.uid)
					deliver(uid, mid, tag, m);
		} else {
			for (long uid : to) {
				JsonObject copy = m.deepCopy();
				long sync = st.appendRecord("u" + uid + "/" + Store.monthFile(mid), copy);
				if (uid == user.uid)
					own = sync;
				else
					deliver(uid, mid, tag, copy);
			}
		}
		JsonObject ack = new JsonObject();
		ack.addProperty("xid", xid);
		ack.addProperty("guid", str(m, "guid"));
		ack.addProperty("mid", mid);
		ack.addProperty("sync", own);
		ack.addProperty("status", 0);
		ack.addProperty("tag", tag);
		st.acks.put(str(m, "guid"), ack);
		return ok(ack);
	}

	/** Pushed at once to an online recipient; kept as an offline item until signed for ("1|guid"). */
	private void deliver(long uid, long mid, int tag, JsonObject m) {
		Conn c = srv.online.get(uid);
		if (c == null || (tag & 2) == 0)
			st.addOffline(uid, mid, user.uid, str(m, "guid"), m.toString());
		if (c != null)
			c.push(4, "Msg", m.toString());
	}

	// ---- WebMsg: an agent's answer to a web visitor (MessageProtocol.buildWebMessage) ----

	private String[] webMessage(JsonObject q) {
		Store.Visitor v = st.visitors.get(str(q, "wxid"));
		if (v == null)
			return failed();
		JsonObject r = new JsonObject();
		r.addProperty("sender", user.uid);
		r.addProperty("name", user.name);
		r.addProperty("sendt", num(q, "sendt"));
		r.addProperty("content", str(q, "content"));
		v.replies.add(r);
		return ok(new JsonObject());
	}

	// ---- Inform (InformProtocol.buildInform): relayed as is to the ids in "recver" ----

	private String[] inform(JsonObject q, String text) {
		TreeSet<Long> to = new TreeSet<>();
		for (String id : Store.split(str(q, "recver")))
			to.add(Long.valueOf(id));
		srv.pushTo(to, this, 2, "Inform", text);
		return ok(new JsonObject());
	}

	// ---- file transfer (FileTransferProtocol): header 0x0A, chunks 0x0B ----

	/**
	 * Where a transfer's file lives: tables and the group-admin file are made on the fly; "type" 25
	 * files belong to the account; 26 to a group's shared files ("url" = xid); 20 to the share
	 * folder of the account in "end"; all others are kept under their remote name ("guid").
	 */
	private String fileKey(JsonObject h) {
		int type = (int) num(h, "type");
		if (type == 25)
			return "u" + user.uid + ":" + str(h, "guid");
		if (type == 26) {
			String xid = str(h, "url");
			TreeSet<Long> ids = st.chatMembers(xid);
			return ids != null && ids.contains(user.uid) ? "s" + xid + ":" + str(h, "name") : null;
		}
		if (type == 20)
			return "p" + (num(h, "upload") == 1 ? user.uid : num(h, "end")) + ":";
		return "g:" + str(h, "guid");
	}

	private void transferHeader(JsonObject h) {
		String guid = str(h, "guid");
		int type = (int) num(h, "type");
		byte[] data = null;
		long time = 0;
		String key;
		synchronized (st) {
			key = fileKey(h);
			if (num(h, "upload") == 1) {
				if (key != null && type > 5) {
					Upload u = new Upload();
					u.key = type == 20 ? key + str(h, "name") : key;
					u.name = str(h, "name");
					u.size = num(h, "size");
					u.owner = user.uid;
					uploads.put(guid, u);
					return;
				}
			} else if (type >= 1 && type <= 4) {
				data = st.table(type).getBytes(StandardCharsets.UTF_8);
				time = st.versionTimes[type - 1];
			} else if (type == 5) {
				data = st.adminGroups().getBytes(StandardCharsets.UTF_8);
				time = st.versionTimes[3];
			} else if (key != null) {
				Store.StoredFile f = st.files.get(key);
				if (type == 20)
					for (Map.Entry<String, Store.StoredFile> e : st.filesUnder(key).entrySet())
						if (Store.digest(e.getKey()).equalsIgnoreCase(guid))
							f = e.getValue();
				if (f != null) {
					data = f.data;
					time = f.time;
				}
			}
		}
		JsonObject r = h.deepCopy();
		if (data == null) {
			r.addProperty("type", 0);
			send(0x0A, r.toString(), null);
			return;
		}
		long offset = num(h, "offset");
		r.addProperty("size", data.length);
		r.addProperty("time", time);
		send(0x0A, r.toString(), null);
		// a fresh download of a copy of the same size and time is "not modified": no data follows
		if (offset == 0 && num(h, "size") == data.length && num(h, "time") == time)
			return;
		for (long off = offset; off < data.length; off += CHUNK) {
			int len = (int) Math.min(CHUNK, data.length - off);
			JsonObject c = new JsonObject();
			c.addProperty("guid", guid);
			c.addProperty("offset", off);
			c.addProperty("len", len);
			send(0x0B, c.toString(), Arrays.copyOfRange(data, (int) off, (int) off + len));
		}
	}

	private void uploadChunk(JsonObject c, byte[] body) {
		Upload u = uploads.get(str(c, "guid"));
		if (u == null || num(c, "offset") != u.data.size())
			return;
		u.data.write(body, 0, body.length);
		if (u.data.size() < u.size)
			return;
		uploads.remove(str(c, "guid"));
		synchronized (st) {
			st.putFile(u.key, u.name, u.owner, u.data.toByteArray());
		}
	}

	// ---- file sync (SyncProtocol): request 0x0C, status 0x0C, data blocks 0x0D ----

	private void sync(JsonObject q) {
		String guid = str(q, "guid");
		long begin = num(q, "offset_b");
		byte[] data = null;
		synchronized (st) {
			String xid = str(q, "xid");
			Set<Long> ids = st.chatMembers(xid);
			String file = num(q, "type") == 2 ? (ids != null && ids.contains(user.uid) ? "g" + xid : null) : "u" + user.uid;
			if (file != null && st.syncFiles.containsKey(file + "/" + str(q, "name")))
				data = st.syncFiles.get(file + "/" + str(q, "name")).toByteArray();
		}
		JsonObject r = new JsonObject();
		r.addProperty("guid", guid);
		if (data == null || begin >= data.length) {
			r.addProperty("ret", 1);
			send(0x0C, r.toString(), null);
			return;
		}
		r.addProperty("ret", 0);
		r.addProperty("offset_b", begin);
		r.addProperty("offset_e", data.length);
		send(0x0C, r.toString(), null);
		for (long off = begin; off < data.length; off += CHUNK) {
			int len = (int) Math.min(CHUNK, data.length - off);
			JsonObject c = new JsonObject();
			c.addProperty("guid", guid);
			c.addProperty("offset", off);
			c.addProperty("len", len);
			send(0x0D, c.toString(), Arrays.copyOfRange(data, (int) off, (int) off + len));
		}
	}
}
