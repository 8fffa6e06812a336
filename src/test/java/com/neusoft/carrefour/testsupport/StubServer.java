package com.neusoft.carrefour.testsupport;

import android.content.Context;
import android.net.Uri;

import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.util.AddressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the shop server stand-in (stubs/server, class com.neusoft.stubserver.ShopServer) once per test
 * JVM as a child process, and prosody for push when it is installed. The ports live in system
 * properties, so every Robolectric sandbox (each with its own copy of this class) finds the same
 * processes. Both are killed when the JVM exits.
 */
public class StubServer {
	private static final String TAG = "StubServer";

	private static final String PROP_HTTPS = "stubserver.https.port";
	private static final String PROP_HTTP = "stubserver.http.port";
	private static final String PROP_XMPP = "stubserver.xmpp.port";
	private static final String INTERFACE = "/store/interface";

	private final int mHttpsPort;
	private final int mHttpPort;
	private final int mXmppPort;

	private StubServer(int iHttpsPort, int iHttpPort, int iXmppPort) {
		mHttpsPort = iHttpsPort;
		mHttpPort = iHttpPort;
		mXmppPort = iXmppPort;
	}

	/** The running stand-in, started on the first call. */
	public static StubServer start() {
		// an interned string is one object for the whole JVM, whatever class loader asks
		synchronized ("com.neusoft.carrefour.testsupport.StubServer".intern()) {
			// launch writes PROP_HTTPS last, so once this property is present the other two ports
			// are set as well.
			if (System.getProperty(PROP_HTTPS) == null) {
				try {
					launch();
				} catch (Exception e) {
					throw new IllegalStateException("shop server stand-in did not start", e);
				}
			}
			// Each sandbox builds its own instance, but all of them read the same three numbers
			// from the system properties.
			return new StubServer(Integer.getInteger(PROP_HTTPS), Integer.getInteger(PROP_HTTP), Integer.getInteger(PROP_XMPP));
		}
	}

