// Stand-in for the school server the app calls (the real one can't be had): JDK HttpServer, tables from school-data.json, seeded files from files/, writes in memory only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer {

	/** Thrown by an endpoint: the reply is {"success":false,"msg":message}. */
	static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	/** An endpoint under /sma/: parameters → data; throw Fail for an error reply. */
	interface Api {
		Object call(Map<String, String> p) throws Exception;
	}

	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Api> api = new HashMap<>();
	private HttpServer http;
	private ServerSocket time;

	public static SchoolServer start(int port) throws Exception {
		SchoolServer s = new SchoolServer();
		s.http = HttpServer.create(new InetSocketAddress(port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		for (List<JSONObject> table : s.tables.values())
			for (JSONObject r : table)
				for (Iterator<String> it = r.keys(); it.hasNext();) {
					String k = it.next();
					if (r.get(k) instanceof String && r.getString(k).startsWith("files/"))
						r.put(k, s.url(r.getString(k)));
				}
		s.time = new ServerSocket(0);
		Thread t = new Thread(s::answerTime, "network-time");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl() + "  (network time: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.proxyPort() + ")");
		Thread.currentThread().join();
	}

	SchoolServer() throws Exception {
		JSONObject data = new JSONObject(new String(getClass().getResourceAsStream("school-data.json").readAllBytes(), UTF_8));
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String table = it.next();
			JSONArray a = data.getJSONArray(table);
			for (int i = 0; i < a.length(); i++)
				rows(table).add(a.getJSONObject(i));
		}

		// 2.1 start-up and login
		api.put("Version/version.do", p -> {
			JSONObject v = null;
			for (JSONObject r : rows("versions"))
				if (v == null || r.getInt("version") > v.getInt("version"))
					v = r;
			return new JSONObject().put("version", v.getInt("version")).put("message", v.getString("message")).put("url", url(v.getString("url")));
		});
		api.put("app/Slogin.do", p -> {
			JSONObject u = one("users", "account", p.get("userId"));
			if (u == null || !u.getString("password").equals(p.get("password")))
				throw new Fail("账号或密码错误");
			return new JSONObject().put("userid", u.getString("userid"));
		});
		api.put("schoolUser/findschoolbyid.do", p -> {
			JSONObject s = one("schools", "schoolId", user(p.get("userId")).getString("schoolId"));
			return s == null ? new JSONArray() : new JSONArray().put(pick(s, "schoolId", "schoolName", "schoolnum"));
		});
		api.put("schoolUser/findbyid.do", p -> {
			JSONObject u = user(p.get("userId"));
			JSONArray keys = u.getJSONArray("controlList"), controls = new JSONArray();
			for (int i = 0; i < keys.length(); i++)
				controls.put(new JSONObject().put(keys.getString(i), "0"));
			return pick(u, "userName", "age", "fileid", "roletype", "sex").put("uId", u.getString("userid")).put("controlList", controls);
		});

		// comments on notices and activities (seeded; Comment/sava.do is unreachable in the app)
		api.put("Comment/findPageList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject c : rows("comments"))
				if (c.getString("recordId").equals(p.get("recordId")) && (p.get("type") == null || c.getString("type").equals(p.get("type")))) {
					JSONObject u = user(c.getString("userId"));
					found.add(pick(c, "id", "recordId", "userId", "commentContent", "commentDate", "type").put("userName", u.getString("userName")).put("fileid", u.getString("fileid")));
				}
			return page(found, p);
		});

		// 2.4 school management: notices (published list, detail, publish, drafts) and 2.5 audit of pending notices
		api.put("schoolNotice/findallList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject n : notices(p.getOrDefault("schoolId", ""), null, "published"))
				found.add(pick(n, "tnid", "tntype", "tntitle").put("noticename", user(n.getString("userid")).getString("userName"))
						.put("noticecount", commentCount(n.getString("tnid"), n.getString("tntype").equals("2") ? "4" : "3"))
						.put("tncreatedate", n.getString("createDate")).put("fileid", pictures(n).isEmpty() ? "" : pictures(n).get(0)).put("noticedigest", digest(n)));
			return page(found, p);
		});
		api.put("Notice/findbyid.do", p -> {
			JSONObject n = notice(p.get("tnid"));
			String author = user(n.getString("userid")).getString("userName");
			JSONArray pics = new JSONArray();
			for (String f : pictures(n))
				pics.put(new JSONObject().put("fileId", f).put("creatorName", author));
			// the audit screen (userId "") reads the author from picList[0], so it gets one element even without pictures
			if (pics.length() == 0 && "".equals(p.get("userId")))
				pics.put(new JSONObject().put("fileId", "").put("creatorName", author));
			return new JSONObject().put("tncontent", n.getString("tncontent")).put("tntitle", n.getString("tntitle")).put("noticename", author)
					.put("tnstatus", n.getString("status")).put("tnmoddate", n.getString("modDate")).put("picList", pics);
		});
		api.put("schoolNotice/save.do", p -> {
			user(p.get("userid"));
			String title = p.getOrDefault("noticetitle", "").trim(), content = p.getOrDefault("noticecontent", "").trim();
			if (title.isEmpty() || content.isEmpty())
				throw new Fail("请输入标题和内容");
			String date = now();
			rows("notices").add(new JSONObject().put("tnid", newId("notices", "tnid")).put("schoolId", p.get("schoolId")).put("userid", p.get("userid"))
					.put("tntitle", title).put("tncontent", content).put("tntype", "1").put("status", "pending").put("createDate", date)
					.put("modDate", date).put("fileid", p.getOrDefault("fileid", "")));
			return "";
		});
		api.put("classNotice/findnobyid.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject n : notices(null, p.getOrDefault("userId", ""), "draft"))
				// the edit screen fills its content field from noticedigest and sends it back on release: give the whole content
				found.add(new JSONObject().put("id", n.getString("tnid")).put("creatorName", user(n.getString("userid")).getString("userName"))
						.put("createDate", n.getString("createDate")).put("noticeTitle", n.getString("tntitle")).put("noticedigest", n.getString("tncontent"))
						.put("fileid", pictures(n).isEmpty() ? "" : pictures(n).get(0)));
			return page(found, p);
		});
		api.put("Notice/releasenotice.do", p -> {
			JSONObject n = draft(p.get("id"), p.get("userid"));
			n.put("tntitle", p.getOrDefault("noticetitle", "")).put("tncontent", p.getOrDefault("noticecontent", "")).put("status", "pending").put("modDate", now());
			return "";
		});
		api.put("Notice/delete.do", p -> {
			rows("notices").remove(draft(p.get("noticeId"), p.get("userid")));
			return "";
		});
		api.put("schoolNotice/findPageList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject n : notices(p.getOrDefault("schoolId", ""), null, "pending")) {
				String author = user(n.getString("userid")).getString("userName");
				found.add(new JSONObject().put("id", n.getString("tnid")).put("noticeTitle", n.getString("tntitle")).put("noticedigest", digest(n))
						.put("createDate", n.getString("createDate")).put("creatorName", author).put("noticename", author)
						.put("fileid", pictures(n).isEmpty() ? "" : pictures(n).get(0)));
			}
			return page(found, p);
		});
		api.put("schoolNotice/audit.do", p -> {
			JSONObject n = notice(p.get("noticeId"));
			if (!n.getString("status").equals("pending"))
				throw new Fail("该公告不在待审核中");
			n.put("status", "published");
			return "";
		});
	}

	/** The notices of the school (any when null) and author (any when null) with this status, newest first. */
	List<JSONObject> notices(String schoolId, String userid, String status) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject n : rows("notices"))
			if (n.getString("status").equals(status) && (schoolId == null || n.getString("schoolId").equals(schoolId)) && (userid == null || n.getString("userid").equals(userid)))
				found.add(n);
		found.sort(java.util.Comparator.comparing((JSONObject n) -> n.optString("createDate")).thenComparing(n -> Integer.parseInt(n.optString("tnid"))).reversed());
		return found;
	}

	JSONObject notice(String tnid) {
		JSONObject n = one("notices", "tnid", tnid);
		if (n == null)
			throw new Fail("该公告不存在");
		return n;
	}

	/** The user's draft notice with this id. */
	JSONObject draft(String tnid, String userid) throws JSONException {
		JSONObject n = notice(tnid);
		if (!n.getString("status").equals("draft") || !n.getString("userid").equals(userid))
			throw new Fail("该公告不是您的草稿");
		return n;
	}

	/** A notice's picture URLs in order (seeded "files/…" parts become absolute). */
	List<String> pictures(JSONObject notice) throws JSONException {
		List<String> urls = new ArrayList<>();
		for (String f : notice.getString("fileid").split(","))
			if (!f.trim().isEmpty())
				urls.add(url(f.trim()));
		return urls;
	}

	/** The first 30 characters of a notice's content on one line, with … when cut. */
	static String digest(JSONObject notice) throws JSONException {
		String text = notice.getString("tncontent").replaceAll("\\s+", " ").trim();
		return text.length() > 30 ? text.substring(0, 30) + "…" : text;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return url("sma/");
	}

	public String imageUpUrl() {
		return url("image/upload.do");
	}

	public String fileUpUrl() {
		return url("file/upload.do");
	}

	/** Port of the network-time proxy: set http.proxyHost=localhost and http.proxyPort to it. */
	public int proxyPort() {
		return time.getLocalPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		time.close();
	}

	/** The in-memory table (created empty if new): tests and endpoints read and add rows here. */
	public List<JSONObject> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	/** The first row of the table whose key has the value (compared as strings), or null. */
	JSONObject one(String table, String key, String value) {
		for (JSONObject r : rows(table))
			if (String.valueOf(r.opt(key)).equals(value))
				return r;
		return null;
	}

	JSONObject user(String userid) throws JSONException {
		JSONObject u = one("users", "userid", userid);
		if (u == null)
			throw new Fail("该用户不存在");
		return u;
	}

	/** The comments of a notice (tnid) or an activity (id) with this type, or of any type when type is null. */
	int commentCount(String recordId, String type) throws JSONException {
		int n = 0;
		for (JSONObject c : rows("comments"))
			if (c.getString("recordId").equals(recordId) && (type == null || c.getString("type").equals(type)))
				n++;
		return n;
	}

	/** {"rows": the page asked for by the parameters page (1-based) and rows (default 10)}. */
	static JSONObject page(List<JSONObject> all, Map<String, String> p) throws JSONException {
		int size = p.get("rows") == null ? 10 : Integer.parseInt(p.get("rows"));
		int from = Math.min(all.size(), (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * size);
		return new JSONObject().put("rows", new JSONArray(all.subList(from, Math.min(all.size(), from + size))));
	}

	/** Now as yyyy-MM-dd HH:mm:ss (the format of every timestamp here). */
	static String now() {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now());
	}

	/** One more than the table's largest numeric key, as a string. */
	String newId(String table, String key) {
		int max = 0;
		for (JSONObject r : rows(table))
			max = Math.max(max, Integer.parseInt(r.optString(key, "0")));
		return String.valueOf(max + 1);
	}

	/** A new object with these keys of the row. */
	static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, row.get(k));
		return o;
	}

	/** An absolute URL on this server for a path relative to its root; absolute URLs stay as they are. */
	String url(String path) {
		return path.startsWith("http") ? path : "http://localhost:" + port() + "/" + path;
	}

	private void handle(HttpExchange x) throws IOException {
		URI uri = x.getRequestURI();
		String path = uri.getPath();
		if (path.startsWith("/files/")) {
			String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("@.*$", "");
			byte[] b = files.get(name);
			if (b == null && getClass().getResource("files/" + name) != null)
				b = getClass().getResourceAsStream("files/" + name).readAllBytes();
			if (b == null) {
				x.sendResponseHeaders(404, -1);
			} else {
				String type = URLConnection.guessContentTypeFromName(name);
				x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
			}
			x.close();
			return;
		}
		byte[] body = x.getRequestBody().readAllBytes();
		Map<String, Object> reply = new LinkedHashMap<>();
		try {
			Object data;
			if (path.equals("/image/upload.do") || path.equals("/file/upload.do"))
				data = upload(x.getRequestHeaders().getFirst("Content-Type"), body);
			else if (path.startsWith("/sma/") && api.containsKey(path.substring(5)))
				data = api.get(path.substring(5)).call(params(uri.getRawQuery(), x.getRequestHeaders().getFirst("Content-Type"), body));
			else
				throw new Fail("没有这个接口: " + path);
			reply.put("success", true);
			reply.put("msg", "");
			reply.put("data", data);
		} catch (Exception e) {
			if (!(e instanceof Fail))
				e.printStackTrace();
			reply.put("success", false);
			reply.put("msg", e instanceof Fail ? e.getMessage() : "服务器错误: " + e);
		}
		byte[] out = new JSONObject(reply).toString().getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		x.sendResponseHeaders(200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/**
	 * The app's network time is the Date header of GET http://www.bjtime.cn through the JVM's http proxy: every
	 * request here gets 200 and this host's Date. (The JDK server answers a proxied URI without a path with 404.)
	 */
	private void answerTime() {
		while (!time.isClosed()) {
			try (Socket c = time.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
					;
				String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			} catch (IOException e) {
				// closed by stop(), or the client went away
			}
		}
	}

	/** The query string's parameters, then a form-urlencoded body's (the body wins). */
	static Map<String, String> params(String query, String contentType, byte[] body) {
		Map<String, String> p = new HashMap<>();
		String form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? new String(body, UTF_8) : "";
		for (String s : ((query == null ? "" : query) + "&" + form).split("&")) {
			if (s.isEmpty())
				continue;
			int eq = s.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? s : s.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(s.substring(eq + 1), UTF_8));
		}
		return p;
	}

	/** Stores the multipart part "allFile" and returns its absolute URL. */
	String upload(String contentType, byte[] body) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!m.find())
			throw new Fail("不是multipart请求");
		String s = new String(body, ISO_8859_1);
		int i = s.indexOf("name=\"allFile\"");
		if (i < 0)
			throw new Fail("没有上传文件");
		// the part's bytes run to the next boundary, or to the end (loopj 1.4.3 may leave out the closing one)
		int start = s.indexOf("\r\n\r\n", i) + 4, end = s.indexOf("\r\n--" + m.group(1), start);
		Matcher f = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(s.substring(i, start));
		String name = (files.size() + 1) + (f.find() && f.group(1) != null ? f.group(1).toLowerCase() : ".bin");
		files.put(name, s.substring(start, end < 0 ? s.length() : end).getBytes(ISO_8859_1));
		return url("files/" + name);
	}
}
