// Replacement server stand-in for the company's IM server (stubs/): the
// TCP listener the app's TcpClient logs in to, and the loopback HTTP side (login_server.json,
// comurl.xml, the panel pages, and the entry for web visitor and administrator messages).
// Start: java -cp <test classpath> imserver.ImServer <tcpPort> <httpPort> [seedFile]
package imserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
	final Store store;
	final Content content;
	/** The logged-in connection of each account. */
	final Map<Long, Conn> online = new ConcurrentHashMap<>();
	private ServerSocket tcp;
	private HttpServer http;
	private final long started = System.currentTimeMillis() / 1000 * 1000;

	public ImServer(String seedFile) throws IOException {
		store = new Store(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		content = new Content(this);
	}

	/** Listens on 127.0.0.1 only; port 0 picks a free port (see getTcpPort/getHttpPort). */
	public void start(int tcpPort, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(tcpPort, 50, lo);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", this::serve);
		http.start();
		Thread accept = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket s = tcp.accept();
					new Conn(this, s).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "imserver-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		try {
			tcp.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
		for (Conn c : online.values())
			c.close();
	}

	String httpBase() {
		return "http://127.0.0.1:" + getHttpPort();
	}

	// ---- presence ----

	/** After a Login reply: the same account elsewhere gets Kickoff, the others UsChg, then any system messages kept for it. */
	void joined(Conn c) {
		List<JsonObject> kept;
		synchronized (store) {
			Conn old = online.put(c.user.uid, c);
			if (old != null && old != c)
				old.push(2, "Kickoff", "{}");
			broadcast(c, 2, "UsChg", c.presence(true).toString());
			kept = store.pendingSysMsgs.remove(c.user.uid);
		}
		if (kept != null)
			for (JsonObject m : kept)
				c.push(2, "SysMsg", m.toString());
	}

	void left(Conn c) {
		if (c.user != null && online.remove(c.user.uid, c))
			broadcast(c, 2, "UsChg", c.presence(false).toString());
	}

	void broadcast(Conn from, int type, String cmd, String json) {
		for (Conn c : online.values())
			if (c != from)
				c.push(type, cmd, json);
	}

	void pushTo(Collection<Long> uids, Conn from, int type, String cmd, String json) {
		for (long uid : new TreeSet<>(uids)) {
			Conn c = online.get(uid);
			if (c != null && c != from)
				c.push(type, cmd, json);
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String body;
			String mime = "text/html; charset=utf-8";
			synchronized (store) {
				if (path.equals("/login_server.json")) {
					JsonObject o = new JsonObject();
					o.addProperty("login_ip", "127.0.0.1");
					o.addProperty("login_port_mobile", getTcpPort());
					body = o.toString();
					mime = "application/json";
				} else if (path.equals("/comurl.xml")) {
					body = comUrl();
					mime = "text/xml; charset=utf-8";
				} else if (path.startsWith("/panel/") || path.equals("/")) {
					body = panel(path.equals("/") ? "login" : path.substring(7).replace(".html", ""), ex.getRequestHeaders().getFirst("Cookie"));
				} else if (path.equals("/webmsg")) {
					body = content.webVisitor(ex.getRequestMethod(), p, ex.getRemoteAddress().getAddress());
					mime = "application/json";
				} else if (path.equals("/sysmsg") && ex.getRequestMethod().equals("POST")) {
					body = content.systemMessage(p);
					mime = "application/json";
				} else if (path.equals("/org") && ex.getRequestMethod().equals("POST")) {
					body = content.organisation(p);
					mime = "application/json";
				} else {
					body = null;
				}
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			boolean fixed = path.equals("/login_server.json") || path.equals("/comurl.xml") || path.startsWith("/panel/") || path.equals("/");
			if (fixed) {
				ex.getResponseHeaders().set("Last-Modified", f.format(new Date(started)));
				if (since != null && !f.parse(since).before(new Date(started))) {
					ex.sendResponseHeaders(304, -1);
					return;
				}
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", mime);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	/** Query and form parameters; a JSON object body is taken as parameters too. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String text = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (body.startsWith("{")) {
			JsonObject o = JsonParser.parseString(body).getAsJsonObject();
			for (String k : o.keySet())
				p.put(k, o.get(k).getAsString());
		} else if (!body.isEmpty()) {
			text = text == null ? body : text + "&" + body;
		}
		if (text != null)
			for (String kv : text.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return p;
	}

	/** The company content file as app.parser.ComContentXmlParser reads it. */
	private String comUrl() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<com_content>\n<ver>1</ver>\n");
		for (Store.Panel p : store.seed.panels) {
			sb.append("<panel><url>").append(httpBase()).append("/panel/").append(p.id).append(".html</url><title>")
					.append(xml(p.title)).append("</title><icon></icon><refresh>0</refresh>");
			if (p.emailpwd)
				sb.append("<emailpwd/>");
			if (p.sysopen)
				sb.append("<sysopen/>");
			sb.append("</panel>\n");
		}
		for (String m : store.seed.loginMsg)
			sb.append("<login_msg>").append(xml(m)).append("</login_msg>\n");
		sb.append("<login_page><url>").append(httpBase()).append("/panel/login.html</url></login_page>\n</com_content>\n");
		return sb.toString();
	}

	/** A panel page; it greets the account named by the im_uid cookie the app sends (IMApplication.getUidQuery). */
	private String panel(String id, String cookie) {
		String title = null, text = "";
		for (Store.Panel p : store.seed.panels)
			if (p.id.equals(id)) {
				title = p.title;
				text = p.text;
			}
		if (title == null && !id.equals("login"))
			return null;
		String who = "";
		if (cookie != null)
			for (String kv : cookie.split(";\\s*"))
				if (kv.startsWith("im_uid=")) {
					Store.Account a = store.accounts.get(Long.valueOf(kv.substring(7).trim()));
					who = a == null ? "" : "<p>" + xml(a.name) + "</p>";
				}
		return "<html><head><title>" + xml(title == null ? store.seed.company : title) + "</title></head><body><h1>"
				+ xml(title == null ? store.seed.company : title) + "</h1>" + who + "<p>" + xml(text) + "</p></body></html>";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		ImServer s = new ImServer(args.length > 2 ? args[2] : "stubs/server/seed.json");
		s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("imserver: tcp 127.0.0.1:" + s.getTcpPort() + ", http " + s.httpBase());
		Thread.currentThread().join();
	}
}
