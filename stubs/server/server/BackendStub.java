/*
 * Stand-in for the app's backend, which can't be had here: the HTTP API the app posts to under
 * /api, the Qiniu form-upload host and the image files it serves. Test scope only. It listens on
 * 127.0.0.1:5555 and keeps everything in memory, seeded from stubs/server/seed.json (looked up
 * from the working directory, the project root, upwards): communities with buildings, units and
 * lock devices, the property office's list of phones that may open each lock, users, balances and
 * red packets. Seeded login: 13800000001 / 123456 (阳光花园, may open lock 439041101 = "1A2B3C4D").
 *
 * Public API:
 *   BackendStub.start()      starts the server once per JVM and returns the running instance
 *   reset()                  drops what was stored and reloads the seed
 *   user(phone)              copy of a stored user (password, name, nick, icon, balance, homes) or null
 *   lastCode(phone)          the last SMS code sent to that phone (also printed to stdout), or null
 *   records(phone)           that phone's unlock records, as /unlock/data/ lists them
 *   list(what)               copy of the stored "posts", "repairs", "records", "relations" or "visits"
 *   grant(deviceNum, phone)  the property office lets phone open that lock
 *   file(key)                bytes of an uploaded file, or null
 *
 * Replies carry the state/code pair each caller tests; params come as a urlencoded form body.
 * Two paths the app's code doesn't name: /get/message/num/ (phone, community: posts by others in
 * that community since the phone last fetched /get/personal/like/list/) and /get/visitor/state/
 * (vphone, ownerphone: the owner's decision on the newest request). POST / is the Qiniu form upload
 * (multipart token, key, file, crc32); GET /<key> serves an uploaded file; GET /ad.png, /ad.html and
 * /shop.html serve what the seed's URLs name. GET /stub/stop closes the port: start() calls it when
 * the port is held by another copy of this class (another Robolectric sandbox's class loader).
 *
 * Written on a plain ServerSocket, not com.sun.net.httpserver: that server rewrites header names
 * ("X-Reqid" goes out as "X-reqid") and the Qiniu SDK reads "X-Reqid" case-sensitively.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStub {

	/** The port of the opendoor.server setting (5555 unless set otherwise). */
	public static final int PORT = java.net.URI.create(System.getProperty("opendoor.server", "http://127.0.0.1:5555/api")).getPort();
	private static final byte[] AD_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mN4ZmODFTEMLQkAW0ZXgSfyKZwAAAAASUVORK5CYII=");
	private static BackendStub running;

	private final ServerSocket socket;
	private final SecureRandom random = new SecureRandom();
	private List<JSONObject> communities, posts, repairs, records, relations, visits;
	private Map<String, JSONObject> users;
	private Map<String, String> codes, tags, tokens, offers;
	private Map<String, byte[]> files;
	private Map<String, Integer> lastListed;
	private Set<String> grabbed;
	private int nextId, nextUserId;

	/** Starts the server once per JVM; a copy of this class in another sandbox takes the port over (see /stub/stop). */
	public static synchronized BackendStub start() {
		if (running != null) return running;
		try {
			for (int i = 0; ; i++) {
				try {
					running = new BackendStub();
					return running;
				} catch (BindException e) {
					if (i == 20) throw e;
					if (i == 0) try {
						new URL("http://127.0.0.1:" + PORT + "/stub/stop").openStream().close();
					} catch (IOException ignored) {
					}
					Thread.sleep(100);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private BackendStub() throws IOException {
		reset();
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		Thread t = new Thread(this::acceptLoop, "BackendStub");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void reset() {
		JSONObject seed;
		try {
			seed = JSON.parseObject(new String(Files.readAllBytes(seedFile().toPath()), UTF_8).replace(":5555/", ":" + PORT + "/"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		communities = seed.getJSONArray("communities").toJavaList(JSONObject.class);
		users = new LinkedHashMap<>();
		nextUserId = 0;
		for (JSONObject u : seed.getJSONArray("users").toJavaList(JSONObject.class)) {
			u.put("userid", ++nextUserId);
			users.put(u.getString("phone"), u);
		}
		posts = new ArrayList<>();
		repairs = new ArrayList<>();
		records = new ArrayList<>();
		relations = new ArrayList<>();
		visits = new ArrayList<>();
		codes = new HashMap<>();
		tags = new HashMap<>();
		tokens = new HashMap<>();
		offers = new HashMap<>();
		files = new HashMap<>();
		lastListed = new HashMap<>();
		grabbed = new LinkedHashSet<>();
		nextId = 0;
	}

	public synchronized JSONObject user(String phone) {
		JSONObject u = users.get(phone);
		return u == null ? null : JSON.parseObject(u.toJSONString());
	}

	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized List<String> records(String phone) {
		List<String> l = new ArrayList<>();
		for (JSONObject r : records)
			if (r.getString("phone").equals(phone)) l.add(r.getString("time") + " " + r.getString("device"));
		return l;
	}

	public synchronized JSONArray list(String what) {
		List<JSONObject> l = what.equals("posts") ? posts : what.equals("repairs") ? repairs : what.equals("records") ? records
				: what.equals("relations") ? relations : what.equals("visits") ? visits : null;
		return JSON.parseArray(JSON.toJSONString(l));
	}

	public synchronized void grant(String deviceNum, String phone) {
		for (JSONObject c : communities)
			for (JSONObject l : c.getJSONArray("locks").toJavaList(JSONObject.class))
				if (l.getString("device_num").equals(deviceNum) && !l.getJSONArray("phones").contains(phone))
					l.getJSONArray("phones").add(phone);
	}

	public synchronized byte[] file(String key) {
		return files.get(key);
	}

	private static File seedFile() {
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/seed.json");
			if (f.isFile()) return f;
		}
		throw new IllegalStateException("stubs/server/seed.json not found above " + new File("").getAbsolutePath());
	}

	// ---------------------------------------------------------------- the API

	private synchronized JSONObject api(String path, Map<String, String> p) {
		String phone = v(p, "phone");
		JSONObject u = users.get(phone);
		switch (path) {
		case "/login": // root generation: phone, passwd
			return u != null && u.getString("password").equals(v(p, "passwd")) ? login(u) : reply(200, 102);
		case "/login/": // other generation: phone, password
			return u != null && u.getString("password").equals(v(p, "password")) ? login(u) : reply(200, 102);
		case "/community/":
		case "/get/community/name/":
			return reply(200, 100).fluentPut("data", near(v(p, "longitude"), v(p, "latitude")));
		case "/floor/": {
			JSONObject c = community(v(p, "community"));
			if (c == null) return reply(404, 101);
			JSONArray d = new JSONArray();
			for (JSONObject b : c.getJSONArray("buildings").toJavaList(JSONObject.class))
				d.add(new JSONObject().fluentPut("floor", b.getString("floor")));
			return reply(200, 100).fluentPut("datas", d);
		}
		case "/unit/": {
			JSONObject b = building(v(p, "community"), v(p, "floor"));
			if (b == null) return reply(404, 101);
			JSONArray d = new JSONArray();
			for (Object n : b.getJSONArray("units")) d.add(new JSONObject().fluentPut("unit", n));
			return reply(200, 100).fluentPut("datas", d);
		}
		case "/register/":
			return p.containsKey("password") || p.containsKey("community_name") ? registerB(p) : registerRoot(p);
		case "/sendcode/": { // root: userid, phone; the app echoes fcode and tag to /forgetpasswd/
			if (u == null || u.getIntValue("userid") != num(p.get("userid"))) return reply(404, 101);
			String tag = hex(8);
			tags.put(phone, tag);
			return reply(200, 100).fluentPut("fcode", Integer.parseInt(sms(phone))).fluentPut("tag", tag);
		}
		case "/forgetpasswd/": {
			if (u == null) return reply(200, 104);
			if (!codes.containsKey(phone) || !tags.containsKey(phone)) return reply(200, 102);
			if (num(p.get("fcode")) != Integer.parseInt(codes.get(phone)) || !tags.get(phone).equals(v(p, "tag")))
				return reply(200, 101);
			if (v(p, "npasswd").isEmpty()) return reply(404, 105);
			u.put("password", v(p, "npasswd"));
			codes.remove(phone);
			tags.remove(phone);
			return reply(200, 100);
		}
		case "/forget/password/": // other generation: the code is only printed, not returned
			if (u == null) return reply(500, 101);
			sms(phone);
			return reply(100, 200);
		case "/update/password/": {
			if (u == null || !codes.containsKey(phone)) return reply(104, 500);
			if (!codes.get(phone).equals(v(p, "code"))) return reply(103, 500);
			if (v(p, "newpassword").isEmpty()) return reply(102, 500);
			u.put("password", v(p, "newpassword"));
			codes.remove(phone);
			return reply(100, 200);
		}
		case "/modify/password/":
			if (u == null || !u.getString("password").equals(v(p, "password"))) return reply(102, 500);
			if (v(p, "newpassword").isEmpty()) return reply(103, 500);
			u.put("password", v(p, "newpassword"));
			return reply(100, 200);
		case "/changepasswd/": {
			JSONObject w = userById(p.get("userid"));
			if (w == null) return reply(404, 101);
			if (v(p, "npasswd").isEmpty() || !v(p, "npasswd").equals(v(p, "repasswd"))) return reply(200, 102);
			if (w.getString("password").equals(v(p, "npasswd"))) return reply(200, 101);
			w.put("password", v(p, "npasswd"));
			return reply(200, 100);
		}
		case "/changeusername/":
			if (u == null || v(p, "nusername").isEmpty()) return reply(200, 101);
			u.put("nick", v(p, "nusername"));
			return reply(200, 100);
		case "/changeicon/":
			if (u == null || v(p, "uicon").isEmpty()) return reply(200, 101);
			u.put("icon", v(p, "uicon"));
			return reply(200, 100);
		case "/get/auth/": {
			if (community(v(p, "community_name")) == null) return reply(404, 101);
			return reply(200, 100).fluentPut("data", auth(phone, v(p, "community_name"), false));
		}
		case "/put/unlock/record/16/": { // device_num is the lock's advertised (hex) id
			JSONObject lock = lockByHex(v(p, "device_num"));
			if (u == null || lock == null) return reply(101, 500);
			records.add(new JSONObject().fluentPut("phone", phone).fluentPut("community_name", lock.getString("community"))
					.fluentPut("device", v(p, "device_num").toUpperCase(Locale.ROOT)).fluentPut("time", now()).fluentPut("name", v(p, "username")));
			return reply(100, 200);
		}
		case "/unlock/data/":
			if (u == null) return reply(404, 101);
			return reply(200, 100).fluentPut("datas", records(phone));
		case "/token/":
		case "/qiniu/token/":
			return u == null ? reply(200, 101) : token();
		case "/get/personal/account/":
			return u == null ? reply(101, 500) : reply(100, 200).fluentPut("sum_money", u.getString("balance"));
		case "/get/user/info/for/demo/": {
			if (u == null) return reply(101, 500);
			JSONArray a = new JSONArray();
			for (String c : communitiesOf(u)) a.addAll(auth(phone, c, false));
			return reply(100, 200).fluentPut("auth", a).fluentPut("user_info_dict",
					new JSONObject().fluentPut("user_device", u.getJSONArray("homes")).fluentPut("auth", a));
		}
		case "/add/user/multiple/key/": {
			JSONObject home = home(p);
			if (u == null || place(home) != 0) return reply(500, 101);
			if (u.getJSONArray("homes").contains(home)) return reply(500, 102);
			u.getJSONArray("homes").add(home);
			return reply(100, 200);
		}
		case "/service/":
		case "/shop/": {
			JSONObject c = community(v(p, "community"));
			if (c == null) return reply(404, 101);
			return path.equals("/shop/") ? reply(200, 100).fluentPut("shop_url", c.getString("shop_url"))
					: reply(200, 100).fluentPut("mobile", c.getString("mobile"));
		}
		}
		JSONObject r = circle(path, p, phone, u);
		if (r == null) r = family(path, p, phone, u);
		if (r == null) r = visitors(path, p, phone, u);
		return r;
	}

	private JSONObject login(JSONObject u) {
		String phone = u.getString("phone");
		JSONObject home = u.getJSONArray("homes").getJSONObject(0);
		JSONArray devices = new JSONArray();
		for (String c : communitiesOf(u)) devices.addAll(auth(phone, c, true));
		List<String> nums = new ArrayList<>();
		for (Object d : devices) nums.add(((JSONObject) d).getString("device_num"));
		int mine = 0;
		for (JSONObject post : posts) if (post.getString("phone").equals(phone)) mine++;
		return reply(200, 100).fluentPut("userid", u.getIntValue("userid")).fluentPut("phone", phone)
				.fluentPut("name", u.getString("name")).fluentPut("yl_name", nameOf(phone))
				.fluentPut("yl_icon", u.getString("icon")).fluentPut("yl_bg_image", "").fluentPut("yl_num", String.valueOf(mine))
				.fluentPut("community", home.getString("community_name")).fluentPut("community_name", home.getString("community_name"))
				.fluentPut("floor", home.getString("floor_num")).fluentPut("unit", home.getString("unit_num"))
				.fluentPut("eq_state", nums.isEmpty() ? 0 : 1).fluentPut("equipment", nums.isEmpty() ? "" : nums.get(0))
				.fluentPut("main_equips", String.join(",", nums)).fluentPut("car_equipment", "").fluentPut("car_state", 0)
				.fluentPut("user_state", num(u.getString("user_type"))).fluentPut("device_list", devices);
	}

	private JSONObject registerRoot(Map<String, String> p) { // community, floor (building), unit, phone, passwd
		String phone = v(p, "phone");
		if (users.containsKey(phone)) return reply(200, 101);
		JSONObject home = new JSONObject().fluentPut("community_name", v(p, "community")).fluentPut("floor_num", v(p, "floor"))
				.fluentPut("unit_num", v(p, "unit")).fluentPut("storey_num", "").fluentPut("room_num", "");
		int bad = place(home);
		if (bad != 0) return reply(404, 100 + bad);
		if (phone.isEmpty() || v(p, "passwd").isEmpty()) return reply(404, 105);
		addUser(phone, v(p, "passwd"), "", "0", home);
		return reply(200, 100);
	}

	private JSONObject registerB(Map<String, String> p) {
		String phone = v(p, "phone");
		if (users.containsKey(phone)) return reply(500, 101);
		JSONObject home = home(p);
		// this generation picks building, unit, floor and room from plain number lists: only the community is checked
		if (community(home.getString("community_name")) == null || phone.isEmpty() || v(p, "password").isEmpty()) return reply(500, 102);
		addUser(phone, v(p, "password"), v(p, "name"), v(p, "user_type").isEmpty() ? "0" : v(p, "user_type"), home);
		return reply(200, 100);
	}

	private void addUser(String phone, String password, String name, String type, JSONObject home) {
		JSONArray homes = new JSONArray();
		homes.add(home);
		users.put(phone, new JSONObject().fluentPut("phone", phone).fluentPut("password", password).fluentPut("name", name)
				.fluentPut("nick", "").fluentPut("icon", "").fluentPut("balance", "0.00").fluentPut("user_type", type)
				.fluentPut("homes", homes).fluentPut("userid", ++nextUserId));
	}

	// ---------------------------------------------------------------- circle, repairs, uploads' tokens

	private JSONObject circle(String path, Map<String, String> p, String phone, JSONObject u) {
		switch (path) {
		case "/youlin/": { // root generation post: userid, images, ycontent
			JSONObject w = userById(p.get("userid"));
			if (w == null || v(p, "ycontent").isEmpty() && v(p, "images").isEmpty()) return reply(200, 101);
			addPost(w.getString("phone"), communitiesOf(w).get(0), v(p, "ycontent"), v(p, "images"));
			return reply(200, 100);
		}
		case "/put/yl/post/": // phone, community_name, content_text, name, content_image
			if (u == null || community(v(p, "community_name")) == null
					|| v(p, "content_text").isEmpty() && v(p, "content_image").isEmpty()) return reply(100, 101);
			addPost(phone, v(p, "community_name"), v(p, "content_text"), v(p, "content_image"));
			return reply(100, 200);
		case "/youlin/list/": { // root generation: community (phone)
			JSONObject c = community(v(p, "community"));
			if (c == null) return reply(404, 101);
			JSONArray d = new JSONArray();
			for (JSONObject post : newest()) if (post.getString("community").equals(c.getString("name"))) d.add(oldItem(post));
			return reply(200, 100).fluentPut("youlin_state", c.getIntValue("youlin_state"))
					.fluentPut("mobile", c.getString("mobile")).fluentPut("datas", d);
		}
		case "/youlin/personal/": {
			JSONObject w = userById(p.get("userid"));
			if (w == null) return reply(200, 101);
			JSONArray d = new JSONArray();
			for (JSONObject post : newest()) if (post.getString("phone").equals(w.getString("phone"))) d.add(oldItem(post));
			return reply(200, 100).fluentPut("data", d);
		}
		case "/get/personal/like/list/": { // phone, community_name, pageindex
			String c = v(p, "community_name");
			if (u == null || community(c) == null) return reply(500, 102);
			lastListed.put(phone, nextId);
			JSONArray d = new JSONArray();
			for (JSONObject post : newest()) {
				if (!post.getString("community").equals(c)) continue;
				d.add(new JSONObject().fluentPut("post_id", post.getString("id")).fluentPut("content_text", post.getString("content"))
						.fluentPut("name", nameOf(post.getString("phone"))).fluentPut("usericon", users.get(post.getString("phone")).getString("icon"))
						.fluentPut("create_time", post.getString("time")).fluentPut("content_image", post.getString("images"))
						.fluentPut("like", post.getJSONArray("likes")).fluentPut("comment", post.getJSONArray("comments")));
			}
			return reply(100, 200).fluentPut("data", d);
		}
		case "/get/message/num/": {
			String c = v(p, "community");
			if (u == null || community(c) == null) return reply(500, 101);
			int n = 0, seen = lastListed.getOrDefault(phone, 0);
			for (JSONObject post : posts)
				if (post.getString("community").equals(c) && !post.getString("phone").equals(phone) && post.getIntValue("id") > seen) n++;
			return reply(100, 200).fluentPut("num", n);
		}
		case "/praise/": { // youlinid, praise_uid
			JSONObject post = post(p.get("youlinid")), w = userById(p.get("praise_uid"));
			if (post == null || w == null) return reply(200, 101);
			like(post, w.getString("phone"), "", "0");
			return reply(200, 100);
		}
		case "/like/": { // like_personal_id, community_name, m_post_id, name, like_state
			JSONObject post = post(p.get("m_post_id"));
			if (post == null || !users.containsKey(v(p, "like_personal_id"))) return reply(101, 500);
			like(post, v(p, "like_personal_id"), v(p, "name"), v(p, "like_state").isEmpty() ? "0" : v(p, "like_state"));
			return reply(100, 200);
		}
		case "/comment/": { // youlinid, comment_userid, comment_content
			JSONObject post = post(p.get("youlinid")), w = userById(p.get("comment_userid"));
			if (post == null || w == null || v(p, "comment_content").isEmpty()) return reply(200, 101);
			comment(post, w.getString("phone"), "", "", "0", v(p, "comment_content"));
			return reply(200, 100);
		}
		case "/put/comment/": { // m_post_id, d_post_id, comment_user_id, comment_user_name, d_comment_name, comment_content
			JSONObject post = post(p.get("m_post_id"));
			String who = v(p, "comment_user_id");
			if (post == null || !users.containsKey(who) || v(p, "comment_content").isEmpty()) return reply(101, 500);
			comment(post, who, v(p, "comment_user_name"), v(p, "d_comment_name"), v(p, "d_post_id"), v(p, "comment_content"));
			return reply(100, 200);
		}
		case "/youlin/del/": { // youlinid, userid
			JSONObject post = post(p.get("youlinid")), w = userById(p.get("userid"));
			if (post == null || w == null || !post.getString("phone").equals(w.getString("phone"))) return reply(200, 101);
			posts.remove(post);
			return reply(200, 100);
		}
		case "/put/repair/": // image1..3, phone, community_name, content
			if (u == null || community(v(p, "community_name")) == null || v(p, "content").isEmpty()) return reply(101, 500);
			repairs.add(new JSONObject().fluentPut("repair_id", String.valueOf(++nextId)).fluentPut("phone", phone)
					.fluentPut("community_name", v(p, "community_name")).fluentPut("content", v(p, "content"))
					.fluentPut("create_time", now()).fluentPut("state", "0").fluentPut("image1", image(p, "image1"))
					.fluentPut("image2", image(p, "image2")).fluentPut("image3", image(p, "image3")));
			return reply(100, 200);
		case "/get/repair/": {
			if (u == null) return reply(500, 102);
			JSONArray d = new JSONArray();
			for (int i = repairs.size() - 1; i >= 0; i--) {
				JSONObject r = repairs.get(i);
				if (!r.getString("phone").equals(phone) || !r.getString("community_name").equals(v(p, "community_name"))) continue;
				JSONObject row = new JSONObject();
				for (String k : new String[] {"repair_id", "content", "create_time", "state", "image1", "image2", "image3"}) row.put(k, r.get(k));
				d.add(row);
			}
			return reply(100, 200).fluentPut("data", d);
		}
		case "/delete/repair/":
			for (JSONObject r : repairs)
				if (r.getString("repair_id").equals(v(p, "repair_id"))) {
					repairs.remove(r);
					return reply(100, 200);
				}
			return reply(100, 101);
		}
		return null;
	}

	private void addPost(String phone, String community, String content, String images) {
		posts.add(new JSONObject().fluentPut("id", ++nextId).fluentPut("phone", phone).fluentPut("community", community)
				.fluentPut("content", content).fluentPut("images", images).fluentPut("time", now())
				.fluentPut("likes", new JSONArray()).fluentPut("comments", new JSONArray()));
	}

	private List<JSONObject> newest() {
		List<JSONObject> l = new ArrayList<>(posts);
		java.util.Collections.reverse(l);
		return l;
	}

	/** A post as the root generation's SmallData/SmallData1 read it. */
	private JSONObject oldItem(JSONObject post) {
		JSONArray praise = new JSONArray(), comment = new JSONArray();
		for (JSONObject l : post.getJSONArray("likes").toJavaList(JSONObject.class))
			praise.add(new JSONObject().fluentPut("puser_name", l.getString("name")));
		for (JSONObject c : post.getJSONArray("comments").toJavaList(JSONObject.class))
			comment.add(new JSONObject().fluentPut("cuser_name", c.getString("comment_name")).fluentPut("comment_content", c.getString("comment_content")));
		String phone = post.getString("phone");
		return new JSONObject().fluentPut("ylId", post.getIntValue("id")).fluentPut("time", post.getString("time"))
				.fluentPut("uicon", users.get(phone).getString("icon")).fluentPut("uname", nameOf(phone))
				.fluentPut("ylcontent", post.getString("content"))
				.fluentPut("ylimages", post.getString("images").isEmpty() ? "null" : post.getString("images"))
				.fluentPut("praise", praise).fluentPut("comment", comment);
	}

	private void like(JSONObject post, String phone, String name, String state) {
		JSONArray likes = post.getJSONArray("likes");
		for (JSONObject l : likes.toJavaList(JSONObject.class))
			if (l.getString("like_personal_id").equals(phone)) {
				l.put("state", state);
				return;
			}
		likes.add(new JSONObject().fluentPut("like_personal_id", phone).fluentPut("name", name.isEmpty() ? nameOf(phone) : name)
				.fluentPut("state", state));
	}

	private void comment(JSONObject post, String phone, String name, String toName, String toId, String text) {
		post.getJSONArray("comments").add(new JSONObject().fluentPut("comment_id", String.valueOf(++nextId))
				.fluentPut("m_post_id", post.getString("id")).fluentPut("m_comment_id", phone)
				.fluentPut("comment_name", name.isEmpty() ? nameOf(phone) : name).fluentPut("d_comment_id", toId.isEmpty() ? "0" : toId)
				.fluentPut("d_comment_name", toName).fluentPut("comment_content", text));
	}

	private JSONObject post(String id) {
		for (JSONObject post : posts) if (post.getIntValue("id") == num(id)) return post;
		return null;
	}

	private static String image(Map<String, String> p, String k) {
		return v(p, k).isEmpty() ? "null" : v(p, k);
	}

	/** An upload token the Qiniu SDK can parse (ak:sign:base64 policy with scope and deadline), remembered with its key. */
	private JSONObject token() {
		String key = "u" + hex(8) + ".jpg";
		String policy = new JSONObject().fluentPut("scope", "opendoor:" + key)
				.fluentPut("deadline", System.currentTimeMillis() / 1000 + 3600).toJSONString();
		Base64.Encoder b64 = Base64.getUrlEncoder();
		// The middle part is random hex, URL-safe Base64 encoded. It is not the HMAC-SHA1 of the
		// encoded policy under a secret key, which is how Qiniu signs upload tokens and which
		// Qiniu checks on upload. Here upload() accepts a token only by finding it, exactly as
		// issued, in the tokens map.
		String token = hex(10) + ":" + b64.encodeToString(hex(10).getBytes(UTF_8)) + ":" + b64.encodeToString(policy.getBytes(UTF_8));
		tokens.put(token, key);
		return reply(200, 100).fluentPut("token", token).fluentPut("key", key);
	}

	// ---------------------------------------------------------------- family, red packets, visitors

	private JSONObject family(String path, Map<String, String> p, String phone, JSONObject u) {
		switch (path) {
		case "/intimate/list/": // root generation
			return u == null ? reply(404, 103) : reply(200, 100).fluentPut("aff_list", affList(phone));
		case "/get/family/relation/list/":
			return u == null ? reply(101, 500) : reply(100, 200).fluentPut("aff_list", affList(phone));
		case "/intimate/": { // root generation: phone, relation, iphone
			String d = v(p, "iphone");
			if (u == null || !users.containsKey(d) || d.equals(phone)) return reply(404, 103);
			for (JSONObject r : relations)
				if (r.getString("owner").equals(phone) && r.getString("d_phone").equals(d)) return reply(404, 105);
			boolean owner = mayOpenAny(d, communitiesOf(u).get(0));
			for (JSONObject c : communities) owner |= propertyAllows(d, c.getString("name"));
			if (owner) return reply(404, 104);
			relations.add(relation(phone, d, v(p, "relation"), communitiesOf(u).get(0)));
			return reply(200, 100);
		}
		case "/family/relation/": { // s_phone, community_name, d_phone, relation
			String s = v(p, "s_phone"), d = v(p, "d_phone"), c = v(p, "community_name");
			if (!users.containsKey(s) || !propertyAllows(s, c)) return reply(101, 500);
			if (!users.containsKey(d)) return reply(104, 500);
			if (d.equals(s) || mayOpenAny(d, c)) return reply(102, 500);
			relations.add(relation(s, d, v(p, "relation"), c));
			return reply(200, 100);
		}
		case "/get/hongbao/ad/": { // phone, community_name
			String c = v(p, "community_name");
			JSONObject com = community(c), hb = com == null ? null : com.getJSONObject("hongbao");
			if (hb == null) return reply(101, 500);
			if (u == null || !mayOpenAny(phone, c)) return reply(106, 500);
			if (hb.getIntValue("count") <= 0 || grabbed.contains(phone + "/" + c)) return reply(107, 500);
			int opened = 0;
			for (JSONObject r : records) if (r.getString("phone").equals(phone) && r.getString("community_name").equals(c)) opened++;
			if (opened < hb.getIntValue("min_unlocks")) return reply(104, 500);
			offers.put(phone, c);
			JSONArray d = new JSONArray();
			d.add(new JSONObject().fluentPut("amount_of_money", hb.getString("amount_of_money"))
					.fluentPut("ad_image", hb.getString("ad_image")).fluentPut("curl", hb.getString("curl")));
			return reply(100, 200).fluentPut("data", d);
		}
		case "/hongbao/get/": { // phone, coins
			String c = offers.get(phone);
			JSONObject hb = c == null ? null : community(c).getJSONObject("hongbao");
			if (u == null || hb == null || hb.getIntValue("count") <= 0
					|| new BigDecimal(hb.getString("amount_of_money")).compareTo(money(v(p, "coins"))) != 0) return reply(200, 101);
			offers.remove(phone);
			grabbed.add(phone + "/" + c);
			hb.put("count", hb.getIntValue("count") - 1);
			u.put("balance", new BigDecimal(u.getString("balance")).add(money(v(p, "coins"))).setScale(2).toPlainString());
			return reply(200, 100);
		}
		}
		return null;
	}

	private JSONArray affList(String phone) {
		JSONArray a = new JSONArray();
		for (JSONObject r : relations)
			if (r.getString("owner").equals(phone))
				a.add(new JSONObject().fluentPut("d_user_id", r.getString("d_phone")).fluentPut("relation", r.getString("relation")));
		return a;
	}

	private static JSONObject relation(String owner, String d, String relation, String community) {
		return new JSONObject().fluentPut("owner", owner).fluentPut("d_phone", d).fluentPut("relation", relation)
				.fluentPut("community_name", community);
	}

	private JSONObject visitors(String path, Map<String, String> p, String phone, JSONObject u) {
		switch (path) {
		case "/put/visitor/": { // owner, visitor_id
			String owner = v(p, "owner");
			if (!users.containsKey(owner)) return reply(101, 500);
			boolean may = false;
			for (String c : communitiesOf(users.get(owner))) may |= mayOpenAny(owner, c);
			if (!may) return reply(102, 500);
			if (v(p, "visitor_id").isEmpty()) return reply(103, 500);
			visits.add(new JSONObject().fluentPut("vphone", v(p, "visitor_id")).fluentPut("owner", owner)
					.fluentPut("time", now()).fluentPut("decision", ""));
			return reply(100, 200);
		}
		case "/get/visitor/for/owner/": { // phone, community_name
			if (u == null) return reply(101, 500);
			JSONArray d = new JSONArray();
			for (JSONObject w : visits)
				if (w.getString("owner").equals(phone) && w.getString("decision").isEmpty())
					d.add(new JSONObject().fluentPut("visitor_time", w.getString("time")).fluentPut("visitor_phone", w.getString("vphone")));
			return reply(100, 200).fluentPut("data", d);
		}
		case "/whether/allow/": { // owner, visitor_id, whether_allow 1/0
			JSONObject w = visit(v(p, "visitor_id"), v(p, "owner"));
			if (w == null || !w.getString("decision").isEmpty()) return reply(101, 500);
			if (!v(p, "whether_allow").equals("1") && !v(p, "whether_allow").equals("0")) return reply(102, 500);
			w.put("decision", v(p, "whether_allow"));
			return reply(100, 200);
		}
		case "/get/visitor/state/": { // vphone, ownerphone
			JSONObject w = visit(v(p, "vphone"), v(p, "ownerphone"));
			if (w == null) return reply(103, 500);
			String d = w.getString("decision");
			return d.equals("1") ? reply(100, 200) : d.equals("0") ? reply(101, 500) : reply(102, 300);
		}
		case "/visit/unlock/": { // vphone, time
			JSONObject w = visit(v(p, "vphone"), null);
			if (w == null) return reply(404, 101);
			if (!w.getString("decision").equals("1")) return reply(200, 100).fluentPut("unlock_state", 102);
			JSONArray d = new JSONArray();
			String owner = w.getString("owner");
			for (String c : communitiesOf(users.get(owner)))
				for (Object a : auth(owner, c, true))
					d.add(new JSONObject().fluentPut("eq_state", 1).fluentPut("equipment", ((JSONObject) a).getString("device_num"))
							.fluentPut("main_equipments", new JSONArray()));
			return reply(200, 100).fluentPut("unlock_state", 101).fluentPut("datas", d);
		}
		}
		return null;
	}

	/** The newest request of that visitor (to that owner, or to anyone when owner is null). */
	private JSONObject visit(String vphone, String owner) {
		for (int i = visits.size() - 1; i >= 0; i--) {
			JSONObject w = visits.get(i);
			if (w.getString("vphone").equals(vphone) && (owner == null || w.getString("owner").equals(owner))) return w;
		}
		return null;
	}

	// ---------------------------------------------------------------- places and locks

	private JSONObject community(String name) {
		for (JSONObject c : communities) if (c.getString("name").equals(name)) return c;
		return null;
	}

	private JSONObject building(String community, String building) {
		JSONObject c = community(community);
		if (c != null)
			for (JSONObject b : c.getJSONArray("buildings").toJavaList(JSONObject.class))
				if (b.getString("floor").equals(building)) return b;
		return null;
	}

	/** 0 when the home's community, building and unit exist; else 1, 2 or 3 for the first that doesn't. */
	private int place(JSONObject home) {
		if (community(home.getString("community_name")) == null) return 1;
		JSONObject b = building(home.getString("community_name"), home.getString("floor_num"));
		return b == null ? 2 : b.getJSONArray("units").contains(home.getString("unit_num")) ? 0 : 3;
	}

	private static JSONObject home(Map<String, String> p) {
		JSONObject h = new JSONObject();
		for (String k : new String[] {"community_name", "floor_num", "unit_num", "storey_num", "room_num"}) h.put(k, v(p, k));
		return h;
	}

	private static List<String> communitiesOf(JSONObject u) {
		List<String> l = new ArrayList<>();
		for (JSONObject h : u.getJSONArray("homes").toJavaList(JSONObject.class))
			if (!l.contains(h.getString("community_name"))) l.add(h.getString("community_name"));
		return l;
	}

	/** Near first when a position is given; distance in metres, or "" without a position. */
	private JSONArray near(String lng, String lat) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : communities) {
			String dist = "";
			try {
				double dx = (c.getDoubleValue("longitude") - Double.parseDouble(lng)) * Math.cos(Math.toRadians(Double.parseDouble(lat)));
				double dy = c.getDoubleValue("latitude") - Double.parseDouble(lat);
				dist = String.valueOf(Math.round(Math.sqrt(dx * dx + dy * dy) * 111320));
			} catch (NumberFormatException e) {
				// no position
			}
			l.add(new JSONObject().fluentPut("name", c.getString("name")).fluentPut("distance", dist));
		}
		l.sort((a, b) -> a.getString("distance").isEmpty() ? 0 : Long.compare(a.getLongValue("distance"), b.getLongValue("distance")));
		return new JSONArray(new ArrayList<>(l));
	}

	private List<JSONObject> locks(String community) {
		JSONObject c = community(community);
		List<JSONObject> l = c == null ? new ArrayList<>() : c.getJSONArray("locks").toJavaList(JSONObject.class);
		for (JSONObject lock : l) lock.put("community", community);
		return l;
	}

	private JSONObject lockByHex(String hex) {
		for (JSONObject c : communities)
			for (JSONObject l : locks(c.getString("name")))
				if (Long.toHexString(Long.parseLong(l.getString("device_num"))).equalsIgnoreCase(hex)) return l;
		return null;
	}

	/** The property office's record, or a family relation granted by a phone that record names. */
	private boolean mayOpen(String phone, JSONObject lock) {
		JSONArray phones = lock.getJSONArray("phones");
		if (phones.contains(phone)) return true;
		for (JSONObject r : relations)
			if (r.getString("d_phone").equals(phone) && phones.contains(r.getString("owner"))) return true;
		return false;
	}

	private boolean mayOpenAny(String phone, String community) {
		for (JSONObject l : locks(community)) if (mayOpen(phone, l)) return true;
		return false;
	}

	private boolean propertyAllows(String phone, String community) {
		for (JSONObject l : locks(community)) if (l.getJSONArray("phones").contains(phone)) return true;
		return false;
	}

	/** The community's locks as {device_num (decimal), is_authorization} for phone, those it may open first. */
	private JSONArray auth(String phone, String community, boolean onlyOpen) {
		JSONArray yes = new JSONArray(), no = new JSONArray();
		for (JSONObject l : locks(community)) {
			boolean ok = mayOpen(phone, l);
			(ok ? yes : no).add(new JSONObject().fluentPut("device_num", l.getString("device_num")).fluentPut("is_authorization", ok ? "1" : "0"));
		}
		if (!onlyOpen) yes.addAll(no);
		return yes;
	}

	// ---------------------------------------------------------------- small helpers

	private JSONObject userById(String id) {
		for (JSONObject u : users.values()) if (u.getIntValue("userid") == num(id)) return u;
		return null;
	}

	private String nameOf(String phone) {
		JSONObject u = users.get(phone);
		if (u == null) return phone;
		return !u.getString("nick").isEmpty() ? u.getString("nick") : !u.getString("name").isEmpty() ? u.getString("name") : phone;
	}

	private String sms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[BackendStub] SMS code for " + phone + ": " + code);
		return code;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static JSONObject reply(int state, int code) {
		return new JSONObject().fluentPut("state", state).fluentPut("code", code);
	}

	private static String v(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null ? "" : s.trim();
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static BigDecimal money(String s) {
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return BigDecimal.valueOf(-1);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	// ---------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s), "BackendStub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			String line = readLine(in);
			if (line == null || line.isEmpty()) return;
			String[] req = line.split(" ");
			Map<String, String> head = new HashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int i = h.indexOf(':');
				if (i > 0) head.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(head.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
			byte[] body = readBody(in, head);
			int q = req[1].indexOf('?');
			String path = q < 0 ? req[1] : req[1].substring(0, q);
			String type = head.getOrDefault("content-type", "");
			if (path.startsWith("/api/")) {
				Map<String, String> p = form(q < 0 ? "" : req[1].substring(q + 1));
				if (!type.startsWith("multipart/")) p.putAll(form(new String(body, UTF_8)));
				JSONObject r = api(path.substring(4), p);
				if (r == null) send(out, 404, "application/json", reply(404, 404).toJSONString().getBytes(UTF_8), "");
				else send(out, 200, "application/json;charset=utf-8", r.toJSONString().getBytes(UTF_8), "");
			} else if (path.equals("/stub/stop")) {
				stop();
				send(out, 200, "text/plain", new byte[0], "");
			} else if (req[0].equals("POST")) {
				upload(type, body, out);
			} else {
				String key = URLDecoder.decode(path.substring(1), UTF_8);
				byte[] f = file(key);
				if (f != null) send(out, 200, "image/jpeg", f, "");
				else if (key.equals("ad.png")) send(out, 200, "image/png", AD_PNG, "");
				else if (key.equals("ad.html") || key.equals("shop.html"))
					send(out, 200, "text/html;charset=utf-8", ("<html><body><h1>" + (key.equals("ad.html") ? "社区红包广告" : "友邻商城")
							+ "</h1></body></html>").getBytes(UTF_8), "");
				else send(out, 404, "text/plain", "not found".getBytes(UTF_8), "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stop() throws IOException {
		socket.close();
		synchronized (BackendStub.class) {
			if (running == this) running = null;
		}
	}

	/** Qiniu form upload: checks the token and its key (and crc32 when sent), stores the file, answers as the SDK expects. */
	private synchronized void upload(String type, byte[] body, OutputStream out) throws IOException {
		Map<String, byte[]> parts = multipart(type, body);
		String token = text(parts.get("token")), key = parts.containsKey("key") ? text(parts.get("key")) : tokens.get(token);
		byte[] f = parts.get("file");
		JSONObject r = new JSONObject();
		int status = 200;
		// Only membership in the tokens map is checked. The deadline written into the policy is
		// never read, whereas Qiniu refuses a token whose deadline has passed.
		if (!tokens.containsKey(token)) {
			status = 401;
			r.put("error", "bad token");
		} else if (f == null || !tokens.get(token).equals(key)) {
			status = 400;
			r.put("error", "file or key missing");
		} else if (parts.containsKey("crc32") && !text(parts.get("crc32")).equals(String.valueOf(crc(f)))) {
			status = 406;
			r.put("error", "crc32 mismatch");
		} else {
			files.put(key, f);
			r.fluentPut("key", key).fluentPut("hash", sha1(f));
		}
		send(out, status, "application/json", r.toJSONString().getBytes(UTF_8), "X-Reqid: " + hex(8) + "\r\n");
	}

	private static Map<String, byte[]> multipart(String type, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		int b = type.indexOf("boundary=");
		if (b < 0) return parts;
		byte[] delim = ("\r\n--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim()).getBytes(ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (int at = indexOf(all, delim, 0); at >= 0; ) {
			int start = at + delim.length, next = indexOf(all, delim, start), split = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), start);
			if (next < 0 || split < 0 || split > next) break;
			Matcher m = name.matcher(new String(all, start, split - start, UTF_8));
			if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(all, split + 4, next));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer:
		for (int i = from; i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, UTF_8).trim();
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private static String sha1(byte[] b) {
		try {
			// The hash is the URL-safe Base64 of the bare SHA-1 digest. Qiniu's etag for a file
			// that fits in one 4 MB block puts a 0x16 byte before that digest, so this value never
			// equals the etag Qiniu would return for the same bytes.
			return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(b));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<>();
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return p;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(ISO_8859_1);
	}

	private static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
		if (!"chunked".equalsIgnoreCase(head.get("transfer-encoding")))
			return in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
		for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
			// trailers
		}
		return b.toByteArray();
	}

	private static void send(OutputStream out, int status, String type, byte[] data, String extra) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ data.length + "\r\nConnection: close\r\n" + extra + "\r\n").getBytes(ISO_8859_1));
		out.write(data);
		out.flush();
	}
}
