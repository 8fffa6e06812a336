/*
 * Answers the app's shop interface from TSV tables and in-memory state, with no backend behind it.
 * handleInterface turns each HTTPS request into a Req and runs dispatch under m_oLock, so handlers
 * read and change the tables, users, lists and pushes one request at a time. The plain HTTP side
 * serves what those answers link to: generated images, a placeholder package, short links and
 * share pages. It also serves /admin commands that read and steer the same state. Pushes reach a
 * local XMPP server only when an XMPP port is given; otherwise they are only recorded.
 */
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
	private Map<String, ShopList> m_mLists;                     // list id (a phone's copy after a cancelled sync: id/phone) -> list
	private Map<String, String> m_mSmsCodes;                    // phone -> last code
	private Map<String, String> m_mStamps;                      // data set + shop -> timestamp
	private Map<String, String> m_mShortUrls;                   // code -> long url
	private List<Map<String, String>> m_lPushMsgs;              // pushed messages
	private List<Map<String, String>> m_lReceived;              // feedback, logs, ad actions, read flags
	private int m_iCounter;

	private final Object m_oLock = new Object();
	private final ExecutorService m_oXmppExecutor = Executors.newSingleThreadExecutor();
	private XMPPConnection m_oXmpp;
	private final java.util.Set<String> m_oAccounts = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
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
		// The data folder is loaded here already, so t() and row() work before start();
		// /admin/reset calls reset() again and drops every list, code, push and short link kept
		// since.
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
		// Printed only after start(), so a port given as 0 shows the port actually bound; the XMPP
		// port is not printed, /admin/ports gives it.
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
			// The server's own account comes first, because xmppSend logs in with it before any
			// push.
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
			// One counter feeds new user ids, push message ids, short link codes and touch stamps;
			// after a reset the first new device gets U1001.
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
			// Only the last path segment counts, with ".do" removed: any prefix ending in login.do
			// runs login.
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
				// Query parameters are put after the body's, so a name given in both takes the
				// query's value.
				form(ex.getRequestURI().getRawQuery(), r.p);
			}
			log("request " + r.name + " mac=" + r.mac() + " curShopId=" + r.h.get("curshopid") + " " + r.p);
			// The single lock makes handlers run one at a time even though eight threads accept
			// requests.
			synchronized (m_oLock) {
				sBody = dispatch(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures still go out as HTTP 200, with status 500 inside the XML, so the client
			// reads them like any refused request.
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
		// A bracketed IPv6 host keeps its brackets, so httpBase still builds a valid URL; every
		// link handed out uses the host name the client used, with the plain HTTP port.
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
			// A length of -1 sends no body, which the 302 redirect of a short link needs.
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
			} else if (sPath.endsWith("productURL.do")) {
				Map<String, String> p;
				synchronized (m_oLock) {
					p = row("products", "productId", q.getOrDefault("id", ""));
				}
				String sPage = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>商品</title></head><body>\n"
						+ (p == null ? "<p>商品不存在</p>" : "<h1>" + esc(p.get("productName")) + "</h1><p>" + esc(p.get("productPrice")) + " 元/" + esc(p.get("productUnit")) + "</p>")
						+ "\n</body></html>\n";
				send(ex, 200, "text/html; charset=UTF-8", sPage.getBytes(StandardCharsets.UTF_8));
			} else if (sPath.endsWith("shareURL.do")) {
				String sPage;
				synchronized (m_oLock) {
					sPage = sharePage(q);
				}
				send(ex, 200, "text/html; charset=UTF-8", sPage.getBytes(StandardCharsets.UTF_8));
			} else if (sPath.endsWith("privacy.html")) {
				send(ex, 200, "text/html; charset=UTF-8", java.nio.file.Files.readAllBytes(new File(m_oDataDir, "privacy.html").toPath()));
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
			// The cache is not cleared by reset(), so a changed images.tsv row shows only after a
			// restart.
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
		// color is hex RGB, so "ff0000" gives 0xff0000 and a red image.
		int rgb = Integer.parseInt(r.get("color"), 16);
		byte[] png = solidPng(w, h, rgb);
		synchronized (m_mImages) {
			m_mImages.put(sName, png);
		}
		return png;
	}

	/**
	 * Every image is one flat colour. Each row is a filter byte 0 and then R, G, B per pixel, so a
	 * 2x1 image deflates 7 raw bytes.
	 */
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
		// Bit depth 8 and colour type 2 make it truecolour RGB without alpha, which matches the
		// three bytes written per pixel.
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
		return httpBase(sHost) + "/apk/shopping_" + setting("latestVersion") + ".apk";
	}

	// ---------------------------------------------------------------- dispatcher

	String dispatch(Req r) throws Exception {
		switch (r.name) {
		// 用户
		case "login": return login(r);
		case "getVerificationCode": return getVerificationCode(r);
		case "modifyPhone": return modifyPhone(r);
		case "modifyUserInfo": return modifyUserInfo(r);
		// 城市、卖场、地图、导航
		case "getCityAndShopList": return getCityAndShopList(r);
		case "getShopList": return getShopList(r);
		case "getMapByShopId": return getMapByShopId(r);
		case "getShopArea": return getShopArea(r);
		case "getLocationByMac": return getLocationByMac(r);
		case "getNavigationInfoForIOS": return navigation(r, false);
		case "getCenterCoorByAreaId": return navigation(r, true);
		case "getNearestAreaByIds": return getNearestAreaByIds(r);
		case "getShopAreaReInfos": return getShopAreaReInfos(r);
		// 商品、分类、搜索
		case "getBaseProductCategory": return getBaseProductCategory(r);
		case "getBaseProductList": return getBaseProductList(r);
		case "getProductCategory": return getProductCategory(r);
		case "getProductInfo": return getProductInfo(r);
		case "searchProAndKey": return searchProAndKey(r);
		// DM
		case "getDmList": return getDmList(r);
		case "getDmCategory": return getDmCategory(r);
		case "getDmProductList": return getDmProductList(r);
		// 广告、推送内容
		case "getAdvList": return getAdvList(r);
		case "getAdvInfo": return getAdvInfo(r);
		case "getAdvInfoList": return getAdvInfoList(r);
		case "getMessageContentByMessageContentId": return getMessageContent(r);
		case "saveAdvAction": return received("advAction", r);
		// 购物清单
		case "getShoppingListArray": return getShoppingListArray(r);
		case "synchronizeShoppingList": return synchronizeShoppingList(r);
		case "getShoppingListInstance": return getShoppingListInstance(r);
		case "deleteShoppingListInstance": return deleteShoppingListInstance(r);
		case "cancelSynchronizeShoppingList": return cancelSynchronizeShoppingList(r);
		case "deleteSynchronizeFeedBack": return deleteSynchronizeFeedBack(r);
		case "shareShoppingListInstance": return shareList(r, false);
		case "shareSynchronizeShoppingListInstance": return shareList(r, true);
		case "getInShopProductInfoListByIds": return getInShopProductInfoListByIds(r);
		// 推送消息
		case "getPushMsgInfoList": return getPushMsgInfoList(r);
		case "setPushMssageReaded": return received("readFlag", r);
		// 配置、版本、更新状态、短链接
		case "getConfig": return getConfig(r);
		case "getLatestVersion": return getLatestVersion(r);
		case "getStatusUpdate": return getStatusUpdate(r);
		case "getSinaUrl": return getSinaUrl(r);
		// 反馈、日志
		case "operatFeelBack": return received("feedback", r);
		case "addLogInfo": return received("log", r);
		default:
			// Unknown names are answered inside the XML with status 404, still over HTTP 200.
			return fail("404", "未知接口: " + r.name);
		}
	}

	/** Requests whose content is only kept (feedback, logs, ad actions, read flags), readable via admin. */
	String received(String sKind, Req r) {
		// Nothing is done with these requests; each is stored with its kind, header mac and time,
		// and /admin/received?kind=... reads it back.
		Map<String, String> m = new LinkedHashMap<String, String>(r.p);
		m.put("kind", sKind);
		m.put("headerMac", r.h.containsKey("mac") ? r.h.get("mac") : "");
		m.put("time", now());
		m_lReceived.add(m);
		return ok().end();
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
		// Parts are compared as numbers, with missing parts counted as 0 and non-digits stripped:
		// "1.2" against "1.10" gives 2 < 10, so -1; "1.2" and "1.2.0" are equal.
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
		// The forced upgrade (status 301) is checked before the user lookup, so an old client
		// never gets a user record.
		if (sVersion != null && sVersion.length() > 0 && compareVersion(sVersion, setting("forceBelowVersion")) < 0) {
			return new Xml().l("status", "301").l("message", "请升级到新版本").l("url", apkUrl(r.host)).end();
		}
		Map<String, String> u = user(sMac);
		// Any unknown mac becomes a user at first login, with a push id made from the mac without
		// colons.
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

	String getVerificationCode(Req r) {
		String sPhone = r.p("phone");
		if (!sPhone.matches("1[0-9]{10}")) {
			return fail("400", "手机号码格式不正确");
		}
		// No SMS leaves the server: the code is only logged and kept, and /admin/sms?phone=...
		// reads it.
		String sCode = String.format("%06d", new Random().nextInt(1000000));
		m_mSmsCodes.put(sPhone, sCode);
		log("SMS to " + sPhone + ": verification code " + sCode);
		return new Xml().l("status", "200").l("message", "验证码已发送").end();
	}

	String modifyPhone(Req r) {
		String sPhone = r.p("phone");
		String sCode = m_mSmsCodes.get(sPhone);
		if (sCode == null || !sCode.equals(r.p("verification_code"))) {
			return fail("401", "验证码错误");
		}
		Map<String, String> u = user(r.mac());
		if (u == null) {
			return fail("402", "用户不存在");
		}
		// The code is dropped only on success, so a wrong guess leaves the same code valid.
		m_mSmsCodes.remove(sPhone);
		u.put("phone", sPhone);
		return new Xml().l("status", "200").l("message", "手机号码已绑定").end();
	}

	String modifyUserInfo(Req r) {
		Map<String, String> u = userById(r.p("userId"));
		if (u == null) {
			return fail("402", "用户不存在");
		}
		u.put("username", r.p("name"));
		if (r.p.containsKey("sex")) {
			u.put("sex", r.p("sex"));
		}
		u.put("birthday", r.p("birthday"));
		u.put("phone", r.p("phone"));
		u.put("mail", r.p("email"));
		u.put("signature", r.p("signature"));
		Map<String, String> shop = row("shops", "shopId", r.p("shop_id"));
		u.put("my_shop_id", shop == null ? "" : shop.get("shopId"));
		if (shop != null) {
			u.put("my_city", shop.get("city"));
		}
		return new Xml().l("status", "200").l("message", "用户信息已保存").end();
	}

	// ---------------------------------------------------------------- shops, maps, navigation

	/** Shop of the request: the body's shop parameter, else the curShopId header. */
	String shopId(Req r) {
		for (String k : new String[] { "shop_id", "shopid", "shopId" }) {
			if (r.p(k).length() > 0) {
				return r.p(k);
			}
		}
		String s = r.h.get("curshopid");
		// Without a shop parameter or header the shop is "10", the same default that /admin/touch
		// uses.
		return s == null || s.length() == 0 ? "10" : s;
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Shops sorted by distance from latitude/longitude when the request gives them. */
	List<Map<String, String>> shopsNear(Req r, String sCity) {
		List<Map<String, String>> shops = new ArrayList<Map<String, String>>();
		for (Map<String, String> s : t("shops")) {
			if (sCity == null || sCity.length() == 0 || sCity.equals(s.get("city"))) {
				shops.add(s);
			}
		}
		if (r.p("latitude").length() > 0 && r.p("longitude").length() > 0) {
			final double lat = dbl(r.p("latitude"));
			final double lng = dbl(r.p("longitude"));
			// Distance here is the plain difference of degrees (hypot of latitude and longitude),
			// not metres; it only orders the shops.
			Collections.sort(shops, Comparator.comparingDouble((Map<String, String> s) ->
					Math.hypot(dbl(s.get("latitude")) - lat, dbl(s.get("longitude")) - lng)));
		}
		return shops;
	}

	void shopInfo(Xml x, Map<String, String> s) {
		x.o("shopInfo").l("shopId", s.get("shopId")).l("shopName", s.get("shopName")).l("longitude", s.get("longitude"))
				.l("latitude", s.get("latitude")).l("telephone", s.get("telephone")).l("address", s.get("address"))
				.l("haveShopMap", s.get("haveShopMap")).c("shopInfo");
	}

	String getCityAndShopList(Req r) {
		Xml x = ok().o("cityList");
		List<String> cities = new ArrayList<String>();
		for (Map<String, String> c : t("cities")) {
			cities.add(c.get("name"));
		}
		// 请求的城市排在前面
		if (cities.remove(r.p("city"))) {
			cities.add(0, r.p("city"));
		}
		for (String sCity : cities) {
			List<Map<String, String>> shops = shopsNear(r, sCity);
			x.o("city").l("name", sCity).o("shopList", "totalCount", String.valueOf(shops.size()));
			for (Map<String, String> s : shops) {
				shopInfo(x, s);
			}
			x.c("shopList").c("city");
		}
		return x.c("cityList").end();
	}

	String getShopList(Req r) {
		Xml x = ok().o("list");
		for (Map<String, String> s : shopsNear(r, r.p("city"))) {
			shopInfo(x, s);
		}
		return x.c("list").end();
	}

	String stamp(String sKind, String sShop) {
		String s = m_mStamps.get(sKind + "_" + sShop);
		// Until /admin/touch sets a stamp, each data set has the same fixed stamp, so
		// getStatusUpdate reports true only for a stamp the client doesn't hold.
		return s == null ? "20261201000000" : s;
	}

	String getMapByShopId(Req r) {
		Map<String, String> shop = row("shops", "shopId", r.p("shopid"));
		if (shop == null) {
			return fail("404", "卖场不存在");
		}
		Xml x = ok().l("shopname", shop.get("shopName")).o("mapList", "timestamp", stamp("map", shop.get("shopId")));
		for (Map<String, String> m : t("maps")) {
			if (m.get("shopid").equals(shop.get("shopId"))) {
				x.o("mapinfo").l("id", m.get("id")).l("path", img(r, m.get("image"))).l("floor", m.get("floor"))
						.l("shopid", m.get("shopid")).l("name", m.get("name")).l("x", m.get("x")).l("y", m.get("y"))
						.l("angle", m.get("angle")).l("isdefault", m.get("isdefault")).c("mapinfo");
			}
		}
		return x.c("mapList").end();
	}

	String getShopArea(Req r) {
		Xml x = ok().o("list").o("areas");
		for (Map<String, String> a : t("areas")) {
			if (a.get("mapid").equals(r.p("mapid"))) {
				x.o("areainfo").l("areaid", a.get("areaid")).l("areaname", a.get("areaname")).l("areaxy", a.get("areaxy"))
						.l("areacolor", a.get("areacolor")).l("charxy", a.get("charxy")).l("ispromotion", a.get("ispromotion"))
						.c("areainfo");
			}
		}
		return x.c("areas").c("list").end();
	}

	Map<String, String> position(String sMac) {
		return m_mPositions.get(sMac.toLowerCase(Locale.US));
	}

	String getLocationByMac(Req r) {
		Xml x = ok();
		Map<String, String> pos = position(r.mac());
		Map<String, String> map = pos == null ? null : row("maps", "id", pos.get("mapid"));
		if (map != null && map.get("shopid").equals(r.p("shopid"))) {
			x.o("locationInfo").l("floor", map.get("floor")).l("x", pos.get("x")).l("y", pos.get("y"))
					.l("circlescope", pos.get("circlescope")).c("locationInfo");
		}
		return x.end();
	}

	/** The area a navigation goes to: the area id, else the first area of the shop holding the category's products. */
	Map<String, String> targetArea(Req r, String sShop) {
		if (r.p("areaid").length() > 0) {
			return row("areas", "areaid", r.p("areaid"));
		}
		String sCategory = r.p("categoryid");
		if (sCategory.length() == 0) {
			return null;
		}
		for (Map<String, String> p : t("products")) {
			if (sCategory.equals(p.get("categoryId")) || sCategory.equals(parentOf(p.get("categoryId")))) {
				String sArea = areaInShop(p, sShop);
				if (sArea.length() > 0) {
					return row("areas", "areaid", sArea);
				}
			}
		}
		return null;
	}

	/** Route or compass answer from the device's position to the target area. */
	String navigation(Req r, boolean bCompass) {
		Map<String, String> pos = position(r.mac());
		Map<String, String> here = pos == null ? null : row("maps", "id", pos.get("mapid"));
		if (here == null) {
			return fail("404", "无法定位您的位置");
		}
		Map<String, String> area = targetArea(r, here.get("shopid"));
		Map<String, String> there = area == null ? null : row("maps", "id", area.get("mapid"));
		if (there == null || !there.get("shopid").equals(here.get("shopid"))) {
			return fail("404", "本店没有找到目标区域");
		}
		String[] xy = area.get("charxy").split(",");
		double dx = dbl(xy[0]) - dbl(pos.get("x"));
		double dy = dbl(xy[1]) - dbl(pos.get("y"));
		String sCode;
		String sAlert;
		// No route is computed. A different floor gives code 2. A distance within max(2,
		// circlescope) of the area's charxy gives 1, else 0. From (0,0) with circlescope 3 to
		// (3,4), the distance is 5, so code 0.
		if (!there.get("floor").equals(here.get("floor"))) {
			sCode = "2";
			sAlert = "请乘电梯前往" + there.get("floor") + "层" + area.get("areaname");
		} else if (Math.hypot(dx, dy) <= Math.max(2, dbl(pos.get("circlescope")))) {
			sCode = "1";
			sAlert = "您已到达" + area.get("areaname");
		} else {
			sCode = "0";
			sAlert = "前往" + area.get("areaname");
		}
		String sCurrent = pos.get("x") + "," + pos.get("y") + "," + here.get("floor");
		String sTarget = area.get("charxy") + "," + there.get("floor");
		Xml x = ok().o("getNavigationInfo").l("currentPosition", sCurrent).l("targetPosition", sTarget);
		if (bCompass) {
			x.l("angle", here.get("angle"));
		} else {
			// positionList is just the two end points, device then target; there is no path
			// through the map.
			x.l("positionList", pos.get("x") + "," + pos.get("y") + ";" + area.get("charxy")).l("circlescope", pos.get("circlescope"));
		}
		return x.l("code", sCode).l("alertMsg", sAlert).c("getNavigationInfo").end();
	}

	String getNearestAreaByIds(Req r) {
		Map<String, String> pos = position(r.mac());
		Map<String, String> here = pos == null ? null : row("maps", "id", pos.get("mapid"));
		Map<String, String> best = null;
		double dBest = Double.MAX_VALUE;
		for (String sId : r.p("areaIds").split(",")) {
			Map<String, String> a = row("areas", "areaid", sId.trim());
			if (a == null) {
				continue;
			}
			Map<String, String> m = row("maps", "id", a.get("mapid"));
			double d = 0;
			if (here != null) {
				String[] xy = a.get("charxy").split(",");
				d = Math.hypot(dbl(xy[0]) - dbl(pos.get("x")), dbl(xy[1]) - dbl(pos.get("y")))
						+ (m.get("floor").equals(here.get("floor")) ? 0 : 10000);
			}
			if (best == null || d < dBest) {
				best = a;
				dBest = d;
			}
		}
		if (best == null) {
			return fail("404", "没有找到区域");
		}
		Map<String, String> m = row("maps", "id", best.get("mapid"));
		return ok().o("areainfo").l("areaid", best.get("areaid")).l("areaxy", best.get("areaxy")).l("areaname", best.get("areaname"))
				.l("mapid", best.get("mapid")).l("floor", m.get("floor")).c("areainfo").end();
	}

	String getShopAreaReInfos(Req r) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : t("products")) {
			if (("," + p.get("areas") + ",").contains("," + r.p("areaId") + ",")) {
				found.add(p);
			}
		}
		return productList(r, found, shopId(r), null, true);
	}

	// ---------------------------------------------------------------- products

	String parentOf(String sCategory) {
		Map<String, String> c = row("categories", "categoryId", sCategory);
		return c == null ? "" : c.get("parentId");
	}

	/** The product's area inside the shop, or "". */
	String areaInShop(Map<String, String> p, String sShop) {
		for (String sArea : p.get("areas").split(",")) {
			Map<String, String> a = row("areas", "areaid", sArea);
			Map<String, String> m = a == null ? null : row("maps", "id", a.get("mapid"));
			if (m != null && m.get("shopid").equals(sShop)) {
				return sArea;
			}
		}
		return "";
	}

	boolean inLists(String sMac, String sProductId) {
		for (ShopList l : m_mLists.values()) {
			if (!l.deleted && (sMac.equalsIgnoreCase(l.owner) || sMac.equalsIgnoreCase(l.partner))) {
				for (Map<String, String> p : l.products) {
					if (sProductId.equals(p.get("productId"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** One product with every field the list and detail parsers read. */
	void product(Xml x, Req r, Map<String, String> p, String sShop, String sDmCategory, boolean bDetail) {
		String sArea = areaInShop(p, sShop);
		Map<String, String> area = row("areas", "areaid", sArea);
		Map<String, String> cat = row("categories", "categoryId", p.get("categoryId"));
		// endDate and today are both yyyy-MM-dd strings, so string order is date order.
		boolean bExceed = p.get("endDate").compareTo(now().substring(0, 10)) < 0;
		x.o("productInfo").l("productId", p.get("productId")).l("productNo", p.get("productNo"))
				.l("productCode", p.get("productNo")).l("productName", p.get("productName"))
				.l("productPrice", p.get("productPrice")).l("productUnit", p.get("productUnit"))
				.l("productScale", p.get("productScale")).l("productDescription", p.get("description"))
				.l("productPromotion", p.get("promotion")).l("productStartDate", p.get("startDate"))
				.l("productEndDate", p.get("endDate")).l("productIcon", img(r, p.get("icon")))
				.l("productCategoryId", p.get("categoryId")).l("productCategoryName", cat == null ? "其他" : cat.get("categoryName"))
				.l("proResource", "1").l("isInShoppingCart", inLists(r.mac(), p.get("productId")) ? "1" : "0")
				.l("productMapId", area == null ? "0" : area.get("mapid")).l("productAreaId", area == null ? "0" : sArea)
				.l("productMap", area == null ? "0" : area.get("mapid")).l("productArea", area == null ? "0" : sArea)
				.l("areaname", area == null ? "本店暂无" : area.get("areaname")).l("isExist", area == null ? "0" : "1")
				.l("isExceed", bExceed ? "1" : "0").l("link", httpBase(r.host) + "/store/interface/productURL.do?id=" + p.get("productId"))
				.l("productDmCategoryId", sDmCategory == null ? "0" : sDmCategory).l("productDmCategoryOrder", "1");
		if (bDetail) {
			x.o("imageList");
			for (String sImage : p.get("images").split(",")) {
				x.l("image", img(r, sImage));
			}
			x.c("imageList");
		}
		x.c("productInfo");
	}

	static int intParam(Req r, String sKey, int iDefault) {
		try {
			return Integer.parseInt(r.p(sKey));
		} catch (Exception e) {
			return iDefault;
		}
	}

	/** Sorts by order_by ("p.NAME_ASC", "p.PRICE_DESC", "p.CATEGORY_ASC"), pages with curr_page/page_size, answers the list. */
	String productList(Req r, List<Map<String, String>> products, String sShop, Map<String, String> dmCategories, boolean bCommonInfo) {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(products);
		String sOrder = r.p("order_by");
		Comparator<Map<String, String>> cmp = null;
		if (sOrder.startsWith("p.NAME")) {
			cmp = Comparator.comparing((Map<String, String> p) -> p.get("productName"));
		} else if (sOrder.startsWith("p.PRICE")) {
			cmp = Comparator.comparingDouble((Map<String, String> p) -> dbl(p.get("productPrice")));
		} else if (sOrder.startsWith("p.CATEGORY")) {
			cmp = Comparator.comparing((Map<String, String> p) -> p.get("categoryId"));
		}
		if (cmp != null) {
			Collections.sort(all, sOrder.endsWith("_DESC") ? cmp.reversed() : cmp);
		}
		int iPage = Math.max(1, intParam(r, "curr_page", 1));
		int iSize = intParam(r, "page_size", -1);
		if (iSize <= 0) {
			iSize = Math.max(1, all.size());
		}
		// With 25 products, page_size 10 and curr_page 3, the page holds items 20 to 24. A page
		// past the end is empty. With no page_size everything is one page.
		int iFrom = Math.min(all.size(), (iPage - 1) * iSize);
		int iTo = Math.min(all.size(), iFrom + iSize);
		String sTotal = String.valueOf(all.size());
		Xml x = ok();
		if (bCommonInfo) {
			x.o("commonInfo").l("totalCount", sTotal).l("curr_page", String.valueOf(iPage)).c("commonInfo");
		}
		x.o("list", "totalCount", sTotal, "curr_page", String.valueOf(iPage), "page_size", String.valueOf(iSize),
				"orderBy", sOrder.replaceAll("_(ASC|DESC)$", ""), "orderDirection", sOrder.endsWith("_DESC") ? "DESC" : "ASC");
		for (Map<String, String> p : all.subList(iFrom, iTo)) {
			product(x, r, p, sShop, dmCategories == null ? null : dmCategories.get(p.get("productId")), false);
		}
		return x.c("list").end();
	}

	/** Second-level categories with products sold in the shop (all products when shop is null), by parent. */
	String getBaseProductCategory(Req r) {
		String sShop = shopId(r);
		Xml x = ok().o("list");
		for (Map<String, String> top : t("categories")) {
			if (top.get("parentId").length() > 0) {
				continue;
			}
			List<Map<String, String>> seconds = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : t("categories")) {
				if (c.get("parentId").equals(top.get("categoryId")) && count(c.get("categoryId"), sShop, null) > 0) {
					seconds.add(c);
				}
			}
			if (seconds.isEmpty()) {
				continue;
			}
			x.o("productCategoryInfo").l("categoryId", top.get("categoryId")).l("categoryName", top.get("categoryName"))
					.l("icon", img(r, top.get("icon"))).o("secondList");
			for (Map<String, String> c : seconds) {
				x.o("secondInfo").l("secondId", c.get("categoryId")).l("secondName", c.get("categoryName")).c("secondInfo");
			}
			x.c("secondList").c("productCategoryInfo");
		}
		return x.c("list").end();
	}

	/** Products of a category (top or second level), sold in the shop and, when dm is given, in that DM. */
	List<Map<String, String>> inCategory(String sCategory, String sShop, String sDm) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : t("products")) {
			boolean bCat = sCategory == null || sCategory.length() == 0 || sCategory.equals(p.get("categoryId")) || sCategory.equals(parentOf(p.get("categoryId")));
			if (bCat && (sShop == null || areaInShop(p, sShop).length() > 0) && (sDm == null || dmCategoryOf(sDm, p.get("productId")) != null)) {
				found.add(p);
			}
		}
		return found;
	}

	int count(String sCategory, String sShop, String sDm) {
		return inCategory(sCategory, sShop, sDm).size();
	}

	String getBaseProductList(Req r) {
		String sShop = shopId(r);
		return productList(r, inCategory(r.p("categoryId"), sShop, null), sShop, null, false);
	}

	/** Categories of a DM's products with their counts (shop from the curShopId header). */
	String getProductCategory(Req r) {
		String sDm = r.p("dmid");
		String sShop = shopId(r);
		Xml x = ok().o("list", "timestamp", stamp("pcategory", sShop));
		for (Map<String, String> top : t("categories")) {
			if (top.get("parentId").length() > 0 || count(top.get("categoryId"), null, sDm) == 0) {
				continue;
			}
			x.o("productCategoryInfo").l("categoryId", top.get("categoryId")).l("categoryName", top.get("categoryName"))
					.l("count", String.valueOf(count(top.get("categoryId"), null, sDm))).l("icon", img(r, top.get("icon"))).o("secondList");
			for (Map<String, String> c : t("categories")) {
				if (c.get("parentId").equals(top.get("categoryId")) && count(c.get("categoryId"), null, sDm) > 0) {
					x.o("secondInfo").l("secondId", c.get("categoryId")).l("secondName", c.get("categoryName"))
							.l("secondCount", String.valueOf(count(c.get("categoryId"), null, sDm))).c("secondInfo");
				}
			}
			x.c("secondList").c("productCategoryInfo");
		}
		return x.c("list").end();
	}

	String getProductInfo(Req r) {
		Map<String, String> p = row("products", "productId", r.p("product_id"));
		if (p == null) {
			return fail("404", "商品不存在");
		}
		Xml x = ok();
		product(x, r, p, shopId(r), null, true);
		return x.end();
	}

	/** Whether a text matches a product: name, number or keywords contain it (case-insensitive). */
	static boolean matches(Map<String, String> p, String sText) {
		String s = sText.trim().toLowerCase(Locale.ROOT);
		return s.length() > 0 && (p.get("productName").toLowerCase(Locale.ROOT).contains(s) || p.get("productNo").contains(s)
				|| p.get("keywords").toLowerCase(Locale.ROOT).contains(s));
	}

	List<Map<String, String>> search(String sText) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : t("products")) {
			if (matches(p, sText)) {
				found.add(p);
			}
		}
		return found;
	}

	String searchProAndKey(Req r) {
		String sText = r.p("productName").trim();
		List<Map<String, String>> found = search(sText);
		// 关键词提示: 商品关键词中包含输入文字的，附其商品的分类
		Map<String, Map<String, String>> keys = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> p : found) {
			for (String k : p.get("keywords").split(",")) {
				if (sText.length() > 0 && k.toLowerCase(Locale.ROOT).contains(sText.toLowerCase(Locale.ROOT))) {
					if (!keys.containsKey(k)) {
						keys.put(k, new LinkedHashMap<String, String>());
					}
					Map<String, String> c = row("categories", "categoryId", p.get("categoryId"));
					keys.get(k).put(c.get("categoryId"), c.get("categoryName"));
				}
			}
		}
		String sList = productList(r, found, shopId(r), null, false);
		StringBuilder b = new StringBuilder("<keyList>\n");
		for (Map.Entry<String, Map<String, String>> e : keys.entrySet()) {
			b.append("<keywordInfo>\n<keyword>").append(esc(e.getKey())).append("</keyword>\n<categoryList>\n");
			for (Map.Entry<String, String> c : e.getValue().entrySet()) {
				b.append("<category>\n<categoryId>").append(esc(c.getKey())).append("</categoryId>\n<categoryName>")
						.append(esc(c.getValue())).append("</categoryName>\n</category>\n");
			}
			b.append("</categoryList>\n</keywordInfo>\n");
		}
		b.append("</keyList>\n");
		int i = sList.indexOf("<list ");
		// The keyword list is spliced into the finished answer just before its <list element.
		return sList.substring(0, i) + b + sList.substring(i);
	}

	// ---------------------------------------------------------------- DM

	String dmCategoryOf(String sDm, String sProductId) {
		for (Map<String, String> d : t("dmproducts")) {
			if (d.get("dmId").equals(sDm) && d.get("productId").equals(sProductId)) {
				return d.get("dmCategoryId");
			}
		}
		return null;
	}

	String getDmList(Req r) {
		String sShop = shopId(r);
		Xml x = ok().o("list", "timestamp", stamp("dm", sShop));
		String sToday = now().substring(0, 10);
		for (Map<String, String> d : t("dms")) {
			if (!d.get("shopId").equals(sShop) || d.get("dmEndDate").compareTo(sToday) < 0) {
				continue;
			}
			// remainDays counts today as well, so a DM ending today shows 1.
			long lDays = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(sToday), java.time.LocalDate.parse(d.get("dmEndDate")));
			x.o("dmInfo").l("dmId", d.get("dmId")).l("dmTitle", d.get("dmTitle")).l("dmDescription", d.get("dmDescription"))
					.l("dmStartDate", d.get("dmStartDate")).l("dmEndDate", d.get("dmEndDate")).l("dmType", d.get("dmType"))
					.l("remainDays", String.valueOf(lDays + 1)).l("dmImage", img(r, d.get("image"))).c("dmInfo");
		}
		return x.c("list").end();
	}

	String getDmCategory(Req r) {
		Xml x = ok().o("list");
		for (Map<String, String> c : t("dmcategories")) {
			int n = 0;
			for (Map<String, String> d : t("dmproducts")) {
				if (d.get("dmId").equals(r.p("dm_id")) && d.get("dmCategoryId").equals(c.get("dmCategoryId"))) {
					n++;
				}
			}
			if (n > 0) {
				x.o("dmCategoryInfo", "products_size", String.valueOf(n)).l("dmCategoryId", c.get("dmCategoryId"))
						.l("dmCategoryName", c.get("dmCategoryName")).c("dmCategoryInfo");
			}
		}
		return x.c("list").end();
	}

	String getDmProductList(Req r) {
		String sShop = shopId(r);
		String sDm = r.p("dm_id");
		if (sDm.length() == 0) {
			// 按商品名搜索
			return productList(r, search(r.p("productName")), sShop, null, false);
		}
		Map<String, String> dmCats = new LinkedHashMap<String, String>();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : inCategory(r.p("categoryId"), null, sDm)) {
			String sDmCat = dmCategoryOf(sDm, p.get("productId"));
			if (r.p("dmCategoryId").length() == 0 || r.p("dmCategoryId").equals(sDmCat)) {
				found.add(p);
				dmCats.put(p.get("productId"), sDmCat);
			}
		}
		return productList(r, found, sShop, dmCats, false);
	}

	// ---------------------------------------------------------------- ads, message contents

	void advInfo(Xml x, Req r, Map<String, String> a, boolean bFull) {
		x.o("advInfo").l("advId", a.get("advId"));
		if (bFull) {
			x.l("advType", a.get("advType")).l("advReturnType", a.get("advReturnType"));
		}
		x.l("advTitle", a.get("advTitle")).l("advDescription", a.get("advDescription"));
		if (bFull) {
			x.l("advStartDate", a.get("advStartDate")).l("advEndDate", a.get("advEndDate")).l("advWapUrl", a.get("advWapUrl"));
		}
		x.l("advImgge", img(r, a.get("image"))).c("advInfo");
	}

	String getAdvList(Req r) {
		String sShop = shopId(r);
		int iSize = intParam(r, "size", 5);
		Xml x = ok().o("list", "timestamp", stamp("adv", sShop));
		int n = 0;
		for (Map<String, String> a : t("ads")) {
			// n counts only the ads of this shop (or of no shop), so at most size of them (5 by
			// default) are sent.
			if ((a.get("shopId").length() == 0 || a.get("shopId").equals(sShop)) && n++ < iSize) {
				advInfo(x, r, a, true);
			}
		}
		return x.c("list").end();
	}

	String getAdvInfo(Req r) {
		Map<String, String> a = row("ads", "advId", r.p("adv_id"));
		if (a == null) {
			return fail("404", "广告不存在");
		}
		Xml x = ok();
		advInfo(x, r, a, true);
		return x.end();
	}

	List<Map<String, String>> productsOf(String sIds) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (String sId : sIds.split(",")) {
			Map<String, String> p = row("products", "productId", sId.trim());
			if (p != null) {
				found.add(p);
			}
		}
		return found;
	}

	/** List mode (paged, with curr_page) or detail mode (the ad's first product). */
	String getAdvInfoList(Req r) {
		Map<String, String> a = row("ads", "advId", r.p("adv_id"));
		if (a == null) {
			return fail("404", "广告不存在");
		}
		List<Map<String, String>> products = productsOf(a.get("products"));
		if (r.p.containsKey("curr_page")) {
			return productList(r, products, shopId(r), null, false);
		}
		if (products.isEmpty()) {
			return fail("404", "广告没有商品");
		}
		Xml x = ok();
		product(x, r, products.get(0), shopId(r), null, true);
		return x.end();
	}

	String getMessageContent(Req r) {
		Map<String, String> m = row("messages", "messageContentId", r.p("messageContentId"));
		if (m == null) {
			return fail("404", "消息内容不存在");
		}
		String sShop = shopId(r);
		if ("adv".equals(m.get("kind"))) {
			Map<String, String> a = row("ads", "advId", m.get("target"));
			Xml x = ok();
			advInfo(x, r, a, true);
			return x.end();
		}
		List<Map<String, String>> products = productsOf(m.get("target"));
		if (r.p.containsKey("curr_page") || "list".equals(m.get("kind"))) {
			return productList(r, products, sShop, null, false);
		}
		Xml x = ok();
		product(x, r, products.get(0), sShop, null, true);
		return x.end();
	}

	// ---------------------------------------------------------------- shopping lists

	static final String[] LIST_FIELDS = { "name", "createDate", "shoppingListType", "serverModifyTime" };
	static final String[] PRODUCT_FIELDS = { "productIsSelected", "productIsCustom", "productId", "productName", "productPrice",
			"productQuantity", "productUnit", "productRemark", "category_id", "categoryName", "isInShop", "sourceType", "sourceId" };

	/** Leaf text of the first &lt;tag&gt; in a request XML fragment (values may be unescaped), or "". */
	static String leaf(String sXml, String sTag) {
		Matcher m = Pattern.compile("<" + sTag + ">(.*?)</" + sTag + ">", Pattern.DOTALL).matcher(sXml);
		return m.find() ? unesc(m.group(1).trim()) : "";
	}

	/** The blocks &lt;tag attrs&gt;...&lt;/tag&gt;: [attributes, body] each. */
	static List<String[]> blocks(String sXml, String sTag) {
		List<String[]> out = new ArrayList<String[]>();
		Matcher m = Pattern.compile("<" + sTag + "(\\s[^>]*)?>(.*?)</" + sTag + ">", Pattern.DOTALL).matcher(sXml);
		while (m.find()) {
			out.add(new String[] { m.group(1) == null ? "" : m.group(1), m.group(2) });
		}
		return out;
	}

	static String attr(String sAttrs, String sName) {
		Matcher m = Pattern.compile(sName + "\\s*=\\s*\"([^\"]*)\"").matcher(sAttrs);
		return m.find() ? m.group(1) : "";
	}

	boolean canSee(ShopList l, String sMac) {
		return !l.deleted && (sMac.equalsIgnoreCase(l.owner) || sMac.equalsIgnoreCase(l.partner));
	}

	/** The list sId as the phone sMac has it (its own or the one it syncs), else any list under that id. */
	ShopList list(String sId, String sMac) {
		ShopList any = null;
		for (ShopList l : m_mLists.values()) {
			if (l.id.equals(sId)) {
				if (sMac.equalsIgnoreCase(l.owner) || sMac.equalsIgnoreCase(l.partner)) {
					return l;
				}
				any = l;
			}
		}
		return any;
	}

	/** A copy of l, its fields and products, under the id sId for the phone sOwner. */
	static ShopList copy(ShopList l, String sId, String sOwner) {
		ShopList out = new ShopList();
		out.id = sId;
		out.owner = sOwner;
		out.f.putAll(l.f);
		for (Map<String, String> p : l.products) {
			out.products.add(new LinkedHashMap<String, String>(p));
		}
		return out;
	}

	String other(ShopList l, String sMac) {
		return sMac.equalsIgnoreCase(l.owner) ? l.partner : l.owner;
	}

	/** One list as [ShoppingListRecord], seen from the device sMac. */
	void listRecord(Xml x, Req r, ShopList l, String sMac) {
		String sOther = other(l, sMac);
		Map<String, String> me = user(sMac);
		Map<String, String> them = sOther == null ? null : user(sOther);
		String sType = sOther != null ? "3" : l.f.get("shoppingListType");
		x.o("shoppingInfos").l("id", l.id).l("name", l.f.get("name")).l("createDate", l.f.get("createDate"))
				.l("shoppingListType", sType.length() == 0 ? "1" : sType).l("userId", me == null ? "" : me.get("userId"))
				.l("targetShareName", them == null ? "" : them.get("username")).l("targetShareId", them == null ? "" : them.get("userId"))
				.l("serverModifyTime", l.f.get("serverModifyTime")).o("productlist");
		int i = 1;
		for (Map<String, String> p : l.products) {
			Map<String, String> catalogue = row("products", "productId", p.get("productId"));
			String sArea = p.get("category_id");
			if (sArea == null || sArea.length() == 0 || "null".equals(sArea)) {
				sArea = catalogue == null ? "0" : areaInShop(catalogue, shopId(r));
				sArea = sArea.length() == 0 ? "0" : sArea;
			}
			x.o("productInfo").l("productOrder", String.valueOf(i++)).l("productIsSelected", p.get("productIsSelected"))
					.l("productIsCustom", p.get("productIsCustom")).l("productId", p.get("productId"))
					.l("productName", p.get("productName")).l("productPrice", p.get("productPrice").length() == 0 ? "0" : p.get("productPrice"))
					.l("productQuantity", p.get("productQuantity")).l("productUnit", p.get("productUnit"))
					.l("productRemark", p.get("productRemark")).l("category_id", sArea)
					.l("productIcon", img(r, catalogue == null ? "custom.png" : catalogue.get("icon")))
					.l("categoryName", p.get("categoryName")).c("productInfo");
		}
		x.c("productlist").c("shoppingInfos");
	}

	String getShoppingListArray(Req r) {
		String sMac = r.mac();
		// 客户端已有的清单及其修改时间(requestXml方式)
		Map<String, String> known = new LinkedHashMap<String, String>();
		for (String[] b : blocks(r.p("requestXml"), "shoppingInfos")) {
			known.put(leaf(b[1], "id"), leaf(b[1], "serverModifyTime"));
		}
		Xml x = ok().l("time_stamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())).o("shoppingList");
		for (ShopList l : m_mLists.values()) {
			if (!canSee(l, sMac)) {
				continue;
			}
			String sKnown = known.get(l.id);
			// A list is sent only when the client doesn't hold it or holds an older
			// serverModifyTime; the now() format keeps string order equal to time order.
			if (sKnown == null || sKnown.compareTo(l.f.get("serverModifyTime")) < 0) {
				listRecord(x, r, l, sMac);
			}
		}
		return x.c("shoppingList").end();
	}

	/** Stores the lists a device uploads; per list code 200 saved, 204 the server's copy is newer, 205 deleted on the server, 202 not this device's. */
	String synchronizeShoppingList(Req r) {
		String sXml = r.p("requestXml");
		List<String[]> syncInfo = blocks(sXml, "syncInfo");
		String sMac = syncInfo.isEmpty() ? "" : attr(syncInfo.get(0)[0], "mac");
		if (sMac.length() == 0) {
			sMac = r.mac();
		}
		Xml x = ok().o("resultList");
		for (String[] b : blocks(sXml, "shoppingInfo")) {
			String sOp = attr(b[0], "operation");
			String sId = leaf(b[1], "id");
			ShopList l = list(sId, sMac);
			String sCode = "200";
			String sTime = now();
			// Checks run in a fixed order: a list of other phones (202), then one deleted on the
			// server (205), then a delete, then a newer server copy (204), else save. A deleted
			// list is never revived by an upload.
			if (l != null && !l.deleted && !sMac.equalsIgnoreCase(l.owner) && !sMac.equalsIgnoreCase(l.partner)) {
				sCode = "202";
				sTime = l.f.get("serverModifyTime");
			} else if (l != null && l.deleted) {
				sCode = "205";
				sTime = l.f.get("serverModifyTime");
			} else if ("delete".equals(sOp)) {
				if (l != null) {
					l.deleted = true;
					l.f.put("serverModifyTime", sTime);
					notifyOther(l, sMac, "11", "对方删除了同步清单");
				}
			} else if (l != null && !"add".equals(sOp) && leaf(b[1], "serverModifyTime").compareTo(l.f.get("serverModifyTime")) < 0) {
				sCode = "204";
				sTime = l.f.get("serverModifyTime");
			} else {
				if (l == null) {
					l = new ShopList();
					l.id = sId;
					l.owner = sMac;
					m_mLists.put(sId, l);
				}
				for (String k : LIST_FIELDS) {
					l.f.put(k, leaf(b[1], k));
				}
				l.f.put("serverModifyTime", sTime);
				// Saving replaces all products with the uploaded ones; nothing is merged.
				l.products.clear();
				for (String[] pb : blocks(b[1], "productInfo")) {
					Map<String, String> p = new LinkedHashMap<String, String>();
					for (String k : PRODUCT_FIELDS) {
						p.put(k, leaf(pb[1], k));
					}
					l.products.add(p);
				}
				notifyOther(l, sMac, "8", "同步清单已更新");
			}
			x.o("result").l("shoppingListId", sId).l("code", sCode).l("serverModifyTime", sTime).c("result");
		}
		return x.c("resultList").end();
	}

	/** Push to the other device of a synced list: "listId,name of who acted,time". */
	void notifyOther(ShopList l, String sMac, String sType, String sMsg) {
		String sOther = other(l, sMac);
		if (sOther == null) {
			return;
		}
		Map<String, String> me = user(sMac);
		push(sOther, sType, l.id + "," + (me == null ? "" : me.get("username")) + "," + l.f.get("serverModifyTime"), sMsg, "");
	}

	String getShoppingListInstance(Req r) {
		ShopList l = list(r.p("shoppingList_id"), r.mac());
		if (l == null || !canSee(l, r.mac())) {
			return fail("404", "清单不存在");
		}
		Xml x = ok();
		listRecord(x, r, l, r.mac());
		return x.end();
	}

	String deleteShoppingListInstance(Req r) {
		ShopList l = list(r.p("id"), r.mac());
		if (l == null || !canSee(l, r.mac())) {
			// 服务器上已没有该清单
			return new Xml().l("status", "203").l("message", "清单已删除").l("id", r.p("id")).end();
		}
		l.deleted = true;
		l.f.put("serverModifyTime", now());
		notifyOther(l, r.mac(), "11", "对方删除了同步清单");
		return ok().l("id", l.id).end();
	}

	String cancelSynchronizeShoppingList(Req r) {
		ShopList l = list(r.p("id"), r.mac());
		if (l == null || !canSee(l, r.mac())) {
			return fail("404", "清单不存在");
		}
		l.f.put("serverModifyTime", now());
		notifyOther(l, r.mac(), "9", "对方取消了清单同步");
		// 两部手机各留一份同一id的清单：同步的一方得到自己的副本
		if (l.partner != null) {
			m_mLists.put(l.id + "/" + l.partner.toLowerCase(Locale.US), copy(l, l.id, l.partner));
		}
		l.partner = null;
		return ok().l("serverModifyTime", l.f.get("serverModifyTime")).end();
	}

	/** After the partner deleted a synced list: flag 1 drop it, flag 2 keep it as this device's own list. */
	String deleteSynchronizeFeedBack(Req r) {
		received("syncFeedback", r);
		ShopList l = list(r.p("id"), r.mac());
		if ("2".equals(r.p("flag")) && l != null) {
			l.deleted = false;
			l.owner = r.mac();
			l.partner = null;
		}
		return ok().end();
	}

	/** Share link opened: a copy for mac_to (type 2), or the same list synced with mac_to (type 3). */
	String shareList(Req r, boolean bSync) {
		ShopList l = list(r.p("id"), r.p("mac_from"));
		if (l == null || !canSee(l, r.p("mac_from"))) {
			return fail("404", "分享的清单不存在");
		}
		String sTo = r.p("mac_to");
		if (sTo.equalsIgnoreCase(l.owner)) {
			return fail("403", "不能接受自己分享的清单");
		}
		ShopList out = l;
		if (bSync) {
			if (l.partner != null && !sTo.equalsIgnoreCase(l.partner)) {
				return fail("403", "该清单已与他人同步");
			}
			// 取消同步后留给接受方的副本由同步的清单取代
			m_mLists.remove(l.id + "/" + sTo.toLowerCase(Locale.US));
			l.partner = sTo;
			l.f.put("serverModifyTime", now());
			notifyOther(l, sTo, "8", "对方接受了清单同步");
		} else {
			out = copy(l, UUID.randomUUID().toString(), sTo);
			out.f.put("shoppingListType", "2");
			out.f.put("createDate", now());
			out.f.put("serverModifyTime", now());
			m_mLists.put(out.id, out);
			push(r.p("mac_from"), "7", out.id, "您分享的清单已被接收", "");
		}
		Xml x = ok();
		listRecord(x, r, out, sTo);
		return x.end();
	}

	String getInShopProductInfoListByIds(Req r) {
		String sShop = shopId(r);
		Xml x = ok().o("list");
		for (String sId : r.p("proIds").split(",")) {
			Map<String, String> p = row("products", "productId", sId.trim());
			String sArea = p == null ? "" : areaInShop(p, sShop);
			x.o("productInfo").l("productId", sId.trim()).l("isExist", sArea.length() > 0 ? "1" : "0");
			if (sArea.length() > 0) {
				Map<String, String> a = row("areas", "areaid", sArea);
				x.l("areaid", sArea).l("areaname", a.get("areaname")).l("mapid", a.get("mapid"));
			}
			x.c("productInfo");
		}
		for (String sId : r.p("customids").split(",")) {
			if (sId.trim().length() > 0) {
				x.o("productInfo").l("productId", sId.trim()).l("isExist", "0").c("productInfo");
			}
		}
		return x.c("list").end();
	}

	// ---------------------------------------------------------------- push messages

	static String pushXml(Map<String, String> m) {
		StringBuilder b = new StringBuilder("<pushMsg>\n");
		for (String k : new String[] { "msg", "type", "object", "msg_id", "validDate" }) {
			if (m.get(k) != null && m.get(k).length() > 0) {
				b.append('<').append(k).append('>').append(esc(m.get(k))).append("</").append(k).append(">\n");
			}
		}
		return b.append("</pushMsg>").toString();
	}

	/** Records a push message for a device and sends it over XMPP when prosody is there. */
	Map<String, String> push(String sMac, String sType, String sObject, String sMsg, String sValidDate) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("mac", sMac.toLowerCase(Locale.US));
		m.put("msg_id", String.valueOf(++m_iCounter));
		m.put("type", sType);
		m.put("object", sObject);
		m.put("msg", sMsg);
		m.put("validDate", sValidDate);
		m.put("time", String.valueOf(System.currentTimeMillis()));
		m_lPushMsgs.add(m);
		Map<String, String> u = user(sMac);
		// A mac with no user gets the same push id that login would give it.
		String sPushId = u != null ? u.get("push_id") : "jlf_" + sMac.toLowerCase(Locale.US).replace(":", "");
		m.put("push_id", sPushId);
		m.put("sent", String.valueOf(xmppSend(sPushId, pushXml(m))));
		return m;
	}

	/** Messages of types 2-6 for the device that it doesn't have yet (msgIds) and newer than time_stamp. */
	String getPushMsgInfoList(Req r) {
		String sMac = r.mac().toLowerCase(Locale.US);
		List<String> have = java.util.Arrays.asList(r.p("msgIds").split(","));
		long lSince = 0;
		try {
			lSince = Long.parseLong(r.p("time_stamp"));
		} catch (Exception e) {
			// 首次取得
		}
		Xml x = ok().l("time_stamp", String.valueOf(System.currentTimeMillis())).o("msgInfoList");
		for (Map<String, String> m : m_lPushMsgs) {
			// Only types 2 to 6 are returned here; the list pushes (7, 8, 9, 11) reach a device
			// only over XMPP, though /admin/pushes shows them.
			if (m.get("mac").equals(sMac) && m.get("type").matches("[2-6]") && !have.contains(m.get("msg_id"))
					&& Long.parseLong(m.get("time")) > lSince) {
				x.o("pushMsg").l("msg", m.get("msg")).l("type", m.get("type")).l("object", m.get("object"));
				if (m.get("validDate").length() > 0) {
					x.l("validDate", m.get("validDate"));
				}
				x.l("msg_id", m.get("msg_id")).c("pushMsg");
			}
		}
		return x.c("msgInfoList").end();
	}

	// ---------------------------------------------------------------- config, version

	String getConfig(Req r) {
		// Written straight into the builder, because each value element carries an attribute and
		// text, which o() and l() can't produce together.
		return ok().o("config").o("property", "id", "logConf")
				.b.append("<value key=\"timing\">").append(setting("logTiming")).append("</value>\n")
				.append("<value key=\"rMaxCount\">").append(setting("logUploadMax")).append("</value>\n")
				.append("<value key=\"sMaxCount\">").append(setting("logDatabaseMax")).append("</value>\n")
				.append("</property>\n</config>\n</result>\n").toString();
	}

	String getLatestVersion(Req r) {
		boolean bNew = compareVersion(r.p("version"), setting("latestVersion")) < 0;
		return ok().l("flag", bNew ? "1" : "0").l("version", setting("latestVersion")).l("url", apkUrl(r.host)).end();
	}

	/** "true" for each data set whose timestamp differs from the one the client sends. */
	String getStatusUpdate(Req r) {
		String sShop = shopId(r);
		return ok().o("statusList").l("advertisementStatus", String.valueOf(!stamp("adv", sShop).equals(r.p("advertisementtimestamp"))))
				.l("dmStatus", String.valueOf(!stamp("dm", sShop).equals(r.p("dmtimestamp"))))
				.l("pcategoryStatus", String.valueOf(!stamp("pcategory", sShop).equals(r.p("pcategorytimestamp"))))
				.l("mapStatus", String.valueOf(!stamp("map", sShop).equals(r.p("maptimestamp")))).c("statusList").end();
	}

	/** url_type 0: shortens link_url to http://host:httpPort/t.cn/CODE; 1: expands such a short link. */
	String getSinaUrl(Req r) {
		String sUrl = r.p("link_url");
		if ("1".equals(r.p("url_type"))) {
			String sLong = m_mShortUrls.get(sUrl.substring(sUrl.lastIndexOf('/') + 1));
			return sLong == null ? fail("404", "短链接不存在") : ok().l("linkurl", sLong).end();
		}
		for (Map.Entry<String, String> e : m_mShortUrls.entrySet()) {
			if (e.getValue().equals(sUrl)) {
				return ok().l("linkurl", httpBase(r.host) + "/t.cn/" + e.getKey()).end();
			}
		}
		// The code is the counter in base 36: 1001 is 27*36+29, so "rt". A URL already shortened
		// keeps its code.
		String sCode = Integer.toString(++m_iCounter, 36);
		m_mShortUrls.put(sCode, sUrl);
		return ok().l("linkurl", httpBase(r.host) + "/t.cn/" + sCode).end();
	}

	// ---------------------------------------------------------------- push (XMPP)

	/**
	 * Creates the XMPP account of a push id (password as the app's push client uses), when prosody is
	 * up; waits for it (at most 5 s) so the device can log in right after.
	 */
	void xmppAccount(final String sUser) {
		// An id is remembered once the task ends, whether or not creation worked, so it is not
		// tried again until restart.
		if (m_iXmppPort <= 0 || sUser == null || sUser.length() == 0 || m_oAccounts.contains(sUser)) {
			return;
		}
		try {
			m_oXmppExecutor.submit(new Runnable() {
				public void run() {
					XMPPConnection c = new XMPPConnection(xmppConfig());
					try {
						c.connect();
						c.getAccountManager().createAccount(sUser, "jlf");
						log("xmpp account " + sUser + " created");
					} catch (Exception e) {
						// conflict: the account is there already
						log("xmpp account " + sUser + ": " + e.getMessage());
					} finally {
						c.disconnect();
					}
					m_oAccounts.add(sUser);
				}
			}).get(5, java.util.concurrent.TimeUnit.SECONDS);
		} catch (Exception e) {
			log("xmpp account " + sUser + " not made: " + e);
		}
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
			// The single-thread executor owns m_oXmpp; after a failed send it is nulled, so the
			// next push reconnects and logs in again.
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
		// The mac is lower-cased to match the keys of users, positions and pushes.
		String sMac = q.containsKey("mac") ? q.get("mac").toLowerCase(Locale.US) : "";
		StringBuilder b = new StringBuilder();
		switch (sCmd) {
		case "reset":
			reset();
			return "ok\n";
		case "sms": {
			String s = m_mSmsCodes.get(q.get("phone"));
			return s == null ? "" : s;
		}
		case "user": {
			Map<String, String> u = user(sMac);
			return u == null ? "" : lines(u);
		}
		case "received":
			for (Map<String, String> m : m_lReceived) {
				if (q.get("kind") == null || q.get("kind").equals(m.get("kind"))) {
					b.append(lines(m)).append("\n");
				}
			}
			return b.toString();
		case "lists":
			for (ShopList l : m_mLists.values()) {
				if (sMac.length() == 0 || sMac.equalsIgnoreCase(l.owner) || sMac.equalsIgnoreCase(l.partner)) {
					b.append("id=").append(l.id).append("\nowner=").append(l.owner).append("\npartner=")
							.append(l.partner == null ? "" : l.partner).append("\ndeleted=").append(l.deleted).append('\n').append(lines(l.f));
					for (Map<String, String> p : l.products) {
						b.append("product=").append(p.get("productId")).append(',').append(p.get("productName")).append(',')
								.append(p.get("productQuantity")).append('\n');
					}
					b.append('\n');
				}
			}
			return b.toString();
		case "push": {
			if (sMac.length() == 0 && q.get("push_id") != null) {
				for (Map<String, String> u : m_mUsers.values()) {
					if (u.get("push_id").equals(q.get("push_id"))) {
						sMac = u.get("mac");
					}
				}
			}
			if (sMac.length() == 0) {
				return "error: mac or push_id needed\n";
			}
			Map<String, String> m = push(sMac, q.getOrDefault("type", "2"), q.getOrDefault("object", ""), q.getOrDefault("msg", "新消息"),
					q.getOrDefault("validDate", ""));
			return lines(m);
		}
		case "pushes":
			for (Map<String, String> m : m_lPushMsgs) {
				if (sMac.length() == 0 || sMac.equals(m.get("mac"))) {
					b.append(lines(m)).append('\n');
				}
			}
			return b.toString();
		case "position":
			if (q.get("mapid") == null || q.get("mapid").length() == 0) {
				m_mPositions.remove(sMac);
			} else {
				Map<String, String> pos = new LinkedHashMap<String, String>();
				pos.put("mac", sMac);
				pos.put("mapid", q.get("mapid"));
				pos.put("x", q.getOrDefault("x", "0"));
				pos.put("y", q.getOrDefault("y", "0"));
				pos.put("circlescope", q.getOrDefault("circlescope", "3"));
				m_mPositions.put(sMac, pos);
			}
			return "ok\n";
		case "touch":
			// The counter is appended so that two touches in the same second still give different
			// stamps.
			m_mStamps.put(q.get("what") + "_" + q.getOrDefault("shop", "10"), new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (++m_iCounter));
			return "ok\n";
		case "setting": {
			Map<String, String> r = row("settings", "key", q.get("key"));
			if (r == null) {
				r = new LinkedHashMap<String, String>();
				r.put("key", q.get("key"));
				// A new setting joins the loaded table and is lost on reset.
				t("settings").add(r);
			}
			r.put("value", q.getOrDefault("value", ""));
			return "ok\n";
		}
		case "ports":
			return "https=" + m_iHttpsPort + "\nhttp=" + m_iHttpPort + "\nxmpp=" + m_iXmppPort + "\n";
		default:
			return "unknown admin command: " + sCmd + "\n";
		}
	}

	static String lines(Map<String, String> m) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			b.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue().replace("\n", "\\n")).append('\n');
		}
		return b.toString();
	}
}
