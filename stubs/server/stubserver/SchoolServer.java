// Stand-in for the school server the app calls (the real one can't be had): JDK HttpServer, tables from school-data.json, seeded files from files/, writes in memory only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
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

		// 2.2 settings
		api.put("Feedback/savafback.do", p -> {
			rows("feedback").add(new JSONObject().put("userid", user(p.get("userid")).getString("userid")).put("content", p.get("feedbackcontent")).put("date", now()));
			return "";
		});
		api.put("User/updatePassword.do", p -> {
			JSONObject u = user(p.get("userid"));
			if (!u.getString("password").equals(p.get("oldPassword")))
				throw new Fail("旧密码错误");
			u.put("password", p.get("newPassword"));
			return "";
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

		// 2.10 health checks 晨(午)检: counts per day, per class of a day, and one class's records
		api.put("examine/schoolpageList.do", p -> {
			Map<String, int[]> days = new TreeMap<>(Collections.reverseOrder());
			for (JSONObject r : checks(p.get("schoolId"), p.get("examinetype"), null, null))
				tally(days.computeIfAbsent(r.getString("examinedate"), k -> new int[4]), r);
			List<JSONObject> found = new ArrayList<>();
			for (Map.Entry<String, int[]> d : days.entrySet())
				found.add(counts(d.getValue()).put("examinedate", d.getKey()));
			return page(found, p);
		});
		api.put("examine/querpageList.do", p -> {
			JSONArray found = new JSONArray();
			for (JSONObject c : rows("classes"))
				if (c.getString("schoolId").equals(p.get("schoolId"))) {
					int[] n = new int[4];
					for (JSONObject r : checks(p.get("schoolId"), p.get("examinetype"), p.get("examinedate"), c.getString("classid")))
						tally(n, r);
					found.put(counts(n).put("id", c.getString("classid")).put("class_name", c.getString("className")).put("examinedate", p.get("examinedate")));
				}
			return found;
		});
		api.put("examine/findPageList.do", p -> {
			user(p.get("userid"));
			JSONObject c = one("classes", "classid", p.get("classid"));
			if (c == null)
				throw new Fail("该班级不存在");
			int[] n = new int[4];
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject r : checks(c.getString("schoolId"), p.get("examinetype"), p.get("examinedate"), p.get("classid"))) {
				JSONObject s = one("students", "studentid", r.getString("studentid"));
				list.add(pick(r, "id", "studentid", "examinedate", "temperature").put("situationtype", String.valueOf(tally(n, r)))
						.put("detail", r.getString("reason")).put("studentName", s.getString("name")).put("mobile", s.getString("phone"))
						.put("sort", s.getInt("sort")).put("fileid", s.getString("photo")));
			}
			list.sort((a, b) -> a.optInt("sort") - b.optInt("sort"));
			return new JSONObject().put("list", new JSONArray(list)).put("examineMap", new JSONObject().put("okcount", n[1]).put("yccount", n[3]).put("qqcount", n[2]));
		});

		// 2.3 my school: introduction and teachers
		api.put("School/findschoolbyid.do", p -> {
			JSONObject s = one("schools", "schoolId", p.get("schoolId"));
			if (s == null)
				throw new Fail("没有找到该学校");
			return pick(s, "fileid", "introduce").put("schoolname", s.getString("schoolName"));
		});
		api.put("teacherelegant/fingPageList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject t : rows("teachers"))
				if (t.getString("schoolId").equals(p.get("schoolId"))) {
					JSONObject c = one("classes", "classid", t.getString("classid"));
					JSONObject classList = pick(c, "classCode", "className", "classid").put("ishead", c.getString("headTeacherId").equals(t.getString("userId")));
					found.add(pick(t, "id", "userId", "teacherName", "introduce", "flieid", "imageid").put("classList", classList));
				}
			return page(found, p);
		});

		// 2.4 school management: school logs (SchoolDaily; its update is classDaily/update.do)
		api.put("SchoolDaily/findPageList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject d : rows("schoolDailies"))
				if (d.getString("schoolId").equals(p.get("schoolId")))
					found.add(pick(d, "id", "attr1", "createDate", "dailyTitle").put("creatorName", user(d.getString("userId")).getString("userName")));
			found.sort((a, b) -> (b.optString("dailyTitle") + b.optString("createDate")).compareTo(a.optString("dailyTitle") + a.optString("createDate")));
			return page(found, p);
		});
		api.put("SchoolDaily/save.do", p -> {
			user(p.get("userid"));
			if (one("schools", "schoolId", p.get("recordId")) == null)
				throw new Fail("没有找到该学校");
			JSONObject d = new JSONObject().put("id", newId("schoolDailies", "id")).put("schoolId", p.get("recordId")).put("userId", p.get("userid"))
					.put("status", "1").put("type", "1").put("createDate", now()).put("attr1", "");
			rows("schoolDailies").add(dailyFields(d, p));
			return "";
		});
		api.put("SchoolDaily/findbyid.do", p -> {
			JSONObject d = one("schoolDailies", "id", p.get("dailyId"));
			if (d == null)
				throw new Fail("没有找到该日志");
			return pick(d, "id", "casualNum", "dailyContent", "status", "sickNum", "attendanceNum", "createDate", "type", "lateNum", "dailyTitle")
					.put("creatorName", user(d.getString("userId")).getString("userName")).put("schoolNume", one("schools", "schoolId", d.getString("schoolId")).getInt("schoolnum"));
		});
		api.put("classDaily/update.do", p -> {
			user(p.get("userid"));
			JSONObject d = one("schoolDailies", "id", p.get("dailyId"));
			if (d == null)
				throw new Fail("没有找到该日志");
			dailyFields(d, p);
			return "";
		});

		// 2.7 timetable and cookbook; 2.11 puzzle park
		api.put("SchoolTimes/findAllList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject t : rows("schoolTimes"))
				if (t.getString("schoolId").equals(p.get("schoolId")))
					found.add(pick(t, "id", "starTime", "endTime", "Content"));
			found.sort((a, b) -> a.optString("starTime").compareTo(b.optString("starTime")));
			return new JSONArray(found);
		});
		api.put("SchoolCook/findScookList.do", p -> {
			// this week's Monday to Sunday, each day its stored dishes (weekday 0 = Monday); none stored → no days
			JSONArray week = new JSONArray();
			LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
			boolean any = false;
			for (int d = 0; d < 7; d++) {
				JSONArray day = new JSONArray();
				for (JSONObject c : rows("cookbook"))
					if (c.getString("schoolId").equals(p.get("schoolId")) && c.getInt("weekday") == d)
						day.put(pick(c, "id", "cookbookType", "content", "fileid").put("occurDate", monday.plusDays(d).toString()));
				any |= day.length() > 0;
				week.put(day);
			}
			return any ? week : new JSONArray();
		});
		api.put("puzzle/puzzletypeList.do", p -> {
			JSONArray types = new JSONArray();
			for (JSONObject t : rows("puzzleTypes"))
				types.put(pick(t, "id", "typename"));
			return new JSONObject().put("total", types.length()).put("rows", types);
		});
		api.put("puzzle/puzzleList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject r : rows("puzzles"))
				if (r.getString("typeid").equals(p.get("typeid")))
					found.add(pick(r, "title", "content", "path", "type"));
			return page(found, p);
		});

		// 2.8 statistics: procurement (purchasestatis/*) and 2.9 purchases
		String[] statYear = {String.valueOf(LocalDate.now().getYear())}; // purchasestatis/purchaseList.do sends only a month: its year is the one last asked for
		api.put("purchasestatis/purchaseyearList.do", p -> {
			statYear[0] = p.getOrDefault("purchaseyear", statYear[0]);
			JSONArray months = new JSONArray();
			for (Map.Entry<String, List<JSONObject>> m : purchasesBy(p.get("schoolId"), r -> r.optString("purchaseDate").startsWith(statYear[0] + "-") ? r.optString("purchaseDate").substring(5, 7) : null).descendingMap().entrySet())
				months.put(new JSONObject().put("purchaseyear", String.valueOf(Integer.parseInt(m.getKey()))).put("total_price", sum(m.getValue())));
			return months;
		});
		api.put("purchasestatis/purchaseList.do", p -> {
			String month = String.format("%s-%02d-", statYear[0], Integer.parseInt(p.get("purchaseDate")));
			JSONArray days = new JSONArray();
			for (Map.Entry<String, List<JSONObject>> d : purchasesBy(p.get("schoolId"), r -> r.optString("purchaseDate").startsWith(month) ? r.optString("purchaseDate") : null).entrySet())
				days.put(new JSONObject().put("purchaseDate", d.getKey()).put("total_price", sum(d.getValue())));
			return days;
		});
		api.put("purchase/purchaseList.do", p -> {
			List<JSONObject> days = new ArrayList<>();
			for (Map.Entry<String, List<JSONObject>> d : purchasesBy(p.get("schoolId"), r -> r.optString("purchaseDate")).descendingMap().entrySet())
				days.add(new JSONObject().put("purchaseDate", d.getKey()).put("creator", d.getValue().get(d.getValue().size() - 1).getString("creator")).put("total_price", sum(d.getValue())));
			return page(days, p);
		});
		api.put("purchase/purchasetypeList.do", p -> {
			List<JSONObject> types = new ArrayList<>();
			for (JSONObject t : rows("purchaseTypes"))
				if (t.getString("school").equals(p.get("schoolId")))
					types.add(pick(t, "id", "name"));
			return new JSONObject().put("rows", new JSONArray(types));
		});
		api.put("purchase/save.do", p -> {
			JSONObject u = user(p.get("userid"));
			if (one("purchaseTypes", "id", p.get("purchaseType")) == null)
				throw new Fail("请选择采购类型");
			if (LocalDate.parse(p.getOrDefault("purchaseDate", "")).isAfter(LocalDate.now()))
				throw new Fail("采购日期不能晚于今天");
			JSONObject r = new JSONObject().put("id", newId("purchases", "id"));
			for (String k : new String[] {"userid", "schoolId", "purchaseType", "purchaseDate", "title", "supplier", "supplierQu", "num", "unit", "price", "hasReceipt", "purchaser", "signer", "remark"})
				r.put(k, p.getOrDefault(k, ""));
			r.put("totalPrice", new BigDecimal(p.get("price")).multiply(new BigDecimal(p.get("num"))).stripTrailingZeros().toPlainString());
			rows("purchases").add(r.put("creator", u.getString("userName")).put("createDate", now()));
			return r.getString("id");
		});
		api.put("purchase/purchasedetailList.do", p -> {
			List<JSONObject> types = new ArrayList<>();
			for (Map.Entry<String, List<JSONObject>> t : purchasesBy(p.get("schoolId"), r -> r.optString("purchaseDate").equals(p.get("purchaseDate")) ? r.optString("purchaseType") : null).entrySet())
				types.add(purchase(t.getValue().get(0)).put("totalPrice", sum(t.getValue())));
			return page(types, p);
		});
		api.put("purchase/purchasedetailallList.do", p -> {
			JSONArray found = new JSONArray();
			for (List<JSONObject> t : purchasesBy(p.get("schoolId"), r -> r.optString("purchaseDate").equals(p.get("purchaseDate")) && r.optString("purchaseType").equals(p.get("purchaseType")) ? "" : null).values())
				for (JSONObject r : t)
					found.put(purchase(r).put("title", r.getString("title")).put("createDate", r.getString("createDate")));
			return found;
		});

		// 2.8 statistics: attendance per class and day, student transfers
		api.put("schoolStudent/findPageList.do", p -> {
			TreeMap<String, JSONObject> days = new TreeMap<>(Collections.reverseOrder());
			for (JSONObject a : perClass("attendance", p.get("recordId"), "date", null)) {
				JSONObject d = days.computeIfAbsent(a.getString("date"), k -> new JSONObject());
				d.put("title", a.getString("date"));
				for (String[] k : new String[][] {{"attendanceNum", "attendance_num"}, {"schoolNum", "classNum"}, {"sickNum", "sick_num"}, {"casualNum", "casual_num"}, {"lateNum", "late_num"}})
					d.put(k[0], d.optInt(k[0]) + a.getInt(k[1]));
			}
			return page(new ArrayList<>(days.values()), p);
		});
		api.put("schoolStudent/findAllList.do", p -> {
			JSONArray found = new JSONArray();
			for (JSONObject a : perClass("attendance", p.get("recordId"), "date", p.getOrDefault("date", "")))
				found.put(pick(a, "attendance_num", "sick_num", "casual_num", "late_num", "daily_content").put("class_name", a.get("className")).put("class_code", a.get("classCode")).put("class_num", a.get("classNum")));
			return found;
		});
		api.put("schooltransfer/findPageList.do", p -> {
			TreeMap<String, List<String>> days = new TreeMap<>(Collections.reverseOrder());
			for (JSONObject t : perClass("transfers", p.get("schoolId"), "occurdate", null))
				days.computeIfAbsent(t.getString("occurdate"), k -> new ArrayList<>()).add(t.getString("classid"));
			List<JSONObject> found = new ArrayList<>();
			for (Map.Entry<String, List<String>> d : days.entrySet())
				found.add(new JSONObject().put("occurdate", d.getKey()).put("studentnum", d.getValue().size()).put("classnum", new HashSet<>(d.getValue()).size()));
			return page(found, p);
		});
		api.put("schooltransfer/findAllList.do", p -> {
			JSONArray found = new JSONArray();
			for (JSONObject t : perClass("transfers", p.get("schoolId"), "occurdate", p.getOrDefault("occurdate", "")))
				found.put(pick(t, "studentname", "detail", "type", "bak", "mobile", "listing").put("classname", t.get("className")));
			return found;
		});

		// 2.6 personal log: plans ("2") and summaries ("1")
		api.put("busdaily/findPageList.do", p -> page(dailies("userid", user(p.get("userid")).getString("userid"), p.get("dailyType")), p));
		api.put("busdaily/findschoolList.do", p -> page(dailies("schoolId", p.get("schoolId"), p.get("dailyType")), p));
		api.put("busdaily/save.do", p -> {
			JSONObject u = user(p.get("userid"));
			rows("busdailies").add(daily(new JSONObject().put("id", newId("busdailies", "id")).put("userid", u.getString("userid"))
					.put("schoolId", u.getString("schoolId")).put("creator", u.getString("userName")).put("createDate", now()), p));
			return "";
		});
		api.put("busdaily/update.do", p -> {
			JSONObject d = one("busdailies", "id", p.get("id"));
			if (d == null || !d.getString("userid").equals(p.get("userid")))
				throw new Fail("该日志不存在");
			daily(d, p);
			return "";
		});

		// 2.4 school management: activities; 2.5 audit: pending activities
		api.put("SchoolActivity/findPageList.do", p -> page(activityRows(p.get("schoolId"), "published"), p));
		api.put("SchoolActivity/findNoPageList.do", p -> page(activityRows(p.get("schoolId"), "pending"), p));
		api.put("classActivity/findbyid.do", p -> {
			JSONObject a = one("activities", "id", p.get("activityId"));
			if (a == null)
				throw new Fail("该活动不存在");
			JSONArray files = new JSONArray();
			for (String f : pictures(a))
				files.put(new JSONObject().put("type", a.getString("filetype").equals("video") ? "t_activity_video" : "t_activity_image").put("fileId", f));
			return pick(a, "activityTitle", "activityContent", "createDate").put("creatorName", user(a.getString("userid")).getString("userName")).put("filelist", files);
		});
		api.put("SchoolActivity/auditactivity.do", p -> {
			JSONObject a = one("activities", "id", p.get("activityId"));
			user(p.get("userid"));
			if (a == null || !a.getString("status").equals("pending"))
				throw new Fail("该活动不在待审核中");
			return a.put("status", "published").getString("id");
		});
		api.put("SchoolActivity/save.do", p -> {
			JSONObject u = user(p.get("userid"));
			String title = p.getOrDefault("activityTitle", "").trim(), id = newId("activities", "id");
			if (title.isEmpty())
				throw new Fail("请输入标题");
			rows("activities").add(new JSONObject().put("id", id).put("schoolId", p.getOrDefault("schoolId", u.getString("schoolId"))).put("userid", u.getString("userid"))
					.put("activityTitle", title).put("activityContent", p.getOrDefault("activityContent", "").trim()).put("activityType", "5")
					.put("filetype", p.getOrDefault("filetype", "")).put("fileid", p.getOrDefault("fileid", "")).put("status", "pending").put("createDate", now()).put("modifyDate", ""));
			return id;
		});

		// 2.4 school management: notices (published list, detail, publish, drafts) and 2.5 audit of pending notices
		api.put("schoolNotice/findallList.do", p -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject n : notices(p.getOrDefault("schoolId", ""), null, "published"))
				found.add(pick(n, "tnid", "tntype", "tntitle").put("noticename", user(n.getString("userid")).getString("userName"))
						.put("noticecount", commentCount(n.getString("tnid"), n.getString("tntype").equals("2") ? "4" : "3"))
						.put("tncreatedate", n.getString("createDate")).put("fileid", pictures(n).isEmpty() ? "" : pictures(n).get(0)).put("noticedigest", digest(n.getString("tncontent"))));
			return page(found, p);
		});
		api.put("Notice/findbyid.do", p -> {
			JSONObject n = notice(p.get("tnid"));
			String author = user(n.getString("userid")).getString("userName");
			JSONArray pics = new JSONArray();
			for (String f : pictures(n))
				pics.put(new JSONObject().put("fileId", f).put("creatorName", author));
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
				found.add(new JSONObject().put("id", n.getString("tnid")).put("noticeTitle", n.getString("tntitle")).put("noticedigest", digest(n.getString("tncontent")))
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

	/** The school's health checks of this examinetype, on this date and in this class when they are not null. */
	List<JSONObject> checks(String schoolId, String type, String date, String classid) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject r : rows("healthChecks")) {
			JSONObject c = one("classes", "classid", r.getString("classid"));
			if (r.getString("examinetype").equals(type) && (date == null || r.getString("examinedate").equals(date))
					&& (classid == null || r.getString("classid").equals(classid)) && c != null && c.getString("schoolId").equals(schoolId))
				found.add(r);
		}
		return found;
	}

	/** Counts a check in n (all, normal, absent, abnormal) and returns its situationtype: 1 normal, 2 absent, 3 abnormal. */
	static int tally(int[] n, JSONObject check) throws JSONException {
		int t = Arrays.asList("normal", "absent", "abnormal").indexOf(check.getString("state")) + 1;
		n[0]++;
		n[t]++;
		return t;
	}

	/** acount all, bcount normal, ccount absent, dcount abnormal. */
	static JSONObject counts(int[] n) throws JSONException {
		return new JSONObject().put("acount", n[0]).put("bcount", n[1]).put("ccount", n[2]).put("dcount", n[3]);
	}

	/** Stores a school log's day, events and the four counts as sent by save.do or update.do (createDate stays). */
	static JSONObject dailyFields(JSONObject d, Map<String, String> p) throws JSONException {
		return d.put("dailyTitle", p.getOrDefault("dailytitle", "")).put("dailyContent", p.getOrDefault("dailycontent", "")).put("attendanceNum", p.getOrDefault("attnum", "0"))
				.put("sickNum", p.getOrDefault("sicknum", "0")).put("casualNum", p.getOrDefault("casualnum", "0")).put("lateNum", p.getOrDefault("latenum", "0"));
	}

	/** The school's purchases grouped by key (rows whose key is null left out), keys in ascending order. */
	TreeMap<String, List<JSONObject>> purchasesBy(String school, Function<JSONObject, String> key) {
		TreeMap<String, List<JSONObject>> groups = new TreeMap<>();
		for (JSONObject r : rows("purchases"))
			if (r.optString("schoolId").equals(school) && key.apply(r) != null)
				groups.computeIfAbsent(key.apply(r), k -> new ArrayList<>()).add(r);
		return groups;
	}

	/** Σ totalPrice of the purchases, without trailing zeros. */
	static String sum(List<JSONObject> purchases) {
		BigDecimal s = BigDecimal.ZERO;
		for (JSONObject r : purchases)
			s = s.add(new BigDecimal(r.optString("totalPrice")));
		return s.stripTrailingZeros().toPlainString();
	}

	/** A purchase as the purchase reads show it, with its type's id and name. */
	JSONObject purchase(JSONObject r) throws JSONException {
		return pick(r, "purchaseDate", "supplierQu", "supplier", "num", "price", "unit", "signer", "purchaser", "totalPrice")
				.put("purchase_type", r.getString("purchaseType")).put("typeName", one("purchaseTypes", "id", r.getString("purchaseType")).getString("name"));
	}

	/**
	 * The school's rows of a per-class table (attendance, transfers) on the day in dateKey (every day when day is
	 * null), in the order of the classes table (so each class's rows are contiguous), each a copy with its class's
	 * className, classCode and classNum.
	 */
	List<JSONObject> perClass(String table, String school, String dateKey, String day) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject c : rows("classes"))
			for (JSONObject r : rows(table))
				if (r.getString("schoolId").equals(school) && r.getString("classid").equals(c.getString("classid")) && (day == null || r.getString(dateKey).equals(day)))
					found.add(new JSONObject(r.toString()).put("className", c.getString("className")).put("classCode", c.getString("classCode")).put("classNum", c.getInt("classNum")));
		return found;
	}

	/** The busdailies rows whose key has the value and whose dailyType is the one asked, newest first, as the lists send them. */
	List<JSONObject> dailies(String key, String value, String dailyType) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject d : rows("busdailies"))
			if (d.getString(key).equals(value) && d.getString("dailyType").equals(dailyType))
				found.add(pick(d, "id", "createDate", "creator", "title", "content").put("daily_type", d.getString("dailyType")).put("record_id", d.getString("schoolId")));
		found.sort((a, b) -> a.optString("createDate").equals(b.optString("createDate"))
				? Integer.parseInt(b.optString("id")) - Integer.parseInt(a.optString("id")) : b.optString("createDate").compareTo(a.optString("createDate")));
		return found;
	}

	/** Sets the entry's title, content and dailyType from a save or update; each is required. */
	static JSONObject daily(JSONObject d, Map<String, String> p) throws JSONException {
		if (p.get("title") == null || p.get("title").trim().isEmpty())
			throw new Fail("日志标题不能为空");
		if (p.get("content") == null || p.get("content").trim().isEmpty())
			throw new Fail("日志内容不能为空");
		if (!"1".equals(p.get("dailyType")) && !"2".equals(p.get("dailyType")))
			throw new Fail("请选择日志类型");
		return d.put("title", p.get("title")).put("content", p.get("content")).put("dailyType", p.get("dailyType"));
	}

	/** The school's activities with this status as list rows (2.4 SchoolActivity/findPageList.do), newest first. */
	List<JSONObject> activityRows(String schoolId, String status) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject a : rows("activities"))
			if (a.getString("schoolId").equals(schoolId) && a.getString("status").equals(status)) {
				JSONObject u = user(a.getString("userid"));
				found.add(pick(a, "id", "activityTitle", "createDate", "modifyDate", "activityType")
						.put("activityDigest", digest(a.getString("activityContent")))
						.put("count", commentCount(a.getString("id"), a.getString("activityType")))
						.put("teachername", u.getString("userName")).put("teacherfileid", u.getString("fileid"))
						.put("fileid", a.getString("filetype").equals("image") ? pictures(a).get(0) : JSONObject.NULL));
			}
		found.sort((x, y) -> y.optString("createDate").compareTo(x.optString("createDate")));
		return found;
	}

	/** The notices of the school (any when null) and author (any when null) with this status, newest first. */
	List<JSONObject> notices(String schoolId, String userid, String status) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject n : rows("notices"))
			if (n.getString("status").equals(status) && (schoolId == null || n.getString("schoolId").equals(schoolId)) && (userid == null || n.getString("userid").equals(userid)))
				found.add(n);
		found.sort(Comparator.comparing((JSONObject n) -> n.optString("createDate")).thenComparing(n -> Integer.parseInt(n.optString("tnid"))).reversed());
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

	/** A notice's or activity's file URLs in order (seeded "files/…" parts become absolute). */
	List<String> pictures(JSONObject row) throws JSONException {
		List<String> urls = new ArrayList<>();
		for (String f : row.getString("fileid").split(","))
			if (!f.trim().isEmpty())
				urls.add(url(f.trim()));
		return urls;
	}

	/** The first 30 characters of a content on one line, with … when cut. */
	static String digest(String content) {
		String text = content.replaceAll("\\s+", " ").trim();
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

	/** Stores the multipart part "allFile" and returns its absolute URL; given a part "userid", it becomes that user's avatar. */
	String upload(String contentType, byte[] body) throws JSONException {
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
		Matcher u = Pattern.compile("name=\"userid\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)\r\n").matcher(s);
		if (u.find())
			user(u.group(1)).put("fileid", url("files/" + name));
		return url("files/" + name);
	}
}
