package com.neusoft.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's shop server (see stubs/server/README.md).
 * HTTPS: POST &lt;any path&gt;/&lt;name&gt;.do with a gzip'ed form body, answered with UTF-8 XML
 * (HTTP 200, root &lt;result&gt; with &lt;status&gt; and &lt;message&gt;), computed from the tables in
 * the data folder and the state kept here.
 * HTTP: GET /img/&lt;name&gt;.png (solid PNGs as images.tsv gives them), /apk/&lt;name&gt;.apk,
 * .../shareURL.do?id=..&amp;type=..&amp;mac_from=.. (share landing page), /t.cn/&lt;code&gt; (short links),
 * /admin/&lt;command&gt;?key=value... (control requests, plain text answers).
 * Usage: java -cp ... com.neusoft.stubserver.ShopServer HTTPS_PORT DATA_DIR [HTTP_PORT [XMPP_PORT]]
 * A port 0 picks a free one; the line "READY https=P http=Q" on stdout tells them.
 * The keystore is ${stub.tls.dir}/server.p12 (password changeit), stub.tls.dir defaulting to target/tls.
 */
public class ShopServer {
	private static final String TAG = "ShopServer";

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	private final File m_oDataDir;
	private int m_iHttpsPort;
	private int m_iHttpPort;
	private int m_iXmppPort;

	// 数据表(启动与reset时从数据目录读入)
	private Map<String, List<Map<String, String>>> m_mTables;
	// 保持的状态
	private Map<String, Map<String, String>> m_mUsers;          // mac -> user
	private Map<String, Map<String, String>> m_mPositions;      // mac -> position (mapid, x, y, circlescope)
	private Map<String, ShopList> m_mLists;                     // list id -> list
	private Map<String, String> m_mSmsCodes;                    // phone -> last code
	private Map<String, String> m_mStamps;                      // data set + shop -> timestamp
	private Map<String, String> m_mShortUrls;                   // code -> long url
	private List<Map<String, String>> m_lPushMsgs;              // pushed messages
	private List<Map<String, String>> m_lReceived;              // feedback, logs, ad actions, read flags
	private int m_iCounter;

	private final Object m_oLock = new Object();
	private final ExecutorService m_oXmppExecutor = Executors.newSingleThreadExecutor();
	private XMPPConnection m_oXmpp;
	private final Map<String, byte[]> m_mImages = new LinkedHashMap<String, byte[]>();

	static class ShopList {
		String id;
		String owner;
		String partner;
		boolean deleted;
		Map<String, String> f = new LinkedHashMap<String, String>();
		List<Map<String, String>> products = new ArrayList<Map<String, String>>();
	}

	/** One request: form parameters, headers (lower-case names), host the client used. */
	static class Req {
		String name;
		Map<String, String> p = new LinkedHashMap<String, String>();
		Map<String, String> h = new LinkedHashMap<String, String>();
		String host;

		String p(String sKey) {
			String s = p.get(sKey);
			return s == null ? "" : s;
		}

		String mac() {
			String s = p.get("mac");
			if (s == null || s.length() == 0) {
				s = p.get("mac_adr");
			}
			if (s == null || s.length() == 0) {
				s = h.get("mac");
			}
			return s == null ? "" : s;
		}
	}

	/** XML answer, one leaf a line, no padding. */
	static class Xml {
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");

		Xml o(String sTag, String... attrs) {
			b.append('<').append(sTag);
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			}
			b.append(">\n");
			return this;
		}

		Xml c(String sTag) {
			b.append("</").append(sTag).append(">\n");
			return this;
		}

		Xml l(String sTag, Object v) {
			b.append('<').append(sTag).append('>').append(esc(v == null ? "" : v.toString())).append("</").append(sTag).append(">\n");
			return this;
		}