	private static void launch() throws Exception {
		String sStubDir = System.getProperty("stub.dir", "stubs");
		// This is the parent of the TLS directory, e.g. "target" for the default "target/tls". The
		// log and prosody's run directory go there.
		String sTarget = new File(System.getProperty("stub.tls.dir", "target/tls")).getParent();
		final List<Process> lProcesses = new ArrayList<Process>();
		final List<String> lKill = new ArrayList<String>();

		// 推送服务器(prosody)，已安装时才启动
		int iXmppPort = 0;
		if (onPath("prosody")) {
			iXmppPort = freePort();
			File oDir = new File(sTarget, "prosody-" + iXmppPort);
			Process p = new ProcessBuilder("bash", new File(sStubDir, "start-prosody.sh").getPath(),
					String.valueOf(iXmppPort), oDir.getAbsolutePath()).redirectErrorStream(true).start();
			// The script's output is read to its end before waitFor, so a full pipe cannot stall
			// the script.
			p.getInputStream().readAllBytes();
			p.waitFor();
			// prosody runs outside this JVM, so at exit it is stopped through the pid in this
			// file.
			lKill.add(new File(oDir, "prosody.pid").getPath());
			// If nothing accepts on the port, 0 is passed on. The server and getXmppPort then both
			// treat push as absent.
			if (!accepts(iXmppPort)) {
				iXmppPort = 0;
			}
		}

		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Dstub.tls.dir=" + System.getProperty("stub.tls.dir", "target/tls"));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("com.neusoft.stubserver.ShopServer");
		cmd.add("0");
		cmd.add(System.getProperty("stub.data.dir", "stubs/server/data"));
		cmd.add("0");
		cmd.add(String.valueOf(iXmppPort));
		// stderr is merged into stdout, so the single stream carries both the READY line and
		// everything that goes to the log.
		Process oServer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		lProcesses.add(oServer);
		// The hook first kills the Java child outright, then sends kill to each pid read from a
		// pid file.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (Process p : lProcesses) {
					p.destroyForcibly();
				}
				for (String sPidFile : lKill) {
					try {
						// A pid file that is missing or unreadable ends in the catch and is
						// skipped.
						String sPid = new String(java.nio.file.Files.readAllBytes(new File(sPidFile).toPath())).trim();
						new ProcessBuilder("kill", sPid).start().waitFor();
					} catch (Exception e) {
						// already gone
					}
				}
			}
		});

		// 等待 "READY https=P http=Q"，其后的输出写入日志文件
		final BufferedReader in = new BufferedReader(new InputStreamReader(oServer.getInputStream(), StandardCharsets.UTF_8));
		final OutputStream log = new FileOutputStream(new File(sTarget, "stub-server.log"));
		String sLine;
		int iHttps = 0;
		int iHttp = 0;
		// Reading stops at the READY line. If the child exits first, readLine returns null and
		// iHttps stays 0.
		while ((sLine = in.readLine()) != null) {
			log.write((sLine + "\n").getBytes(StandardCharsets.UTF_8));
			if (sLine.startsWith("READY ")) {
				// For example, "READY https=8443 http=8080" gives 8443 and 8080. substring(6)
				// drops "READY ", and the other prefixes are cut by their own length.
				for (String s : sLine.substring(6).split(" ")) {
					if (s.startsWith("https=")) {
						iHttps = Integer.parseInt(s.substring(6));
					} else if (s.startsWith("http=")) {
						iHttp = Integer.parseInt(s.substring(5));
					}
				}
				break;
			}
		}
		if (iHttps == 0) {
			throw new IllegalStateException("no READY line from the stand-in; see " + sTarget + "/stub-server.log");
		}
		// After READY, this thread keeps copying the child's output into the log, so the child
		// never blocks on a full pipe. As a daemon it does not keep the JVM alive.
		Thread t = new Thread() {
			public void run() {
				try {
					String s;
					while ((s = in.readLine()) != null) {
						log.write((s + "\n").getBytes(StandardCharsets.UTF_8));
						log.flush();
					}
				} catch (Exception e) {
					// stream closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
		System.setProperty(PROP_HTTP, String.valueOf(iHttp));
		System.setProperty(PROP_XMPP, String.valueOf(iXmppPort));
		// This is written last because start() tests only this property. Another sandbox must not
		// see it before the other two are set.
		System.setProperty(PROP_HTTPS, String.valueOf(iHttps));
	}

	private static boolean onPath(String sName) {
		// If PATH is unset, /usr/bin and /bin are searched.
		for (String s : System.getenv().getOrDefault("PATH", "/usr/bin:/bin").split(File.pathSeparator)) {
			if (new File(s, sName).canExecute()) {
				return true;
			}
		}
		return false;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static boolean accepts(int iPort) {
		try (Socket s = new Socket("127.0.0.1", iPort)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getHttpsPort() {
		return mHttpsPort;
	}

	public int getHttpPort() {
		return mHttpPort;
	}

	/** The XMPP port of prosody, 0 when prosody is not installed. */
	public int getXmppPort() {
		return mXmppPort;
	}

	/** What IpConfigActivity's fields take for this stand-in: normal, push, share address and interface. */
	public String getNormalAddress() {
		return "https://127.0.0.1:" + mHttpsPort;
	}

	public String getPushAddress() {
		// without prosody a port nothing listens on, so push fails at once
		return "127.0.0.1:" + (mXmppPort > 0 ? mXmppPort : 1);
	}

	public String getShareAddress() {
		return "http://127.0.0.1:" + mHttpPort;
	}

	public String getInterface() {
		return INTERFACE;
	}

	/** Writes the app's address preferences as IpConfigActivity saves them. */
	public static void storeAddresses(Context oContext) {
		StubServer s = start();
		MyDefaultSharePreferences.load(oContext);
		MyDefaultSharePreferences.setNormalInsideIp(s.getNormalAddress());
		MyDefaultSharePreferences.setNormalOutsideIp(s.getNormalAddress());
		MyDefaultSharePreferences.setPushInsideIp(s.getPushAddress());
		MyDefaultSharePreferences.setPushOutsideIp(s.getPushAddress());
		MyDefaultSharePreferences.setShareIp(s.getShareAddress());
		MyDefaultSharePreferences.setIpInterface(s.getInterface());
	}

	/** storeAddresses, then loads them into AddressUtil as WelcomeActivity does. */
	public static void pointApp(Context oContext) {
		storeAddresses(oContext);

		Uri oUri = Uri.parse(MyDefaultSharePreferences.getNormalInsideIp());
		// Uri.getPort gives -1 for an address without a port. The stored normal and share
		// addresses always carry one.
		AddressUtil.setNormalInsideAddress(oUri.getScheme() + "://" + oUri.getHost(), oUri.getPort());
		oUri = Uri.parse(MyDefaultSharePreferences.getNormalOutsideIp());
		AddressUtil.setNormalOutsideAddress(oUri.getScheme() + "://" + oUri.getHost(), oUri.getPort());
		String sPush = MyDefaultSharePreferences.getPushInsideIp();
		AddressUtil.setPushInsideAddress(sPush.substring(0, sPush.indexOf(":")), Integer.parseInt(sPush.substring(sPush.indexOf(":") + 1)));
		sPush = MyDefaultSharePreferences.getPushOutsideIp();
		AddressUtil.setPushOutsideAddress(sPush.substring(0, sPush.indexOf(":")), Integer.parseInt(sPush.substring(sPush.indexOf(":") + 1)));
		oUri = Uri.parse(MyDefaultSharePreferences.getShareIp());
		AddressUtil.setShareAddress(oUri.getScheme() + "://" + oUri.getHost(), oUri.getPort());
		AddressUtil.setIpInterface(MyDefaultSharePreferences.getIpInterface());
	}

	/**
	 * Drops the state the stand-in keeps (users, lists, feedback, ...), back to the data set, and the
	 * app's file cache, which lives at a fixed path on this machine and would outlast the test.
	 */
	public static void reset() {
		admin("reset");
		// deleteTree empties each directory before deleting it, because File.delete leaves a
		// non-empty directory in place. Failed deletions are ignored.
		deleteTree(new File(AddressUtil.getCachePath()));
	}

	private static void deleteTree(File oFile) {
		File[] aChildren = oFile.listFiles();
		if (aChildren != null) {
			for (File oChild : aChildren) {
				deleteTree(oChild);
			}
		}
		oFile.delete();
	}

	/**
	 * A control request (stubs/server/README.md lists them), e.g. admin("sms", "phone", "13800000001");
	 * returns the plain-text answer.
	 */
	public static String admin(String sPath, String... keyValues) {
		StubServer s = start();
		try {
			StringBuilder b = new StringBuilder();
			// Arguments are taken as key/value pairs. A trailing key without a value is dropped,
			// and keys and values are URL-encoded.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				b.append(b.length() == 0 ? "?" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.mHttpPort + "/admin/" + sPath + b).openConnection();
			c.setConnectTimeout(10000);
			// The timeouts let a stuck server fail the test instead of hanging it.
			c.setReadTimeout(30000);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Every failure becomes an IllegalStateException naming the path, including an HTTP
			// error status, for which getInputStream throws.
			throw new IllegalStateException("admin " + sPath + " failed", e);
		}
	}
}
