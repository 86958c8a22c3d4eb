/*
 * Stand-in for the portal server, which cannot be had. A JDK-only program that speaks the app's
 * framed binary protocol over HTTP POST and serves the small site kept as plain files in
 * stubs/server/site: grid and article pages (*.page), the skin, apps and promotion pages, the
 * server menu (mainmenu.txt) and PNG images drawn in code from images.txt. It also answers
 * square actions, form submits and shares with pages built from what they send, gives user ids
 * and session addresses, and logs every request and reply frame to stdout.
 *
 *   java -cp <classes> portal.PortalServer <port> <siteDir>
 *
 * listens on 127.0.0.1:<port>; any path is the service address, except /session/<n>, the
 * session addresses it hands out (an unknown one is answered with LOGINFAULT).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public final class PortalServer {
	/** CONTENT-TYPE of markup parts, holding the markup type that ContentFetcher.processPart tests for. */
	static final String MARKUP_TYPE = "application/bin/squaceml";
	/** GETURL parameter keys of a share request, as the client writes them. */
	public static final String SHARE_URL = "squaceshareurl";
	public static final String SHARE_TITLE = "squacesharedescription";
	/** Value of the SET_CONTACT_LIST input ($CONTACTS$ in pages): "name,number" entries split by ';'. */
	static final String CONTACTS = "Ada Example,+15550100;Ben Example,+15550101";
	static final String NO_USER = "--NO-USER--";
	static final String FORM = "x_vallalia_form_";

	private final HttpServer http;
	private final File site;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int counter;
	/** One line a request, for tests: "PATH uid=UID URL {params}" (URL and params of its first GETURL). */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	private PortalServer(int port, String siteDir) throws IOException {
		site = new File(siteDir);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static PortalServer start(int port, String siteDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		return new PortalServer(port, siteDir);
	}

	public void stop() {
		http.stop(0);
	}

	/** The port listened on (the real one when 0 was given). */
	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: java portal.PortalServer <port> <siteDir>");
			return;
		}
		PortalServer s = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Portal stand-in on http://127.0.0.1:" + s.getPort() + "/portal, site " + s.site.getAbsolutePath());
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		System.out.println(ex.getRequestMethod() + " " + path + " (" + body.length + " bytes)");
		int code = 200;
		byte[] reply;
		try {
			reply = answer(path, ex.getRequestHeaders().getFirst("Host"), body);
		} catch (Exception e) {
			System.out.println("  bad request: " + e);
			code = 400;
			reply = ("Stand-in portal server: POST the app's request frames here. " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("X_VALLALIA_MEASURE", "stand-in reply " + reply.length + " bytes");
		ex.sendResponseHeaders(code, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	// ---- The protocol ----

	/** One GETURL frame: url and parameters. */
	private static final class Get {
		String url;
		Map<String, String> params = new LinkedHashMap<>();
	}

	private byte[] answer(String path, String host, byte[] body) throws IOException {
		// Read the request frames: int64 id, UTF type, int64 length, payload; up to EOS.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		String uid = null;
		List<Get> gets = new ArrayList<>();
		while (true) {
			long id = in.readLong();
			String type = in.readUTF();
			byte[] payload = new byte[(int) in.readLong()];
			in.readFully(payload);
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
			String log = "  > " + type + " id=" + id + " len=" + payload.length;
			if (type.equals("EOS")) {
				System.out.println(log);
				break;
			} else if (type.equals("UIDMESSAGE")) {
				uid = p.readUTF();
				log += " uid=" + uid + " mobile=" + p.readBoolean();
			} else if (type.equals("CONFIGURATION")) {
				log += " platform=" + p.readUTF() + " display=" + p.readInt() + "x" + p.readInt() + " fonts=" + p.readInt()
					+ "," + p.readInt() + "," + p.readInt() + " keytable=" + p.readBoolean() + " locale=" + p.readUTF();
			} else if (type.equals("GETURL")) {
				Get g = new Get();
				g.url = p.readUTF();
				for (int n = p.readInt(); n > 0; n--) {
					g.params.put(p.readUTF(), p.readUTF());
				}
				gets.add(g);
				log += " " + g.url + " " + g.params;
			}
			System.out.println(log);
		}
		requests.add(path + " uid=" + uid + (gets.isEmpty() ? "" : " " + gets.get(0).url + " " + gets.get(0).params));
		if (host == null) {
			host = "127.0.0.1:" + getPort();
		}

		Reply r = new Reply();
		String user, newUser = null, session = path;
		if (path.startsWith("/session/")) {
			user = sessions.get(path);
			if (user == null) {
				r.frame("LOGINFAULT", new byte[0], " unknown session " + path);
				r.frame("EOS", new byte[0]);
				return r.bytes();
			}
		} else {
			user = uid;
			if (user == null || user.length() == 0 || user.equals(NO_USER)) {
				user = newUser = "user-" + Long.toHexString(System.currentTimeMillis()) + "-" + (++counter);
			}
			session = "/session/" + (++counter);
			sessions.put(session, user);
		}
		System.out.println("  user " + user + ", session " + session);

		boolean skin = false, apps = false, promotion = false;
		Page page = null;
		String iconSize = null;
		for (Get g : gets) {
			if (g.url.equals("vallalia:skin")) {
				skin = true;
			} else if (g.url.equals("vallalia:apps")) {
				apps = true;
			} else if (g.url.equals("vallalia:promotion")) {
				promotion = true;
			} else if (page == null) {
				page = pageFor(g);
				iconSize = g.params.get("icon-dimensions");
			}
		}
		// The page part comes first: the client takes the first part as the resolved page.
		if (page != null) {
			r.part(page, iconSize);
		}
		if (newUser != null) {
			r.frame("UMCUUID", utf(newUser), " " + newUser);
		}
		if (!session.equals(path)) {
			r.frame("SERVICEADDRESS", utf("http://" + host + session), " http://" + host + session);
		}
		r.frame("MAINMENU", mainMenu());
		for (String[] d : page == null ? new ArrayList<String[]>() : page.directives) {
			if (d[0].equals("keytable")) {
				r.frame("KEYTABLE", pairs(null, d, 1), " " + d[1]);
			} else if (d[0].equals("message")) {
				r.frame("MESSAGE", utf(d[1], d.length > 2 ? d[2] : ""), " " + String.join(": ", d).substring(9));
			} else if (d[0].equals("popup")) {
				r.frame("POPUP", utf(d[1]), " " + d[1]);
			} else if (d[0].equals("exturl")) {
				r.frame("EXTURL", utf(d[1]), " " + d[1]);
			} else if (d[0].equals("session") && d[1].equals("end")) {
				sessions.remove(session);
				System.out.println("  session " + session + " ended");
			}
		}
		if (skin) {
			r.part(load("vallalia:skin"));
		}
		if (apps) {
			Page a = load("vallalia:apps");
			r.part(a);
			for (String[] d : a.directives) {
				if (d[0].equals("notice")) {
					r.frame("NOTICE", pairs(d[1], d, 2), " " + String.join(" ", d).substring(7));
				}
			}
		}
		if (promotion) {
			r.part(load("vallalia:promotion"));
		}
		r.frame("EOS", new byte[0]);
		return r.bytes();
	}

	/** The reply body: frames written one after another; each is logged. */
	private final class Reply {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);

		void frame(String type, byte[] payload) throws IOException {
			frame(type, payload, "");
		}

		void frame(String type, byte[] payload, String note) throws IOException {
			out.writeLong(0);
			out.writeUTF(type);
			out.writeLong(payload.length);
			out.write(payload);
			System.out.println("  < " + type + " len=" + payload.length + note);
		}

		void part(Page page) throws IOException {
			part(page, null);
		}

		/**
		 * A markup part, then the images it names (matched by exact URL), compressed like it; the
		 * page's icon and its squares' icons drawn at iconSize ("WxH"; null: their images.txt size).
		 */
		void part(Page page, String iconSize) throws IOException {
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put("CONTENT-TYPE", MARKUP_TYPE);
			attrs.put("CACHE-CONTROL", page.cache);
			if (page.navigable) {
				attrs.put("NAVIGABLE-CONTENT", "true");
			}
			data(page.url, attrs, markup(page), page.zdata);
			Set<String> urls = new LinkedHashSet<>();
			Set<String> icons = new LinkedHashSet<>();
			icons.add(page.icon);
			for (String[] s : page.squares) {
				icons.add(s[3]);
				icons.add(s[4]);
			}
			urls.addAll(icons);
			urls.add(page.background);
			Matcher m = Pattern.compile("<img[^>]*?src\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(page.html == null ? "" : page.html);
			while (m.find()) {
				urls.add(m.group(1));
			}
			for (String url : urls) {
				byte[] png = url.length() > 0 ? image(url, icons.contains(url) ? iconSize : null) : null;
				if (png != null) {
					data(url, Map.of("CONTENT-TYPE", "image/png"), png, page.zdata);
				} else if (url.length() > 0) {
					System.out.println("  (no image for " + url + ")");
				}
			}
		}

		/** DATA / ZDATA part: UTF partUrl, UTF partName (= partUrl), int n, n x (key, value), body. */
		void data(String url, Map<String, String> attrs, byte[] body, boolean compress) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeUTF(url);
			d.writeUTF(url);
			d.writeInt(attrs.size());
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				d.writeUTF(e.getKey());
				d.writeUTF(e.getValue());
			}
			d.write(compress ? deflate(body) : body);
			frame(compress ? "ZDATA" : "DATA", b.toByteArray(), " " + url + " " + attrs.values() + " body=" + body.length);
		}

		byte[] bytes() {
			return buf.toByteArray();
		}
	}

	private static byte[] deflate(byte[] data) {
		Deflater z = new Deflater(Deflater.BEST_COMPRESSION, true);
		z.setInput(data);
		z.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!z.finished()) {
			out.write(chunk, 0, z.deflate(chunk));
		}
		z.end();
		return out.toByteArray();
	}

	private static byte[] utf(String... strings) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (String s : strings) {
			d.writeUTF(s);
		}
		return b.toByteArray();
	}

	/** NOTICE {UTF appId, int n, pairs} or, with no appId, KEYTABLE {int n, pairs}; from "K=V" fields. */
	private static byte[] pairs(String appId, String[] fields, int from) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		if (appId != null) {
			d.writeUTF(appId);
		}
		d.writeInt(fields.length - from);
		for (int i = from; i < fields.length; i++) {
			int eq = fields[i].indexOf('=');
			d.writeUTF(fields[i].substring(0, eq).trim());
			d.writeUTF(fields[i].substring(eq + 1).trim());
		}
		return b.toByteArray();
	}

	/**
	 * MAINMENU from mainmenu.txt lines "order | parent | caption | link": per entry int order,
	 * int parent (-1 = top level), UTF desc (the caption), UTF name (the link the client uses as
	 * the entry's hint; "" opens the submenu of entries whose parent is this order), UTF type,
	 * UTF shortName (""), UTF classname, bool selected, int matches.
	 */
	private byte[] mainMenu() throws IOException {
		List<String[]> items = new ArrayList<>();
		for (String line : Files.readAllLines(new File(site, "mainmenu.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				items.add(fields(line, 4));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(items.size());
		for (String[] f : items) {
			d.writeInt(Integer.parseInt(f[0]));
			d.writeInt(Integer.parseInt(f[1]));
			d.writeUTF(f[2]);
			d.writeUTF(f[3]);
			d.writeUTF(f[3].length() == 0 ? "menu" : "link");
			d.writeUTF("");
			d.writeUTF("");
			d.writeBoolean(false);
			d.writeInt(0);
		}
		return b.toByteArray();
	}

	// ---- Pages ----

	/** A page: what a .page file or a built page holds. */
	private static final class Page {
		String url, title = "", icon = "", background = "", cache = "max-age=600", html;
		boolean navigable, zdata;
		List<String[]> squares = new ArrayList<>(), tabs = new ArrayList<>(), directives = new ArrayList<>();
		List<Object[]> menus; // {String[] title/link/state, List<Object[]> children}
	}

	/**
	 * Markup body (the format VallaliaMLParser reads): UTF title, int contentLength (-1 = grid)
	 * and the UTF-8 HTML, UTF icon, UTF background, squares, tabs, menus (-1 = none).
	 */
	private static byte[] markup(Page p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(p.title);
		if (p.html == null) {
			d.writeInt(-1);
		} else {
			byte[] html = p.html.getBytes(StandardCharsets.UTF_8);
			d.writeInt(html.length);
			d.write(html);
		}
		d.writeUTF(p.icon);
		d.writeUTF(p.background);
		d.writeInt(p.squares.size());
		for (String[] s : p.squares) {
			for (int i = 0; i < 5; i++) {
				d.writeUTF(s[i]);
			}
			d.writeInt(s[5].length() == 0 ? -1 : Integer.parseInt(s[5]));
			d.writeInt(s[6].length() == 0 ? -1 : s[6].charAt(0));
			d.writeInt((s.length - 7) / 2);
			for (int i = 7; i + 1 < s.length; i += 2) {
				d.writeUTF(s[i]);
				d.writeUTF(s[i + 1]);
			}
		}
		d.writeInt(p.tabs.size());
		for (String[] t : p.tabs) {
			d.writeUTF(t[0]);
			d.writeUTF(t[1]);
			d.writeUTF(t[2]);
		}
		if (p.menus == null) {
			d.writeInt(-1);
		} else {
			writeMenus(d, p.menus);
		}
		return b.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static void writeMenus(DataOutputStream d, List<Object[]> menus) throws IOException {
		d.writeInt(menus.size());
		for (Object[] m : menus) {
			String[] f = (String[]) m[0];
			d.writeUTF(f[0]);
			d.writeUTF(f[1]);
			d.writeInt(f[2].length() == 0 ? 0 : Integer.parseInt(f[2]));
			writeMenus(d, (List<Object[]>) m[1]);
		}
	}

	/** The page answering a GETURL: a share, a form submit, a square action or a site page. */
	private Page pageFor(Get g) throws IOException {
		Map<String, String> q = g.params;
		if (q.containsKey(SHARE_URL) || g.url.startsWith("vallalia:share")) {
			String link = q.getOrDefault(SHARE_URL, ""), title = q.getOrDefault(SHARE_TITLE, "");
			return built(g.url, "Shared", "<h2>Shared</h2><p>You shared <b>" + esc(title) + "</b></p><p><a href=\""
				+ esc(link) + "\">" + esc(link) + "</a></p><p><a href=\"vallalia:home\">Home</a></p>");
		}
		if (q.containsKey(FORM + "url")) {
			StringBuilder h = new StringBuilder("<h2>Form received</h2><p>Action " + esc(q.get(FORM + "url")) + ", method "
				+ esc(q.getOrDefault(FORM + "method", "")) + "</p><table border=\"1\"><tr><th>Field</th><th>Value</th></tr>");
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (e.getKey().startsWith(FORM + "item_")) {
					h.append("<tr><td>").append(esc(e.getKey().substring(FORM.length() + 5))).append("</td><td>")
						.append(esc(e.getValue())).append("</td></tr>");
				}
			}
			return built(g.url, "Form received", h + "</table><p><a href=\"" + esc(q.getOrDefault("referring-url", "vallalia:home")) + "\">Back</a></p>");
		}
		int qm = g.url.indexOf('?');
		if (g.url.startsWith("action:") && qm > 0) {
			Map<String, String> a = new HashMap<>();
			for (String kv : g.url.substring(qm + 1).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					a.put(kv.substring(0, eq), unescape(kv.substring(eq + 1)));
				}
			}
			String verb = g.url.substring(7, qm).replace(":", " ").trim();
			String link = a.getOrDefault("squarelink", "");
			return built(g.url, "Action: " + verb, "<h2>" + esc(verb) + "</h2><p>Square <b>" + esc(a.getOrDefault("squaretitle", ""))
				+ "</b></p><p>Link: <a href=\"" + esc(link) + "\">" + esc(link) + "</a></p>");
		}
		return load(g.url);
	}

	private static Page built(String url, String title, String html) {
		Page p = new Page();
		p.url = url;
		p.title = title;
		p.html = html;
		p.cache = "no-cache";
		return p;
	}

	/**
	 * Reads the site page for a URL: vallalia:NAME -> NAME.page, http://host/a/b -> a/b.page
	 * ("/" -> index.page). A .page file has "key: value" header lines ('#' comments), a blank
	 * line, then the HTML of an article (none for a grid page). "$TIME$" gives the server time
	 * and "$CONTACTS$" the CONTACTS constant.
	 */
	private Page load(String url) throws IOException {
		String name;
		if (url.startsWith("vallalia:")) {
			name = url.substring(9).split(":")[0];
		} else {
			name = path(url);
			name = name == null ? "" : name.replaceAll("^/+|/+$", "");
			name = name.length() == 0 ? "index" : name;
		}
		File f = new File(site, name + ".page");
		Page p = new Page();
		p.url = url;
		if (name.contains("..") || !f.isFile()) {
			System.out.println("  (no page " + f + ")");
			return built(url, "Not found", "<h2>Not found</h2><p>The stand-in site has no page for " + esc(url) + "</p>");
		}
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "")
			.replace("$TIME$", new SimpleDateFormat("HH:mm:ss").format(new Date())).replace("$CONTACTS$", CONTACTS);
		int blank = text.indexOf("\n\n");
		if (blank >= 0 && text.substring(blank).trim().length() > 0) {
			p.html = text.substring(blank + 2).trim();
		}
		List<Object[]> parents = new ArrayList<>();
		for (String line : (blank < 0 ? text : text.substring(0, blank)).split("\n")) {
			int colon = line.indexOf(':');
			if (line.startsWith("#") || colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
			switch (key) {
				case "url": p.url = value; break;
				case "title": p.title = value; break;
				case "icon": p.icon = value; break;
				case "background": p.background = value; break;
				case "cache": p.cache = value; break;
				case "navigable": p.navigable = value.equals("true"); break;
				case "zdata": p.zdata = value.equals("true"); break;
				case "square": {
					String[] s = fields(value, 7);
					if (s[1].length() == 0) {
						s[1] = s[0];
					}
					p.squares.add(s);
					break;
				}
				case "tab": p.tabs.add(fields(value, 3)); break;
				case "menu": {
					// "> " prefixes nest a node under the last node one level up.
					int depth = 0;
					while (value.startsWith(">")) {
						value = value.substring(1).trim();
						depth++;
					}
					Object[] node = {fields(value, 3), new ArrayList<Object[]>()};
					if (p.menus == null) {
						p.menus = new ArrayList<>();
					}
					@SuppressWarnings("unchecked")
					List<Object[]> into = depth == 0 ? p.menus : (List<Object[]>) parents.get(depth - 1)[1];
					into.add(node);
					while (parents.size() > depth) {
						parents.remove(parents.size() - 1);
					}
					parents.add(node);
					break;
				}
				default: {
					String[] d = fields(value, 1);
					String[] all = new String[d.length + 1];
					all[0] = key;
					System.arraycopy(d, 0, all, 1, d.length);
					p.directives.add(all);
				}
			}
		}
		return p;
	}

	/** Splits "a | b | c" into trimmed fields, padded with "" to at least min fields. */
	private static String[] fields(String value, int min) {
		String[] f = value.split("\\|", -1);
		String[] out = new String[Math.max(min, f.length)];
		for (int i = 0; i < out.length; i++) {
			out[i] = i < f.length ? f[i].trim() : "";
		}
		return out;
	}

	/** The path of an http URL (no query), null for other URLs. */
	private static String path(String url) {
		int i = url.indexOf("://");
		if (i < 0) {
			return null;
		}
		int s = url.indexOf('/', i + 3);
		String p = s < 0 ? "/" : url.substring(s);
		int q = p.indexOf('?');
		return q < 0 ? p : p.substring(0, q);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Undoes the client's %XX escapes (it sends other characters as they are). */
	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	// ---- Images ----

	/**
	 * The PNG for an image URL, drawn from its images.txt line "path WxH #rrggbb kind" (kinds:
	 * fill, grad, frame, box, circle, dot, tail, icon), at size ("WxH") when it is given; null when
	 * the path is not listed.
	 */
	private byte[] image(String url, String size) throws IOException {
		String p = path(url);
		if (p == null) {
			return null;
		}
		String key = size == null ? p : p + " " + size;
		if (images.containsKey(key)) {
			return images.get(key);
		}
		for (String line : Files.readAllLines(new File(site, "images.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 4 || !f[0].equals(p)) {
				continue;
			}
			String dim = size == null ? f[1] : size;
			int x = dim.indexOf('x'), w = Integer.parseInt(dim.substring(0, x)), h = Integer.parseInt(dim.substring(x + 1));
			Color c = Color.decode(f[2]);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int t = Math.max(1, Math.min(w, h) / 8);
			switch (f[3]) {
				case "grad":
					g.setPaint(new java.awt.GradientPaint(0, 0, c.brighter(), 0, h, c.darker()));
					g.fillRect(0, 0, w, h);
					break;
				case "frame":
				case "box":
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, w, h);
					g.setColor(c);
					g.setStroke(new BasicStroke(t));
					g.drawRect(t / 2, t / 2, w - t, h - t);
					if (f[3].equals("box")) {
						g.fillRect(w / 4 + 1, h / 4 + 1, w / 2 - 1, h / 2 - 1);
					}
					break;
				case "circle":
				case "dot":
					g.setColor(Color.WHITE);
					g.fillOval(0, 0, w - 1, h - 1);
					g.setColor(c);
					g.drawOval(0, 0, w - 1, h - 1);
					if (f[3].equals("dot")) {
						g.fillOval(w / 4, h / 4, w / 2, h / 2);
					}
					break;
				case "tail":
					g.setColor(c);
					g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
					break;
				case "icon":
					g.setColor(c);
					g.fillRoundRect(0, 0, w, h, w / 3, h / 3);
					g.setColor(Color.WHITE);
					g.fillOval(w / 4, h / 4, w / 2, h / 2);
					break;
				default:
					g.setColor(c);
					g.fillRect(0, 0, w, h);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			images.put(key, out.toByteArray());
			return out.toByteArray();
		}
		return null;
	}
}
