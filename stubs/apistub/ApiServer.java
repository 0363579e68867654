/*
 * Stand-in for the service's HTTP API at api.example (the real service can't be had): a small
 * in-memory server for the tests and the start example. Its state starts from a data file
 * (stubs/apistub/data.json) and every answer is computed from the request and that state. The
 * app reaches it through the JVM's proxy setting, so requests carry absolute URIs; HTTPS comes as
 * a CONNECT to api.example, tunnelled into an HTTPS server whose key is the build's
 * javax.net.ssl.trustStore (made by keytool for api.example).
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {
	/** Params the app passes through Util.encode: they arrive encoded twice. */
	private static final String[] ENC = {"tags", "tag", "name", "comment_content", "content", "channel_brief_info_id"};
	private static final Path WWW = Path.of("stubs/apistub/www");
	private HttpServer server;
	private HttpsServer tls;
	private ServerSocket tunnel;
	private JSONObject data, texts;
	private final List<JSONObject> channels = new ArrayList<>(), items = new ArrayList<>(), comments = new ArrayList<>(),
			messages = new ArrayList<>(), stamps = new ArrayList<>(), feedbacks = new ArrayList<>();
	private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	private final Map<String, List<String>> tags = new HashMap<>(), collects = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private int seq = 1000;

	public static ApiServer start(String dataFile) {
		try {
			ApiServer s = new ApiServer();
			s.data = new JSONObject(Files.readString(Path.of(dataFile == null ? "stubs/apistub/data.json" : dataFile)));
			s.texts = s.data.getJSONObject("texts");
			s.channels.addAll(list(s.data.getJSONArray("channels")));
			s.items.addAll(list(s.data.getJSONArray("items")));
			s.items.sort(Comparator.comparing((JSONObject i) -> i.optString("channel_brief_info_date")).reversed());
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.server.createContext("/", s);
			s.server.start();
			s.startTls();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The port for the JVM's https.proxyPort. */
	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void startTls() throws Exception {
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
			keys.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", this);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!tunnel.isClosed()) {
				try {
					connect(tunnel.accept());
				} catch (IOException e) {
					// closed by stop
				}
			}
		});
	}

	/** Answers a CONNECT to api.example, then passes the bytes both ways to the HTTPS server. */
	private void connect(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
			head.append((char) c);
		if (!head.toString().startsWith("CONNECT api.example:")) {
			client.close();
			return;
		}
		Socket server = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		pipe(in, server.getOutputStream(), client, server);
		pipe(server.getInputStream(), client.getOutputStream(), client, server);
	}

	private static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
		daemon(() -> {
			try {
				from.transferTo(to);
			} catch (IOException e) {
				// the other side closed
			}
			try {
				a.close();
				b.close();
			} catch (IOException e) {
				// already closed
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		String type = "application/json;charset=utf-8";
		try {
			URI u = ex.getRequestURI();
			String host = u.getHost() != null ? u.getHost() : ex.getRequestHeaders().getFirst("Host");
			String path = u.getPath();
			Map<String, String> p = new HashMap<>();
			form(u.getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] file = null;
			if (ct.startsWith("multipart/"))
				file = multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p);
			else
				form(new String(body, StandardCharsets.UTF_8), p);
			for (String k : ENC)
				if (p.containsKey(k)) p.put(k, dec(p.get(k)));
			JSONObject r;
			synchronized (this) {
				r = answer(path, p.getOrDefault("method", ""), p, host, file);
			}
			if (r != null) {
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				out = uploads.get(path);
				Path f = WWW.resolve(path.substring(1));
				if (out == null && Files.isRegularFile(f)) out = Files.readAllBytes(f);
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
				if (out == null) code = 404;
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out == null ? -1 : out.length);
		if (out != null) ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject answer(String path, String m, Map<String, String> p, String host, byte[] file) throws JSONException {
		// Files are named at this server's own loopback address: AQuery's Apache client takes no proxy setting.
		String base = "http://localhost:" + port() + "/";
		String uid = p.getOrDefault("uid", ""), id = p.getOrDefault("channel_brief_info_id", "");
		int type = num(p.get("type"));
		if (path.endsWith("/json/server_config.json")) {
			JSONObject r = env("0", "");
			for (String v : strs(data.getJSONArray("versions")))
				r.put("v_" + v.replace('.', '_'), "http://" + host + "/");
			return r;
		}
		switch (path.substring(path.lastIndexOf('/') + 1) + "?" + m) {
		case "user.do?getVersion": {
			JSONObject d = (JSONObject) fix(data.getJSONObject("version"), base), up = data.optJSONObject("update");
			if (up != null) {
				up = (JSONObject) fix(up, base);
				for (Iterator<String> k = up.keys(); k.hasNext();) {
					String n = k.next();
					d.put(n, up.get(n));
				}
			}
			return env(up == null ? "1" : "0", "").put("data", d);
		}
		case "user.do?getUsetTags": {
			JSONArray a = chans(tagsOf(uid), base);
			return a.length() == 0 ? env("m0002", t("no_tags")) : ok(a);
		}
		case "user.do?userSubscription": {
			List<String> l = tagsOf(uid);
			for (String n : names(p.get("tags"))) {
				l.remove(n);
				if (type == 1) l.add(n);
			}
			return ok(chans(l, base));
		}
		case "user.do?login": {
			String email = p.getOrDefault("email", ""), name = p.getOrDefault("name", "");
			JSONObject a = null;
			for (JSONObject x : accounts.values())
				if (!email.isEmpty() && x.optString("email").equals(email)) a = x;
			if (a == null && !email.isEmpty() && !name.isEmpty())
				a = account(email, p.get("password"), name, "", 0, "");
			if (a == null) return env("1", t("no_account"));
			if (!a.optString("password").equals(p.getOrDefault("password", ""))) return env("1", t("bad_password"));
			return ok(a);
		}
		case "user.do?bindLogin": {
			String uuid = p.getOrDefault("uuid", "");
			int bind = num(p.get("bind_type"));
			for (JSONObject x : accounts.values())
				if (x.optString("uuid").equals(uuid) && x.optInt("bind_type") == bind) return ok(x);
			return ok(account("", "", p.get("name"), uuid, bind, p.get("avatar_url")));
		}
		case "user.do?propStamp": {
			String cid = p.getOrDefault("comment_id", "");
			JSONObject o = cid.isEmpty() ? item(id) : find(comments, "comment_id", cid);
			if (o == null) return env("1", t("not_found"));
			o.put("prop_num", o.optInt("prop_num") + 1);
			stamps.add(0, new JSONObject().put("uid", uid).put("byuid", o.optString("uid")).put("comment_id", cid)
					.put("comment_content", o.optString("comment_content")).put("channel_brief_info_id", o.optString("channel_brief_info_id"))
					.put("comment_date", now()));
			return ok(new JSONObject().put("prop_num", o.optInt("prop_num")));
		}
		case "user.do?setCollectInfo": {
			if (item(id) == null) return env("1", t("not_found"));
			List<String> l = collects.computeIfAbsent(uid, k -> new ArrayList<>());
			l.remove(id);
			if (type == 1) l.add(0, id);
			return env("0", t(type == 1 ? "collected" : "uncollected"));
		}
		case "user.do?getCollectList": {
			List<JSONObject> l = new ArrayList<>();
			for (String i : collects.getOrDefault(uid, new ArrayList<>()))
				l.add(itemOut(item(i), base));
			return page(l, p);
		}
		case "user.do?getMyPropStamp":
			return page(outs(stamps, "byuid", uid), p);
		case "user.do?message": {
			if (type == 2 && !messages.removeIf(x -> x.optString("to").equals(uid) && x.optString("message_id").equals(p.get("message_id"))))
				return env("1", t("not_found"));
			return page(outs(messages, "to", uid), p);
		}
		case "user.do?upload": {
			JSONObject a = accounts.get(uid);
			if (a == null || file == null || file.length == 0 || !a.optString("password").equals(p.getOrDefault("password", "")))
				return env("1", t("upload_failed"));
			String name = "upload/" + uid + "_" + ++seq + ".png";
			uploads.put("/" + name, file);
			a.put("avatar_url", base + name);
			return ok(new JSONObject().put("avatar_url", base + name));
		}
		case "user.do?feedback": {
			if (p.getOrDefault("content", "").isBlank()) return env("1", t("empty"));
			feedbacks.add(new JSONObject().put("uid", uid).put("content", p.get("content")).put("contact", p.getOrDefault("contact", "")));
			return env("0", t("thanks"));
		}
		case "label.do?myChannelBriefListV2": {
			List<String> want = names(p.get("tags")), set = new ArrayList<>();
			String first = want.isEmpty() ? "" : want.get(0);
			boolean mine = first.equals(t("my_subscribe"));
			for (String n : mine ? tagsOf(uid) : want)
				set.add(chan(n) == null ? n : chan(n).optString("channel_info_id"));
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject it : items) {
				boolean hit = mine && (set.isEmpty() || it.optInt("channel_brief_info_type") == 10);
				for (String n : strs(it.optJSONArray("tags")))
					hit |= set.contains(n);
				if (hit) l.add(itemOut(it, base));
			}
			JSONObject c = mine ? null : chan(first), r = page(l, p);
			r.put("data", new JSONObject().put("channel_brief_infos", r.get("data"))
					.put("tag", mine ? first : c == null ? first : c.optString("channel_info_id")));
			if (c != null && c.optString("kind").equals("topic")) r.put("special", fix(c, base));
			return r;
		}
		case "label.do?recommendSubscription": {
			List<String> singers = names(p.get("tags"));
			JSONObject d = new JSONObject();
			String[][] kinds = {{"star", "star_c_p", "stars"}, {"theme", "them_c_p", "themes"}, {"topic", "topic_c_p", "topics"}};
			for (String[] k : kinds) {
				List<JSONObject> l = new ArrayList<>();
				for (JSONObject c : channels)
					if (c.optString("kind").equals(k[0])) l.add((JSONObject) fix(c, base));
				l.sort(Comparator.comparing((JSONObject c) -> singers.contains(c.optString("channel_info_id")) ? 0 : 1));
				String[] cp = p.getOrDefault(k[1], "1,10").split(",");
				d.put(k[2], page(l, Map.of("current", cp[0], "pagesize", cp[1])).get("data"));
			}
			return ok(d);
		}
		case "label.do?recommendChannel": {
			List<String> l = new ArrayList<>();
			for (JSONObject c : channels)
				if (!tagsOf(uid).contains(c.optString("channel_info_id"))) l.add(c.optString("channel_info_id"));
			return ok(chans(l, base));
		}
		case "label.do?subscription": {
			List<JSONObject> l = list(chans(tagsOf(uid), base));
			if (p.containsKey("tag")) l.removeIf(c -> !c.optString("channel_info_id").equals(p.get("tag")));
			return page(l, p);
		}
		case "info.do?getBriefInfo":
			return item(id) == null ? env("1", t("not_found")) : ok(itemOut(item(id), base));
		case "comment.do?getCommnetList": {
			List<JSONObject> l = outs(comments, "channel_brief_info_id", id);
			l.removeIf(c -> !c.optString("decomment_id").isEmpty());
			return page(l, p);
		}
		case "comment.do?setComment": {
			JSONObject it = item(id), a = accounts.get(uid);
			if (a == null) return env("1", t("need_login"));
			String by = p.getOrDefault("byuid", ""), text = p.getOrDefault("comment_content", ""), dc = p.getOrDefault("decomment_id", "");
			if (it == null || !dc.isEmpty() && find(comments, "comment_id", dc) == null) return env("1", t("not_found"));
			JSONObject c = new JSONObject().put("comment_id", "" + ++seq).put("uid", uid).put("decomment_id", dc)
					.put("byuid", by).put("channel_brief_info_id", id).put("comment_content", text).put("comment_date", now()).put("prop_num", 0);
			comments.add(0, c);
			it.put("comment_num", it.optInt("comment_num") + 1);
			if (!by.isEmpty() && !by.equals(uid))
				messages.add(0, new JSONObject().put("message_id", "" + ++seq).put("uid", uid).put("to", by).put("comment_id", c.get("comment_id"))
						.put("comment_content", text).put("channel_brief_info_id", id).put("comment_date", c.get("comment_date")));
			return env("0", t("commented")).put("data", out(c));
		}
		case "comment.do?removeComment": {
			JSONObject c = find(comments, "comment_id", p.getOrDefault("comment_id", ""));
			if (c == null || !c.optString("uid").equals(uid)) return env("1", t("not_found"));
			int n = comments.size();
			comments.removeIf(x -> x == c || x.optString("decomment_id").equals(c.optString("comment_id")));
			JSONObject it = item(c.optString("channel_brief_info_id"));
			if (it != null) it.put("comment_num", Math.max(0, it.optInt("comment_num") - n + comments.size()));
			return env("0", t("removed"));
		}
		case "comment.do?getMyCommentList":
			return page(outs(comments, "uid", uid), p);
		case "comment.do?getChildrenCommnetList": {
			JSONObject r = page(outs(comments, "decomment_id", p.getOrDefault("decomment_id", "")), p);
			return r.put("data", new JSONObject().put("children_comments", r.get("data")));
		}
		case "sys.do?getSystemConfigInfo": {
			JSONArray a = data.getJSONObject("config").optJSONArray(p.getOrDefault("appname", ""));
			return a == null ? env("1", t("not_found")) : ok(new JSONObject().put("config", a));
		}
		default:
			return null;
		}
	}

	private JSONObject account(String email, String password, String name, String uuid, int bind, String avatar) throws JSONException {
		String uid = "" + ++seq;
		JSONObject a = new JSONObject().put("uid", uid).put("uuid", uuid).put("name", name == null ? "" : name)
				.put("avatar_url", avatar == null ? "" : avatar).put("email", email).put("password", password == null ? "" : password)
				.put("bind_type", bind);
		accounts.put(uid, a);
		return a;
	}

	/** One page of l by current and pagesize, or the page after last_channel_brief_info_date when given. */
	private static JSONObject page(List<JSONObject> l, Map<String, String> p) throws JSONException {
		int cur = Math.max(1, num(p.get("current"))), size = num(p.get("pagesize")) > 0 ? num(p.get("pagesize")) : 10;
		String last = p.getOrDefault("last_channel_brief_info_date", "");
		int from = (cur - 1) * size;
		if (!last.isEmpty())
			for (from = 0; from < l.size() && l.get(from).optString("channel_brief_info_date").compareTo(last) >= 0; from++) ;
		JSONArray a = new JSONArray();
		for (int i = from; i < Math.min(l.size(), from + size); i++)
			a.put(l.get(i));
		return env("0", "").put("data", a).put("current", cur).put("pagesize", size).put("count", l.size())
				.put("pageNum", (l.size() + size - 1) / size);
	}

	/** A comment, prop stamp or message with its actor's name and avatar and its item's title and date. */
	private JSONObject out(JSONObject c) throws JSONException {
		JSONObject o = new JSONObject(c.toString()), a = accounts.get(c.optString("uid")), it = item(c.optString("channel_brief_info_id"));
		o.put("name", a == null ? "" : a.optString("name")).put("avatar_url", a == null ? "" : a.optString("avatar_url"));
		if (it != null)
			o.put("channel_brief_info_title", it.optString("channel_brief_info_title")).put("channel_brief_info_date", it.optString("channel_brief_info_date"));
		return o;
	}

	private List<JSONObject> outs(List<JSONObject> l, String key, String value) throws JSONException {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject c : l)
			if (c.optString(key).equals(value)) r.add(out(c));
		return r;
	}

	private JSONObject itemOut(JSONObject it, String base) throws JSONException {
		JSONObject o = (JSONObject) fix(it, base);
		return o.put("tags", chans(strs(it.optJSONArray("tags")), base));
	}

	/** A copy in which data paths ("/img/a.png") become URLs at this server's loopback address. */
	private static Object fix(Object o, String base) throws JSONException {
		if (o instanceof JSONObject j) {
			JSONObject r = new JSONObject();
			for (Iterator<String> k = j.keys(); k.hasNext();) {
				String n = k.next();
				r.put(n, fix(j.get(n), base));
			}
			return r;
		}
		if (o instanceof JSONArray a) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < a.length(); i++)
				r.put(fix(a.get(i), base));
			return r;
		}
		return o instanceof String s && s.startsWith("/") ? base + s.substring(1) : o;
	}

	private JSONArray chans(List<String> names, String base) throws JSONException {
		JSONArray a = new JSONArray();
		for (String n : names)
			a.put(chan(n) != null ? fix(chan(n), base) : new JSONObject().put("channel_info_id", n).put("channel_info_label", n));
		return a;
	}

	private JSONObject chan(String name) {
		for (JSONObject c : channels)
			if (c.optString("channel_info_id").equals(name) || c.optString("channel_info_label").equals(name)) return c;
		return null;
	}

	private JSONObject item(String id) {
		return find(items, "channel_brief_info_id", id);
	}

	private static JSONObject find(List<JSONObject> l, String key, String value) {
		for (JSONObject o : l)
			if (o.optString(key).equals(value)) return o;
		return null;
	}

	private List<String> tagsOf(String uid) {
		return tags.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	private String t(String key) {
		return texts.optString(key, key);
	}

	private static JSONObject env(String result, String message) throws JSONException {
		return new JSONObject().put("result", result).put("message", message);
	}

	private static JSONObject ok(Object data) throws JSONException {
		return env("0", "").put("data", data);
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	private static List<String> strs(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optString(i));
		return l;
	}

	private static List<String> names(String s) {
		List<String> l = new ArrayList<>();
		for (String n : (s == null ? "" : s).split(","))
			if (!n.trim().isEmpty()) l.add(n.trim());
		return l;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void form(String s, Map<String, String> p) {
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	/** Puts the text parts into p and returns the file part's bytes. */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
		byte[] file = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h);
			byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename="))
				file = value;
			else
				p.put(head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), new String(value, StandardCharsets.UTF_8));
		}
		return file;
	}
}
