/*
 * STAND-IN for the app's server, which is not to be had (the 3lev8 web API that the code calls
 * under /_apis/_ingress/_api/_3lev8/ on its placeholder hosts), and for the dead web services the
 * code calls: the MapQuest Nominatim reverse geocoder (open.mapquestapi.com), the Google geocoder
 * (maps.google.com/maps/api/geocode/json), the Google Places suggestions
 * (maps.googleapis.com/maps/api/place/autocomplete/json) and the picture URLs (any path under /img/
 * answers a small generated PNG). It is not part of the app. JDK only.
 *
 * Start it on its own from the repo root:   java stubs/server/src/standin/StandInServer.java
 * Tests call standin.StandInServer.start() (idempotent) and reset() (reload the store); both use a
 * stand-in that already runs on the port (control paths /standin/ping and /standin/reset). fail(seg)
 * (/standin/fail?path=seg) makes the calls whose last path segment is seg answer 404 until the next reset.
 * It listens on 127.0.0.1 port 80 (http) and 443 (https), every host alike; a path is matched by its
 * last segment, for POST and GET; an unknown path answers 404. Replies are plain text in
 * ISO-8859-1 without a trailing newline; "none" or "false" is the code's failure reply of a call.
 * The store is held in memory, seeded from stubs/server/data.txt (format in its header). Read calls
 * change nothing (the app POSTs every read twice); dbkey must be the key the login answered, and
 * fit the player named by gid (or userid) where the call sends one.
 *
 * Files are found relative to the working directory, beside -Djavax.net.ssl.trustStore, or by
 * -Dstandin.data=<file> and -Dstandin.keystore=<file>; -Dstandin.http.port / -Dstandin.https.port
 * move the ports, -Dstandin.log=true prints every request. Clients use -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=stubs/server/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * The key store stubs/server/standin.p12 (password changeit) was made from the repo root with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12
 *     -keystore stubs/server/standin.p12 -storepass changeit -dname CN=standin
 *     -ext SAN=dns:api.backend.example,dns:api.example,dns:backend.example,dns:events-server.example,dns:farmapi.example,dns:farmdb.example,dns:ingress.com,dns:maps.google.com,dns:maps.googleapis.com,dns:open.mapquestapi.com,dns:plus.google.com,dns:portal-api.example,dns:portals.example,dns:server.example,dns:status.example,dns:turfkeys.example,dns:www.ingress.com
 */
package standin;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTP and HTTPS requests from an in-memory store of tables of string records. handle
 * merges the query and form parameters into one map, then, while holding LOCK, route picks a
 * method by the last path segment. Each method reads or changes the tables through t, find and add
 * and returns a text reply. The caller is identified by me (dbkey plus gid or userid) or by byGid,
 * and rights checks compare the numeric rechte field. List replies are built column by column by
 * cols, so each column is one ';' list and the columns are joined by '|'. start and reset fill db
 * from the data file through load.
 */
public final class StandInServer {

	static final Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
	static final String TEXT = "text/plain; charset=ISO-8859-1";
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** AddEvent's kind labels; the stored kind is the index + 1. */
	static final List<String> KINDS = List.of("Farm Event", "Walk Event", "Abriss Event", "Level Event",
			"X-Faction", "Niantic", "Sonstiges");
	/** Region of a player created by the login (see data.txt). */
	static final String NEW_REGION = "1";
	static final Object LOCK = new Object();
	static final Map<String, List<Rec>> db = new LinkedHashMap<>();
	static final SecureRandom RND = new SecureRandom();
	static final Set<String> failing = new LinkedHashSet<>();
	static HttpServer http, https;

	/** One record of a table: field name to text. */
	static final class Rec extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;

		String g(String k) {
			String v = get(k);
			return v == null ? "" : v;
		}

		int i(String k) {
			return num(g(k), 0);
		}

		Rec s(String... kv) {
			for (int j = 0; j + 1 < kv.length; j += 2)
				put(kv[j], kv[j + 1]);
			return this;
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("StandInServer: http://127.0.0.1:" + port("http", 80) + " https://127.0.0.1:"
				+ port("https", 443) + " data " + file("standin.data", "stubs/server/data.txt", "data.txt").toAbsolutePath());
	}