		String end() {
			return b.append("</result>\n").toString();
		}
	}

	public ShopServer(File oDataDir, int iHttpsPort, int iHttpPort, int iXmppPort) {
		m_oDataDir = oDataDir;
		m_iHttpsPort = iHttpsPort;
		m_iHttpPort = iHttpPort;
		m_iXmppPort = iXmppPort;
		reset();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ShopServer HTTPS_PORT DATA_DIR [HTTP_PORT [XMPP_PORT]]");
			System.exit(1);
		}
		int iHttps = Integer.parseInt(args[0]);
		int iHttp = args.length > 2 ? Integer.parseInt(args[2]) : (iHttps == 0 ? 0 : iHttps + 1);
		int iXmpp = args.length > 3 ? Integer.parseInt(args[3]) : 0;
		ShopServer oServer = new ShopServer(new File(args[1]), iHttps, iHttp, iXmpp);
		oServer.start(System.getProperty("stub.tls.dir", "target/tls"));
		System.out.println("READY https=" + oServer.m_iHttpsPort + " http=" + oServer.m_iHttpPort);
		System.out.flush();
	}

	public void start(String sTlsDir) throws Exception {
		KeyStore oKs = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(sTlsDir, "server.p12"))) {
			oKs.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory oKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		oKmf.init(oKs, "changeit".toCharArray());
		SSLContext oSsl = SSLContext.getInstance("TLS");
		oSsl.init(oKmf.getKeyManagers(), null, null);

		HttpsServer oHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", m_iHttpsPort), 50);
		oHttps.setHttpsConfigurator(new HttpsConfigurator(oSsl));
		oHttps.createContext("/", this::handleInterface);
		oHttps.setExecutor(Executors.newFixedThreadPool(8));
		oHttps.start();
		m_iHttpsPort = oHttps.getAddress().getPort();

		HttpServer oHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", m_iHttpPort), 50);
		oHttp.createContext("/", this::handlePlain);
		oHttp.setExecutor(Executors.newFixedThreadPool(4));
		oHttp.start();
		m_iHttpPort = oHttp.getAddress().getPort();

		if (m_iXmppPort > 0) {
			xmppAccount("shopserver");
		}
	}

	/** Drops the kept state: back to the data set. */
	void reset() {
		synchronized (m_oLock) {
			m_mTables = new LinkedHashMap<String, List<Map<String, String>>>();
			File[] files = m_oDataDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(".tsv")) {
						m_mTables.put(f.getName().substring(0, f.getName().length() - 4), readTable(f));
					}
				}
			}
			m_mUsers = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> u : t("users")) {
				m_mUsers.put(u.get("mac").toLowerCase(Locale.US), new LinkedHashMap<String, String>(u));
			}
			m_mPositions = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> d : t("devices")) {
				m_mPositions.put(d.get("mac").toLowerCase(Locale.US), new LinkedHashMap<String, String>(d));
			}
			m_mLists = new LinkedHashMap<String, ShopList>();
			m_mSmsCodes = new LinkedHashMap<String, String>();
			m_mStamps = new LinkedHashMap<String, String>();
			m_mShortUrls = new LinkedHashMap<String, String>();
			m_lPushMsgs = new ArrayList<Map<String, String>>();
			m_lReceived = new ArrayList<Map<String, String>>();
			m_iCounter = 1000;
		}
	}

	private static List<Map<String, String>> readTable(File f) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			String[] head = null;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] cols = line.split("\t", -1);
				if (head == null) {
					head = cols;
					continue;
				}
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < head.length; i++) {
					row.put(head[i], i < cols.length ? cols[i].trim() : "");
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad table " + f, e);
		}
		return rows;
	}

	List<Map<String, String>> t(String sName) {
		List<Map<String, String>> rows = m_mTables.get(sName);
		return rows == null ? new ArrayList<Map<String, String>>() : rows;
	}

	Map<String, String> row(String sTable, String sKey, String sValue) {
		for (Map<String, String> r : t(sTable)) {
			if (r.get(sKey) != null && r.get(sKey).equals(sValue)) {
				return r;
			}
		}
		return null;
	}

	String setting(String sKey) {
		Map<String, String> r = row("settings", "key", sKey);
		return r == null ? "" : r.get("value");
	}

	static String now() {
		return new SimpleDateFormat(TIME, Locale.US).format(new Date());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static void log(String s) {
		System.out.println(TAG + ": " + s);
		System.out.flush();
	}

	// ---------------------------------------------------------------- transport

	private void handleInterface(HttpExchange ex) {
		String sBody;
		try {
			Req r = new Req();
			String sPath = ex.getRequestURI().getPath();
			r.name = sPath.substring(sPath.lastIndexOf('/') + 1).replace(".do", "");
			for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
				r.h.put(e.getKey().toLowerCase(Locale.US), e.getValue().get(0));
			}
			r.host = host(ex);
			byte[] raw = ex.getRequestBody().readAllBytes();
			String sEnc = ex.getRequestHeaders().getFirst("Content-Encoding");
			if (sEnc != null && sEnc.contains("gzip") && raw.length > 0) {
				raw = new GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
			}
			form(new String(raw, StandardCharsets.UTF_8), r.p);
			if (ex.getRequestURI().getRawQuery() != null) {
				form(ex.getRequestURI().getRawQuery(), r.p);
			}
			log("request " + r.name + " mac=" + r.mac() + " curShopId=" + r.h.get("curshopid") + " " + r.p);
			synchronized (m_oLock) {
				sBody = dispatch(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sBody = new Xml().l("status", "500").l("message", "服务器内部错误: " + e).end();
		}
		send(ex, 200, "text/xml; charset=UTF-8", sBody.getBytes(StandardCharsets.UTF_8));
	}

	static void form(String s, Map<String, String> out) {
		for (String kv : s.split("&")) {
			if (kv.length() == 0) {
				continue;
			}
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				out.put(k, v);
			}
		}
	}

	static String host(HttpExchange ex) {
		String s = ex.getRequestHeaders().getFirst("Host");
		if (s == null || s.length() == 0) {
			return "127.0.0.1";
		}
		if (s.startsWith("[")) {
			return s.substring(0, s.indexOf(']') + 1);
		}
		int i = s.indexOf(':');
		return i < 0 ? s : s.substring(0, i);
	}

	static void send(HttpExchange ex, int iCode, String sType, byte[] body) {
		try {
			if (sType != null) {
				ex.getResponseHeaders().set("Content-Type", sType);
			}
			ex.sendResponseHeaders(iCode, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	String httpBase(String sHost) {
		return "http://" + sHost + ":" + m_iHttpPort;
	}

	String img(Req r, String sName) {
		return httpBase(r.host) + "/img/" + sName;
	}

	// ---------------------------------------------------------------- plain HTTP: images, apk, share, admin

	private void handlePlain(HttpExchange ex) {
		try {
			String sPath = ex.getRequestURI().getPath();
			Map<String, String> q = new LinkedHashMap<String, String>();
			if (ex.getRequestURI().getRawQuery() != null) {
				form(ex.getRequestURI().getRawQuery(), q);
			}
			if ("POST".equals(ex.getRequestMethod())) {
				form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
			}
			if (sPath.startsWith("/img/")) {
				byte[] png = image(sPath.substring(5));
				if (png == null) {
					send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, sPath.endsWith(".png") ? "image/png" : "image/jpeg", png);
				}
			} else if (sPath.startsWith("/apk/")) {
				send(ex, 200, "application/vnd.android.package-archive", apk(sPath.substring(5)));
			} else if (sPath.startsWith("/t.cn/")) {
				String sLong;
				synchronized (m_oLock) {
					sLong = m_mShortUrls.get(sPath.substring(6));
				}
				if (sLong == null) {
					send(ex, 404, "text/plain", "no such link".getBytes(StandardCharsets.UTF_8));
				} else {
					ex.getResponseHeaders().set("Location", sLong);
					send(ex, 302, null, new byte[0]);
				}
			} else if (sPath.endsWith("shareURL.do")) {
				String sPage;
				synchronized (m_oLock) {
					sPage = sharePage(q);
				}
				send(ex, 200, "text/html; charset=UTF-8", sPage.getBytes(StandardCharsets.UTF_8));
			} else if (sPath.startsWith("/admin/")) {
				String sOut;
				synchronized (m_oLock) {
					sOut = admin(sPath.substring(7), q);
				}
				send(ex, 200, "text/plain; charset=UTF-8", sOut.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", ("not found: " + sPath).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A solid PNG of the size and colour images.tsv gives for the name. */
	byte[] image(String sName) throws Exception {
		synchronized (m_mImages) {
			if (m_mImages.containsKey(sName)) {
				return m_mImages.get(sName);
			}
		}
		Map<String, String> r;
		synchronized (m_oLock) {
			r = row("images", "name", sName);
		}
		if (r == null) {
			return null;
		}
		int w = Integer.parseInt(r.get("width"));
		int h = Integer.parseInt(r.get("height"));
		int rgb = Integer.parseInt(r.get("color"), 16);
		byte[] png = solidPng(w, h, rgb);
		synchronized (m_mImages) {
			m_mImages.put(sName, png);
		}
		return png;
	}

	static byte[] solidPng(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write((rgb >> 16) & 0xff);
				raw.write((rgb >> 8) & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = new byte[13];
		int4(ihdr, 0, w);
		int4(ihdr, 4, h);
		ihdr[8] = 8;
		ihdr[9] = 2;
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void int4(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	static void chunk(ByteArrayOutputStream out, String sType, byte[] data) throws Exception {
		byte[] len = new byte[4];
		int4(len, 0, data.length);
		out.write(len);
		byte[] type = sType.getBytes(StandardCharsets.US_ASCII);
		out.write(type);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(data);
		byte[] c = new byte[4];
		int4(c, 0, (int) crc.getValue());
		out.write(c);
	}

	/** The update package: a zip that names the version it stands for. */
	byte[] apk(String sName) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("META-INF/stub-version.txt"));
			zip.write(("stand-in update package " + sName + ", version " + setting("latestVersion") + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	String apkUrl(String sHost) {
		return httpBase(sHost) + "/apk/carrefour_" + setting("latestVersion") + ".apk";
	}

	// ---------------------------------------------------------------- dispatcher

	String dispatch(Req r) throws Exception {
		switch (r.name) {
		case "login": return login(r);
		case "getConfig": return getConfig(r);
		default:
			return fail("404", "未知接口: " + r.name);
		}
	}

	static Xml ok() {
		return new Xml().l("status", "200").l("message", "ok");
	}

	static String fail(String sStatus, String sMessage) {
		return new Xml().l("status", sStatus).l("message", sMessage).end();
	}

	// ---------------------------------------------------------------- users

	Map<String, String> user(String sMac) {
		return m_mUsers.get(sMac.toLowerCase(Locale.US));
	}

	Map<String, String> userById(String sUserId) {
		for (Map<String, String> u : m_mUsers.values()) {
			if (u.get("userId").equals(sUserId)) {
				return u;
			}
		}
		return null;
	}

	static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length ? num(x[i]) : 0;
			int v = i < y.length ? num(y[i]) : 0;
			if (u != v) {
				return u < v ? -1 : 1;
			}
		}
		return 0;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	String login(Req r) {
		String sMac = r.mac().toLowerCase(Locale.US);
		if (sMac.length() == 0) {
			return fail("201", "未知设备");
		}
		String sVersion = r.h.get("clientversion");
		if (sVersion != null && sVersion.length() > 0 && compareVersion(sVersion, setting("forceBelowVersion")) < 0) {
			return new Xml().l("status", "301").l("message", "请升级到新版本").l("url", apkUrl(r.host)).end();
		}
		Map<String, String> u = user(sMac);
		if (u == null) {
			// 新设备首次登录: 建立用户及推送账号
			u = new LinkedHashMap<String, String>();
			u.put("mac", sMac);
			u.put("userId", "U" + (++m_iCounter));
			u.put("phone", "");
			u.put("username", "");
			u.put("sex", "");
			u.put("birthday", "");
			u.put("mail", "");
			u.put("signature", "");
			u.put("my_city", "");
			u.put("push_id", "jlf_" + sMac.replace(":", ""));
			u.put("my_shop_id", "");
			m_mUsers.put(sMac, u);
			log("new user " + u.get("userId") + " for mac " + sMac);
		}
		xmppAccount(u.get("push_id"));
		Xml x = ok().o("userInfo");
		for (String k : new String[] { "userId", "phone", "username", "sex", "birthday", "mail", "signature", "my_city", "push_id", "my_shop_id" }) {
			x.l(k, u.get(k));
		}
		Map<String, String> myShop = row("shops", "shopId", u.get("my_shop_id"));
		x.l("my_shop_name", myShop == null ? "" : myShop.get("shopName")).c("userInfo");
		if (sVersion != null && sVersion.length() > 0 && compareVersion(sVersion, setting("latestVersion")) < 0) {
			x.o("updateinfo").l("url", apkUrl(r.host)).c("updateinfo");
		}
		x.o("ssidList");
		for (Map<String, String> s : t("shops")) {
			x.o("ssidinfo").l("ssid", s.get("ssid")).c("ssidinfo");
		}
		x.c("ssidList");
		Map<String, String> here = shopOfDevice(sMac);
		if (here != null) {
			x.l("shop_id", here.get("shopId")).l("shop_name", here.get("shopName")).l("city", here.get("city"));
		}
		return x.end();
	}

	/** The shop whose floor map the device is placed on, or null. */
	Map<String, String> shopOfDevice(String sMac) {
		Map<String, String> pos = m_mPositions.get(sMac.toLowerCase(Locale.US));
		if (pos == null) {
			return null;
		}
		Map<String, String> map = row("maps", "id", pos.get("mapid"));
		return map == null ? null : row("shops", "shopId", map.get("shopid"));
	}

	// ---------------------------------------------------------------- config, version

	String getConfig(Req r) {
		return ok().o("config").o("property", "id", "logConf")
				.b.append("<value key=\"timing\">").append(setting("logTiming")).append("</value>\n")
				.append("<value key=\"rMaxCount\">").append(setting("logUploadMax")).append("</value>\n")
				.append("<value key=\"sMaxCount\">").append(setting("logDatabaseMax")).append("</value>\n")
				.append("</property>\n</config>\n</result>\n").toString();
	}

	// ---------------------------------------------------------------- push (XMPP)

	/** Creates the XMPP account of a push id (password as the app's push client uses), when prosody is up. */
	void xmppAccount(final String sUser) {
		if (m_iXmppPort <= 0 || sUser == null || sUser.length() == 0) {
			return;
		}
		m_oXmppExecutor.submit(new Runnable() {
			public void run() {
				XMPPConnection c = new XMPPConnection(xmppConfig());
				try {
					c.connect();
					c.getAccountManager().createAccount(sUser, "jlf");
					log("xmpp account " + sUser + " created");
				} catch (Exception e) {
					log("xmpp account " + sUser + ": " + e.getMessage());
				} finally {
					c.disconnect();
				}
			}
		});
	}

	ConnectionConfiguration xmppConfig() {
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", m_iXmppPort);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cfg.setSASLAuthenticationEnabled(false);
		cfg.setCompressionEnabled(false);
		cfg.setRosterLoadedAtLogin(false);
		return cfg;
	}

	/** Sends a chat message (the pushMsg XML as body) to a push id; false when XMPP is not there. */
	boolean xmppSend(final String sPushId, final String sBody) {
		if (m_iXmppPort <= 0) {
			return false;
		}
		try {
			return m_oXmppExecutor.submit(() -> {
				try {
					if (m_oXmpp == null || !m_oXmpp.isConnected() || !m_oXmpp.isAuthenticated()) {
						m_oXmpp = new XMPPConnection(xmppConfig());
						m_oXmpp.connect();
						m_oXmpp.login("shopserver", "jlf", "server");
					}
					Message m = new Message(sPushId + "@127.0.0.1", Message.Type.chat);
					m.setBody(sBody);
					m_oXmpp.sendPacket(m);
					log("pushed to " + sPushId + ": " + sBody);
					return true;
				} catch (Exception e) {
					log("push to " + sPushId + " failed: " + e);
					m_oXmpp = null;
					return false;
				}
			}).get();
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- share page

	String sharePage(Map<String, String> q) {
		ShopList l = m_mLists.get(q.get("id") == null ? "" : q.get("id"));
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>购物清单分享</title></head><body>\n");
		if (l == null || l.deleted) {
			b.append("<p>清单不存在</p>\n");
		} else {
			b.append("<h1>").append(esc(l.f.get("name"))).append("</h1>\n<ul>\n");
			for (Map<String, String> p : l.products) {
				b.append("<li>").append(esc(p.get("productName"))).append(" x ").append(esc(p.get("productQuantity"))).append("</li>\n");
			}
			b.append("</ul>\n<p>用手机客户端打开此链接即可导入清单</p>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	// ---------------------------------------------------------------- admin

	String admin(String sCmd, Map<String, String> q) throws Exception {
		switch (sCmd) {
		case "reset":
			reset();
			return "ok\n";
		case "sms": {
			String s = m_mSmsCodes.get(q.get("phone"));
			return s == null ? "" : s;
		}
		default:
			return "unknown admin command: " + sCmd + "\n";
		}
	}
}