	/**
	 * Loads the store and starts both listeners, once. If a stand-in already serves the port (from
	 * another class loader, e.g. a second Robolectric sandbox, or a separate process), it is used.
	 */
	public static synchronized void start() {
		if (http != null || "standin".equals(control("ping")))
			return;
		load();
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		HttpServer h = null, s = null;
		try {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			h = HttpServer.create(new InetSocketAddress(lo, port("http", 80)), 50);
			HttpsServer hs = HttpsServer.create(new InetSocketAddress(lo, port("https", 443)), 50);
			s = hs;
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file("standin.keystore", "stubs/server/standin.p12", "standin.p12"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			hs.setHttpsConfigurator(new HttpsConfigurator(ctx));
			for (HttpServer x : List.of(h, s)) {
				x.createContext("/", StandInServer::handle);
				x.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				}));
				x.start();
			}
			http = h;
			https = s;
		} catch (Exception e) {
			if (h != null)
				h.stop(0);
			if (s != null)
				s.stop(0);
			throw new IllegalStateException("StandInServer did not start", e);
		}
	}

	/** Reloads the in-memory store from the data file (that of the running stand-in). */
	public static void reset() {
		if (http != null || control("reset") == null)
			load();
	}

	/** Makes the calls named by their last path segment fail (404) until the next reset. */
	public static void fail(String seg) {
		control("fail?path=" + seg);
	}

	/** GET /standin/ping or /standin/reset of a stand-in running on the http port; null if none. */
	static String control(String what) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port("http", 80) + "/standin/" + what).openConnection(Proxy.NO_PROXY);
			c.setConnectTimeout(1000);
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), L1);
			}
		} catch (IOException e) {
			return null;
		}
	}

	static void load() {
		synchronized (LOCK) {
			db.clear();
			failing.clear();
			String table = null;
			String[] cols = {};
			try {
				for (String line : Files.readAllLines(file("standin.data", "stubs/server/data.txt", "data.txt"), U8)) {
					String l = line.strip();
					if (l.startsWith("[") && l.endsWith("]")) {
						t(table = l.substring(1, l.length() - 1).trim());
					} else if (l.startsWith("#:")) {
						cols = l.substring(2).trim().split("\\s*\\|\\s*");
					} else if (!l.isEmpty() && !l.startsWith("#") && table != null) {
						String[] v = l.split("\\|", -1);
						Rec r = new Rec();
						for (int i = 0; i < cols.length; i++)
							r.put(cols[i], i < v.length ? v[i].trim() : "");
						t(table).add(r);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	static Path file(String prop, String rel, String name) {
		String p = System.getProperty(prop), ts = System.getProperty("javax.net.ssl.trustStore");
		if (p != null)
			return Paths.get(p);
		Path r = Paths.get(rel);
		if (!Files.exists(r) && ts != null && Files.exists(Paths.get(ts).resolveSibling(name)))
			return Paths.get(ts).resolveSibling(name);
		return r;
	}

	static int port(String k, int d) {
		return Integer.getInteger("standin." + k + ".port", d);
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), seg = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p, null);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
			if (!ct.contains("json") && !ct.contains("multipart"))
				form(new String(body, L1), p, ct.contains("charset=utf-8") ? U8 : L1);
			if (Boolean.getBoolean("standin.log"))
				System.err.println("standin " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + p);
			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path, num(p.getOrDefault("sz", "50"), 50)));
				return;
			}
			String r;
			synchronized (LOCK) {
				r = failing.contains(seg) ? null : route(path, seg, p);
			}
			if (r == null)
				send(ex, 404, TEXT, ("Nicht gefunden: " + path).getBytes(L1));
			else
				send(ex, 200, path.startsWith("/turf/") ? "text/html; charset=ISO-8859-1" : TEXT, r.getBytes(L1));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, TEXT, String.valueOf(e).getBytes(L1));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		ex.close();
	}

	/** Adds url-encoded pairs; cs null (query string) means UTF-8, else ISO-8859-1. */
	static void form(String s, Map<String, String> p, Charset cs) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(dec(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : dec(kv.substring(i + 1), cs));
		}
	}

	static String dec(String s, Charset cs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				b.write(' ');
			else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				b.write(c < 256 ? c : '?');
		}
		byte[] a = b.toByteArray();
		if (cs != null)
			return new String(a, cs);
		try {
			return U8.newDecoder().decode(ByteBuffer.wrap(a)).toString();
		} catch (CharacterCodingException e) {
			return new String(a, L1);
		}
	}

	static String route(String path, String seg, Map<String, String> p) {
		if (path.equals("/standin/ping"))
			return "standin";
		if (path.equals("/standin/fail")) {
			failing.add(p.get("path"));
			return "fail";
		}
		if (path.equals("/standin/reset")) {
			load();
			return "reset";
		}
		if (path.startsWith("/turf/"))
			return turfPage(path);
		if (seg.startsWith("3_getfarmen_") && !seg.equals("3_getfarmen_ref.php") && seg.endsWith(".php"))
			return farms(seg.substring(12, seg.length() - 4), p);
		Rec me;
		switch (seg) {
		case "3_login.php":
			return login(p);
		case "3_getfarmen_ref.php":
			return refPortal(p);
		case "3_update_favs.php":
			return updateFavs(p);
		case "3_update_farm.php":
			return updateFarm(p);
		case "3_addfarm.php":
		case "3_editfarm.php":
		case "3_delfarm.php":
			return farmWrite(seg, p);
		case "3_get_events.php":
			return events(p);
		case "3_addevent.php":
			return addEvent(p);
		case "3_editevent.php":
			return "false"; // no page opens the event editor with an event, so there is nothing to edit
		case "3_getwatch.php":
			return watch(p);
		case "3_addwatch.php":
			return addWatch(p);
		case "3_getalarm.php":
		case "3_getalarm_dis.php":
		case "3_getfarmenalarm.php":
			return alarms(seg, p);
		case "delalarm.php":
			return t("alarms").removeIf(a -> a.g("id").equals(p.getOrDefault("alarmid", "").trim())) ? "true" : "false";
		case "3_getmarker_json.php":
			return markers(false, p);
		case "3_getmarker8_json.php":
			return markers(true, p);
		case "3_search_portal.php":
			return searchPortal(p);
		case "3_search_player.php":
			return searchPlayer(p);
		case "3_search_getplayer.php":
			me = me(p);
			Rec pl = find("players", "ingame", p.get("suche"));
			return me == null || me.i("rechte") < 3 || pl == null ? "false" : clean(pl.g("ingame")) + ";" + pl.g("mail");
		case "3_getkey.php":
			me = me(p);
			return me == null || me.i("rechte") < 3 ? "false" : me.g("vkey");
		case "3_getturfurl.php":
			me = me(p);
			Rec reg = me == null ? null : region(me.g("hometown"));
			return reg == null ? "false" : reg.g("turfurl");
		case "3_widgetstatus.php":
			return widget(p);
		case "3_admintask.php":
			me = me(p);
			return mod(me) ? String.valueOf(newPlayers(me).size()) : "false";
		case "3_requesttask.php":
			me = me(p);
			return mod(me) ? String.valueOf(requests(me).size()) : "false";
		case "3_getnewplayer.php":
			return newPlayerList(p);
		case "3_getrequestplayer.php":
			return requestList(p);
		case "3_getturfplayer_mod.php":
			return turfPlayers(p);
		case "3_update_player.php":
			return updatePlayer(p);
		case "3_reactive_player.php":
			return reactive(p);
		case "3_updaterechte_player.php":
			return updateRights(p);
		case "3_request_verify_player.php":
			return verifyRequest(p, "1");
		case "3_request_verifyL8_player.php":
			return verifyRequest(p, "3");
		case "3_upload.php":
			return upload(p);
		case "reverse.php":
			return reverse(p);
		case "json":
			return path.contains("/geocode/") ? geocode(p) : path.contains("/autocomplete/") ? places(p) : null;
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- store helpers

	static List<Rec> t(String name) {
		return db.computeIfAbsent(name, k -> new ArrayList<>());
	}

	static Rec find(String table, String field, String v) {
		return v == null ? null : t(table).stream().filter(r -> r.g(field).equalsIgnoreCase(v.trim())).findFirst().orElse(null);
	}

	static Rec add(String table, String... kv) {
		Rec r = new Rec().s("id", String.valueOf(t(table).stream().mapToInt(x -> x.i("id")).max().orElse(0) + 1)).s(kv);
		t(table).add(r);
		return r;
	}

	static int num(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return d;
		}
	}

	static String now() {
		return LocalDateTime.now().format(MINUTE);
	}

	static String bit(String s) {
		return "1".equals(s == null ? null : s.trim()) ? "1" : "0";
	}

	/** A text fit for a reply column: no separators, no line breaks. */
	static String clean(String s) {
		return s == null ? "" : s.replace('|', '/').replace(';', ',').replace('\r', ' ').replace('\n', ' ').trim();
	}

	/** A list entry: never empty, since the code's split drops trailing empty entries. */
	static String cell(String s) {
		s = clean(s);
		return s.isEmpty() ? "-" : s;
	}

	/** The columns of a list reply: each column a ";" list with one entry per row, joined by "|". */
	@SafeVarargs
	static String cols(List<Rec> rows, Function<Rec, String>... fs) {
		return Arrays.stream(fs).map(f -> rows.stream().map(f).map(StandInServer::cell).collect(joining(";"))).collect(joining("|"));
	}

	static Function<Rec, String> f(String k) {
		return r -> r.g(k);
	}

	/** The calling player: dbkey must be a player's key and fit the gid (or userid) if sent. */
	static Rec me(Map<String, String> p) {
		String key = p.get("dbkey"), gid = p.containsKey("gid") ? p.get("gid") : p.get("userid");
		if (key == null || key.isEmpty())
			return null;
		return t("players").stream().filter(r -> r.g("key").equals(key) && (gid == null || r.g("gid").equals(gid))).findFirst().orElse(null);
	}

	/** The player named by gid, for the calls that send no dbkey. */
	static Rec byGid(Map<String, String> p) {
		String g = p.get("gid");
		return g == null || g.isEmpty() ? null : find("players", "gid", g);
	}

	static Rec region(String x) {
		return x == null ? null : t("regions").stream().filter(r -> r.g("id").equals(x.trim()) || r.g("name").equalsIgnoreCase(x.trim())).findFirst().orElse(null);
	}

	static boolean mod(Rec me) {
		return me != null && me.i("rechte") >= 4;
	}

	/** Moderators act on players of their hometown; SMOD and ADMIN on all. */
	static boolean reaches(Rec me, Rec pl) {
		return mod(me) && pl != null && pl.i("rechte") <= me.i("rechte") && (me.i("rechte") >= 5 || pl.g("hometown").equals(me.g("hometown")));
	}

	// ---------------------------------------------------------------- geometry

	static double[] at(String lat, String lng) {
		try {
			return new double[] { Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Position of a record: its lat/lng fields, or the ll= of its intel link. */
	static double[] pos(Rec r) {
		String s = r.g("intel");
		if (s.isEmpty())
			return at(r.g("lat"), r.g("lng"));
		String[] x = s.replaceAll(".*ll=", "").split("[,&]");
		return x.length < 2 ? null : at(x[0], x[1]);
	}

	static double dist(double[] a, double[] b) {
		if (a == null || b == null)
			return Double.MAX_VALUE;
		double r = Math.PI / 180, h = Math.pow(Math.sin((b[0] - a[0]) * r / 2), 2)
				+ Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.pow(Math.sin((b[1] - a[1]) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	static Comparator<Rec> near(double[] from) {
		return Comparator.comparingDouble(r -> dist(from, pos(r)));
	}

	static Comparator<Rec> by(String k) {
		return Comparator.comparing(r -> r.g(k).toLowerCase(Locale.ROOT));
	}

	static String ll(Rec r) {
		return r.g("lat") + "," + r.g("lng");
	}

	static double[] from(Map<String, String> p) {
		return at(p.getOrDefault("lat1", ""), p.getOrDefault("lng1", ""));
	}

	// ---------------------------------------------------------------- players

	/** 3_login.php: the 15-field profile; an unknown mail becomes a new player (see data.txt). */
	static String login(Map<String, String> p) {
		String mail = p.getOrDefault("mail", "").trim();
		if (mail.isEmpty())
			return "false";
		Rec me = find("players", "mail", mail);
		if (me == null) {
			String nick = mail.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "");
			nick = nick.isEmpty() ? "Agent" : nick;
			int gid = 100001;
			while (find("players", "gid", String.valueOf(gid)) != null)
				gid++;
			me = add("players", "gid", String.valueOf(gid), "mail", mail, "key", token(10, "abcdefghijkmnpqrstuvwxyz23456789"),
					"vkey", token(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"), "ingame", nick, "rechte", "0", "status", "-1",
					"hometown", NEW_REGION, "gastturf", NEW_REGION, "farmer", "0", "planer", "0", "tos", "0", "canscreen", "0",
					"level", "1", "imgurl", "http://api.example/img/" + nick.toLowerCase(Locale.ROOT) + ".png?sz=50",
					"register", now(), "favs", "");
		}
		me.put("lastlogin", now());
		String keycode = p.getOrDefault("keycode", "");
		return String.join("|", me.g("gid"), clean(me.g("ingame")), me.g("mail"), me.g("imgurl"), me.g("rechte"), me.g("hometown"),
				me.g("gastturf"), me.g("key"), keycode.isEmpty() ? "YOUR_KEYCODE" : keycode, me.g("tos"), me.g("farmer"),
				me.g("planer"), me.g("canscreen"), t("regions").stream().map(r -> cell(r.g("name"))).collect(joining(";")),
				t("regions").stream().map(r -> r.g("id")).collect(joining(";")));
	}

	static String token(int n, String abc) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n)
			b.append(abc.charAt(RND.nextInt(abc.length())));
		return b.toString();
	}

	static String searchPlayer(Map<String, String> p) {
		Rec me = me(p);
		String q = p.getOrDefault("suche", "").trim().toLowerCase(Locale.ROOT), turf = p.get("turf");
		if (me == null || q.isEmpty())
			return "false";
		String r = t("players").stream().filter(x -> x.g("status").equals("1") && x.i("rechte") >= 1
				&& x.g("ingame").toLowerCase(Locale.ROOT).contains(q) && (turf == null || x.g("hometown").equals(turf.trim())))
				.sorted(by("ingame")).limit(20).map(x -> clean(x.g("ingame"))).collect(joining(";"));
		return r.isEmpty() ? "false" : r;
	}

	static boolean waiting(Rec r) {
		return r.g("rechte").equals("0") && r.g("status").equals("-1");
	}

	static List<Rec> newPlayers(Rec me) {
		return t("players").stream().filter(r -> waiting(r) && r.g("hometown").equals(me.g("hometown"))).sorted(by("register")).collect(toList());
	}

	static List<Rec> requests(Rec me) {
		return t("requests").stream().filter(q -> {
			Rec pl = find("players", "id", q.g("playerid"));
			return pl != null && pl.g("hometown").equals(me.g("hometown"));
		}).sorted(by("date")).collect(toList());
	}

	static String newPlayerList(Map<String, String> p) {
		Rec me = me(p);
		if (!mod(me))
			return "none";
		List<Rec> l = newPlayers(me);
		return l.isEmpty() ? "" : cols(l, f("id"), f("ingame"), f("hometown"), f("mail"), f("level"), r -> "0", f("register"), f("imgurl"), f("gid"));
	}

	static String requestList(Map<String, String> p) {
		Rec me = me(p);
		if (!mod(me))
			return "none";
		List<Rec> l = requests(me);
		Function<Rec, Rec> pl = q -> find("players", "id", q.g("playerid"));
		return l.isEmpty() ? "" : cols(l, f("playerid"), q -> pl.apply(q).g("ingame"), q -> pl.apply(q).g("hometown"),
				q -> pl.apply(q).g("mail"), q -> pl.apply(q).g("level"), f("code"), f("date"), q -> pl.apply(q).g("imgurl"),
				q -> pl.apply(q).g("gid"), f("verify"), f("by"));
	}

	/** 3_getturfplayer_mod.php: filter 0 ABC, 1 ZXY, 2 last login, 3 LowLevel, 4 locked. */
	static String turfPlayers(Map<String, String> p) {
		Rec me = me(p);
		if (!mod(me))
			return "none";
		int flt = num(p.getOrDefault("filter", "0"), 0);
		Comparator<Rec> c = flt == 1 ? by("ingame").reversed() : flt == 2 ? by("lastlogin").reversed() : by("ingame");
		List<Rec> l = t("players").stream().filter(r -> r.g("hometown").equals(me.g("hometown")) && (flt == 4 ? r.g("status").equals("0")
				: r.g("status").equals("1") && r.i("rechte") >= 1 && (flt != 3 || r.i("rechte") <= 2))).sorted(c).collect(toList());
		return l.isEmpty() ? "" : cols(l, f("id"), f("ingame"), f("hometown"), f("mail"), f("level"), r -> "0", f("register"), f("imgurl"),
				f("gid"), f("lastlogin"), f("rechte"), f("farmer"), f("planer"), f("tos"), f("canscreen"));
	}

	static String updatePlayer(Map<String, String> p) {
		Rec me = me(p), pl = find("players", "id", p.get("playerid"));
		int r = num(p.getOrDefault("rechte", ""), -1);
		if (!reaches(me, pl) || r < 0 || r > me.i("rechte"))
			return "false";
		String st = p.getOrDefault("status", "").trim();
		pl.s("rechte", String.valueOf(r), "status", st.isEmpty() ? pl.g("status") : st);
		return "true";
	}

	/** 3_reactive_player.php: rechte "active", "verify", "level8" or a number; result "true" grants. */
	static String reactive(Map<String, String> p) {
		Rec me = me(p), pl = find("players", "id", p.get("playerid"));
		if (!reaches(me, pl))
			return "false";
		if ("true".equalsIgnoreCase(p.get("result"))) {
			String r = p.getOrDefault("rechte", "");
			int cur = pl.i("rechte"), nr = r.equals("active") ? Math.max(1, cur) : r.equals("verify") ? Math.max(2, cur)
					: r.equals("level8") ? Math.max(3, cur) : num(r, cur);
			if (nr > me.i("rechte"))
				return "false";
			pl.s("rechte", String.valueOf(nr), "status", "1");
			if (r.equals("level8"))
				pl.put("level", "8");
		}
		t("requests").removeIf(q -> q.g("playerid").equals(pl.g("id")));
		return "true";
	}

	static String updateRights(Map<String, String> p) {
		Rec me = me(p), pl = find("players", "id", p.get("playerid"));
		if (!reaches(me, pl))
			return "false";
		pl.s("canscreen", bit(p.get("screener")), "farmer", bit(p.get("farmer")), "planer", bit(p.get("planer")), "tos", bit(p.get("toser")));
		return "true";
	}

	/** A LL (verify 1) or MHL (verify 3) player names a guarantor of rechte >= 3 and that one's key. */
	static String verifyRequest(Map<String, String> p, String verify) {
		Rec me = byGid(p), by = find("players", "ingame", p.get("buergen"));
		if (me == null || by == null || by == me || by.i("rechte") < 3 || me.i("rechte") != (verify.equals("1") ? 1 : 2)
				|| !by.g("vkey").equalsIgnoreCase(p.getOrDefault("verifykey", "").trim()))
			return "false";
		t("requests").removeIf(q -> q.g("playerid").equals(me.g("id")));
		add("requests", "playerid", me.g("id"), "code", "0", "verify", verify, "by", by.g("ingame"), "date", now());
		return "true";
	}

	static String upload(Map<String, String> p) {
		Rec me = byGid(p);
		if (me == null)
			return "false";
		Rec u = add("uploads", "gid", me.g("gid"), "nick", clean(p.getOrDefault("nick", me.g("ingame"))), "mail", clean(p.get("mail")),
				"code", clean(p.get("code")), "imgpath", clean(p.get("imgpath")), "date", now());
		return "Upload " + u.g("id") + " gespeichert: Bild " + u.g("imgpath") + " von " + u.g("nick") + " (" + u.g("mail") + "), Code " + u.g("code");
	}

	// ---------------------------------------------------------------- farms

	/** 3_getfarmen_{n,favs,enl,res,dis,auto}.php: the farms of the caller's gastturf. */
	static String farms(String filter, Map<String, String> p) {
		if (!List.of("n", "favs", "enl", "res", "dis", "auto").contains(filter))
			return null;
		Rec me = me(p);
		if (me == null)
			return "none";
		Set<String> favs = favs(me.g("favs"));
		double[] from = from(p);
		Stream<Rec> s = t("farms").stream().filter(r -> r.g("region").equals(me.g("gastturf")));
		if (filter.equals("favs"))
			s = s.filter(r -> favs.contains(r.g("id")));
		else if (filter.equals("enl") || filter.equals("res"))
			s = s.filter(r -> r.g("faction").equals(filter.equals("enl") ? "1" : "2"));
		else if (filter.equals("auto"))
			s = s.filter(r -> r.g("auto").equals("1"));
		List<Rec> l = s.sorted(filter.equals("dis") && from != null ? near(from) : by("name")).collect(toList());
		if (l.isEmpty()) // an empty first field makes the app load _n instead; an empty _n is "none"
			return filter.equals("n") ? "none" : "";
		return cols(l, f("name"), f("level"), f("updatedby"), f("portals"), f("intel"), f("updated"), f("faction")) + "|"
				+ String.join(",", favs) + "|" + cols(l, f("id"), f("art"), f("walk"), f("auto"));
	}

	static Set<String> favs(String s) {
		Set<String> r = new LinkedHashSet<>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				r.add(x.trim());
		return r;
	}

	/** The new favourites are cufavs with farmid toggled; stored as they are, so a repeat gives the same. */
	static String updateFavs(Map<String, String> p) {
		Rec me = me(p), farm = find("farms", "id", p.get("farmid"));
		if (me == null || farm == null)
			return "none";
		Set<String> s = favs(p.containsKey("cufavs") ? p.get("cufavs") : me.g("favs"));
		if (!s.remove(farm.g("id"))) {
			if (farm.g("art").equals("2"))
				return "none";
			s.add(farm.g("id"));
		}
		me.put("favs", String.join(",", s));
		return me.g("favs");
	}

	static String updateFarm(Map<String, String> p) {
		Rec me = me(p), farm = find("farms", "id", p.get("farmid"));
		if (me == null || farm == null || me.i("rechte") < 3)
			return "false";
		farm.s("level", String.valueOf(num(p.getOrDefault("level", ""), farm.i("level"))), "resos",
				String.valueOf(num(p.getOrDefault("anzahlachter", ""), farm.i("resos"))), "faction",
				String.valueOf(num(p.getOrDefault("faction", ""), farm.i("faction"))), "updated", now(), "updatedby", me.g("ingame"));
		return "true";
	}

	/** 3_addfarm/3_editfarm/3_delfarm.php (AddFarm). A rechte-3 player without farmer right adds temporary farms. */
	static String farmWrite(String seg, Map<String, String> p) {
		Rec me = me(p);
		if (me == null || me.i("rechte") < 3)
			return "false";
		String[] g = p.getOrDefault("latlon", "").split(",");
		double[] at = g.length == 2 ? at(g[0], g[1]) : null;
		String intel = "https://www.ingress.com/intel?ll=" + (at == null || at[0] == 0 && at[1] == 0 ? "" : g[0].trim() + "," + g[1].trim() + "&z=17");
		String name = clean(p.get("farmname")), portals = clean(p.get("portale")), now = now();
		if (seg.equals("3_addfarm.php")) {
			if (name.isEmpty())
				return "false";
			Rec reg = region(p.get("turf"));
			String art = me.i("rechte") == 3 && me.i("farmer") < 1 || !"1".equals(p.get("art")) ? "2" : "1";
			add("farms", "region", reg != null ? reg.g("id") : me.g("gastturf"), "name", name, "level", "0", "resos", "0", "portals",
					portals, "intel", intel, "faction", "0", "art", art, "walk", bit(p.get("fuss")), "auto", bit(p.get("auto")),
					"updated", now, "updatedby", me.g("ingame"));
			return "true";
		}
		Rec farm = find("farms", "id", p.get("farmid"));
		if (farm == null || me.i("rechte") < 4 && me.i("farmer") < 1)
			return "false";
		if (seg.equals("3_delfarm.php")) {
			t("farms").remove(farm);
			for (Rec pl : t("players")) {
				Set<String> s = favs(pl.g("favs"));
				if (s.remove(farm.g("id")))
					pl.put("favs", String.join(",", s));
			}
			return "true";
		}
		farm.s("name", name.isEmpty() ? farm.g("name") : name, "portals", portals.isEmpty() ? farm.g("portals") : portals,
				"intel", at == null ? farm.g("intel") : intel, "walk", bit(p.get("fuss")), "auto", bit(p.get("auto")),
				"art", "1".equals(p.get("art")) ? "1" : "2", "updated", now, "updatedby", me.g("ingame"));
		return "true";
	}

	/** 3_getfarmen_ref.php: "id;name" of the nearest portal within 500 m, else "none". */
	static String refPortal(Map<String, String> p) {
		double[] at = from(p);
		if (me(p) == null || at == null)
			return "none";
		Rec r = t("portals").stream().min(near(at)).orElse(null);
		return r == null || dist(at, pos(r)) > 500 ? "none" : r.g("id") + ";" + cell(r.g("name"));
	}

	// ---------------------------------------------------------------- watch, alarms, portals

	static String watch(Map<String, String> p) {
		Rec me = me(p);
		if (me == null)
			return "none";
		double[] from = from(p);
		Comparator<Rec> c = from != null ? near(from) : Comparator.comparingInt((Rec w) -> w.i("id"));
		List<Rec> l = t("watch").stream().filter(w -> w.g("gid").equals(me.g("gid"))).sorted(c).collect(toList());
		return l.isEmpty() ? "" : cols(l, f("name"), f("level"), f("id"));
	}

	static String addWatch(Map<String, String> p) {
		Rec me = byGid(p);
		String name = clean(p.get("portalname"));
		String[] g = p.getOrDefault("portalgps", "").split(",");
		double[] at = g.length == 2 ? at(g[0], g[1]) : null;
		if (me == null || name.isEmpty() || at == null)
			return "false";
		if (t("watch").stream().noneMatch(w -> w.g("gid").equals(me.g("gid")) && w.g("name").equalsIgnoreCase(name) && dist(pos(w), at) < 50)) {
			Rec portal = t("portals").stream().filter(x -> dist(pos(x), at) < 100).min(near(at)).orElse(null);
			add("watch", "gid", me.g("gid"), "name", name, "lat", g[0].trim(), "lng", g[1].trim(), "level", portal == null ? "0" : portal.g("level"));
		}
		return "true";
	}

	/** Alarms of the region named by turf (id or name, e.g. "HH"): l8 ones, or farm ones for 3_getfarmenalarm. */
	static String alarms(String seg, Map<String, String> p) {
		Rec me = me(p);
		if (me == null)
			return "none";
		Rec reg = region(p.get("turf"));
		String rid = reg != null ? reg.g("id") : me.g("gastturf");
		boolean farm = seg.equals("3_getfarmenalarm.php"), dis = seg.equals("3_getalarm_dis.php");
		double[] from = from(p) != null ? from(p) : new double[] { 0, 0 };
		List<Rec> l = t("alarms").stream().filter(a -> a.g("region").equals(rid) && a.g("kind").equals(farm ? "farm" : "l8"))
				.sorted(dis ? near(from) : by("stamp").reversed()).collect(toList());
		if (l.isEmpty())
			return "";
		String r = cols(l, f("id"), f("title"), StandInServer::ll, f("stamp"));
		if (dis)
			r += "|" + cols(l, a -> String.valueOf(Math.round(dist(from, pos(a)))));
		return farm ? r + "|" + cols(l, f("info")) : r;
	}

	/** Marker JSON of Map ("lat"/"lon") or Map_8 (level-8 portals, "latlon"), nearest first, within 25 km of lat1/lng1. */
	static String markers(boolean l8, Map<String, String> p) {
		double[] from = from(p);
		Stream<Rec> s = t("portals").stream().filter(x -> !l8 || x.g("level").equals("8"));
		if (from != null)
			s = s.filter(x -> dist(from, pos(x)) <= 25000).sorted(near(from));
		return "{\"mng\":[" + s.map(x -> "{\"title\":" + js(x.g("name")) + (l8 ? ",\"latlon\":" + js(ll(x))
				: ",\"lat\":" + js(x.g("lat")) + ",\"lon\":" + js(x.g("lng"))) + "}").collect(joining(",")) + "]}";
	}

	static String searchPortal(Map<String, String> p) {
		String q = p.getOrDefault("suche", "").trim().toLowerCase(Locale.ROOT);
		if (me(p) == null || q.isEmpty())
			return "false";
		List<Rec> l = t("portals").stream().filter(x -> x.g("name").toLowerCase(Locale.ROOT).contains(q)).sorted(by("name")).limit(20).collect(toList());
		return l.isEmpty() ? "false" : l.stream().map(x -> cell(x.g("name"))).collect(joining(";")) + "|" + l.stream().map(StandInServer::ll).collect(joining(";"));
	}

	/** 3_widgetstatus.php: "RES;ENL;HH:mm", the level-8 portals per faction (of region `string` if it is one). */
	static String widget(Map<String, String> p) {
		Rec reg = region(p.get("string"));
		Function<String, Long> n = fac -> t("portals").stream().filter(x -> x.g("level").equals("8") && x.g("faction").equals(fac)
				&& (reg == null || x.g("region").equals(reg.g("id")))).count();
		return n.apply("2") + ";" + n.apply("1") + ";" + now().substring(11);
	}

	// ---------------------------------------------------------------- events

	/** 3_get_events.php: art is the filter position (0 all, 1 Farm, 2 Walk, 3 Level, 4 X-Faction, 5 Niantic, 6 Sonstiges). */
	static String events(Map<String, String> p) {
		Rec me = me(p);
		if (me == null)
			return "none";
		int art = num(p.getOrDefault("art", "0"), 0);
		String kind = art < 1 || art > 6 ? null : String.valueOf(new int[] { 0, 1, 2, 4, 5, 6, 7 }[art]);
		List<Rec> l = t("events").stream().filter(r -> r.g("region").equals(me.g("gastturf")) && (kind == null || r.g("kind").equals(kind))
				&& (me.i("rechte") >= 3 || r.g("canll").equals("1"))).sorted(by("date")).collect(toList());
		if (l.isEmpty())
			return "0|0|-|-|-|-|-|-|-|-|0|-";
		Function<Rec, Rec> who = r -> {
			Rec c = find("players", "gid", r.g("creator"));
			return c != null ? c : new Rec();
		};
		return cols(l, f("id"), f("kind"), f("title"), f("date"), f("ort"), f("refportal"), r -> who.apply(r).g("ingame"),
				r -> "https://plus.google.com/" + r.g("creator") + "/posts",
				r -> r.g("img").isEmpty() ? "http://api.example/img/event" + r.g("kind") + ".png?sz=50" : r.g("img"),
				r -> who.apply(r).g("imgurl")) + "|1|" + cols(l, f("desc"));
	}

	static String addEvent(Map<String, String> p) {
		Rec me = me(p);
		String title = clean(p.get("eventname")), date = null, label = p.getOrDefault("eventart", "").trim();
		for (String fmt : new String[] { "yyyy/M/d H:m", "yyyy-MM-dd HH:mm" })
			try {
				date = date != null ? date : LocalDateTime.parse(p.getOrDefault("eventdatum", "").trim(), DateTimeFormatter.ofPattern(fmt)).format(MINUTE);
			} catch (DateTimeParseException e) {
				// try the next form
			}
		if (me == null || me.i("rechte") < 3 || title.isEmpty() || date == null)
			return "false";
		int k = KINDS.indexOf(label) + 1;
		k = k > 0 ? k : num(label, 7) >= 1 && num(label, 7) <= 7 ? num(label, 7) : 7;
		Rec reg = region(p.get("turf"));
		add("events", "region", reg != null ? reg.g("id") : me.g("gastturf"), "kind", String.valueOf(k), "title", title, "date", date,
				"ort", clean(p.get("ort")), "refportal", clean(p.get("refportal")), "creator", me.g("gid"), "canll", bit(p.get("canll")),
				"desc", clean(p.get("desc")), "img", "");
		return "true";
	}

	// ---------------------------------------------------------------- web services

	static String desc(Rec r) {
		return r.g("name") + ", " + r.g("road") + " " + r.g("house") + ", " + r.g("postcode") + " " + r.g("city");
	}

	/** Nominatim reverse.php: the nearest place as XML with <addressparts>. */
	static String reverse(Map<String, String> p) {
		double[] at = at(p.getOrDefault("lat", ""), p.getOrDefault("lon", ""));
		// The nearest place is taken however far away it lies, and a missing or unparsable lat or
		// lon gives the error reply, since at returns null.
		Rec r = at == null ? null : t("places").stream().min(near(at)).orElse(null);
		String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reversegeocode>";
		if (r == null)
			return x + "<error>Unable to geocode</error></reversegeocode>";
		// The country is always Deutschland with code de, whatever the coordinates, unlike
		// Nominatim, which reports the country of the place it finds.
		return x + "<result lat=\"" + r.g("lat") + "\" lon=\"" + r.g("lng") + "\">" + xs(desc(r)) + "</result><addressparts><house_number>"
				+ xs(r.g("house")) + "</house_number><road>" + xs(r.g("road")) + "</road><city_district>" + xs(r.g("district"))
				+ "</city_district><city>" + xs(r.g("city")) + "</city><postcode>" + xs(r.g("postcode"))
				+ "</postcode><country>Deutschland</country><country_code>de</country_code></addressparts></reversegeocode>";
	}

	/** Google geocode json: "lat,lng" as given, else the place sharing most words with the address. */
	static String geocode(Map<String, String> p) {
		String a = p.getOrDefault("address", "").trim(), addr = a;
		Matcher m = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*[,;]\\s*(-?\\d+(?:\\.\\d+)?)").matcher(a);
		double[] at = m.matches() ? at(m.group(1), m.group(2)) : null;
		if (at == null) {
			Set<String> q = words(a);
			Rec best = null;
			long top = 0;
			for (Rec r : t("places")) {
				Set<String> w = words(desc(r) + " " + r.g("district"));
				long n = q.stream().filter(w::contains).count();
				if (n > top) {
					top = n;
					best = r;
				}
			}
			if (best != null) {
				at = pos(best);
				addr = desc(best);
			}
		}
		if (at == null)
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		// Each result is given location_type ROOFTOP and types street_address, with no
		// address_components or place_id, unlike the Google geocoder, which sets these for each
		// result.
		return "{\"results\":[{\"formatted_address\":" + js(addr) + ",\"geometry\":{\"location\":{\"lat\":" + at[0] + ",\"lng\":" + at[1]
				+ "},\"location_type\":\"ROOFTOP\"},\"types\":[\"street_address\"]}],\"status\":\"OK\"}";
	}

	/** Places autocomplete json: the places whose description holds the input (or all its word starts). */
	static String places(Map<String, String> p) {
		String q = p.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
		// At most five matches are returned, in table order. An empty input gives ZERO_RESULTS.
		List<String> l = q.isEmpty() ? List.of() : t("places").stream().map(StandInServer::desc).filter(d -> {
			String x = d.toLowerCase(Locale.ROOT);
			return x.contains(q) || words(q).stream().allMatch(w -> words(x).stream().anyMatch(y -> y.startsWith(w)));
		}).limit(5).collect(toList());
		// Each prediction carries only a description, with no place_id or other fields, unlike
		// Google Places autocomplete.
		return "{\"predictions\":[" + l.stream().map(d -> "{\"description\":" + js(d) + "}").collect(joining(",")) + "],\"status\":\""
				+ (l.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
	}

	static Set<String> words(String s) {
		return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(x -> !x.isEmpty()).collect(toSet());
	}

	/** The turf-map URL of a region: a small page listing its farms. */
	static String turfPage(String path) {
		Rec reg = t("regions").stream().filter(r -> r.g("turfurl").endsWith(path)).findFirst().orElse(null);
		if (reg == null)
			return null;
		return "<html><head><title>Turf " + xs(reg.g("name")) + "</title></head><body><h1>Turf " + xs(reg.g("name")) + "</h1><ul>"
				+ t("farms").stream().filter(r -> r.g("region").equals(reg.g("id"))).map(r -> "<li>" + xs(r.g("name")) + " (L" + r.g("level") + ")</li>")
						.collect(joining()) + "</ul></body></html>";
	}

	/** A placeholder picture: a square whose colour follows the path. */
	static byte[] png(String path, int size) throws IOException {
		int n = Math.max(16, Math.min(300, size)), c = 0x404040 | (path.hashCode() & 0xbfbfbf);
		BufferedImage im = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < n; x++)
			for (int y = 0; y < n; y++)
				im.setRGB(x, y, x < n / 10 || y < n / 10 || x >= n - n / 10 || y >= n - n / 10 ? 0xffffff : c);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	static String js(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static String xs(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c > 126 ? "&#" + (int) c + ";" : String.valueOf(c));
		return b.toString();
	}
}
