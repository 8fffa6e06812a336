/*
 * Keeps an XMPP connection to the push server alive as an Android service and turns incoming chat
 * messages into notifications, in-app broadcasts and a stored message list. Each start command is
 * queued to a HandlerThread. There parseIntent picks the login id and password, and connect()
 * drops any stale connection, resolves the host, connects, logs in and attaches chat and
 * connection listeners. A network-change receiver either restarts the service to reconnect or
 * disconnects, and a five-minute timer started on Wi-Fi periodically closes the connection.
 * Incoming bodies are parsed as XML by MessageListenerEx and parseBody, which skips expired
 * messages and dispatches by type.
 */
package com.neusoft.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MySettingSharePreferences;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.ui.LoadingActivity;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.provider.MessageEventProvider;

public class PushClientService extends Service {
	private static final String TAG = "cpush";
	public static final boolean V = true;
	private static final boolean LOG = true;
	public static final boolean D = true;

	public static final int MSG_CONNECTE_SUCC = 1;
	public static final int MSG_CONNECTE_FAIL = 2;

	public static final int MSG_REGISTER_SUCC = 3;
	public static final int MSG_REGISTER_FAIL = 4;

	public static final int MSG_LOGIN_SUCC = 5;
	public static final int MSG_LOGIN_FAIL = 6;

	public static final String CONNECTION_ACTION = "com.android.carrefour.push.connection";
	public static final String DISCONNECTION_ACTION = "com.android.carrefour.push.disconnection";
	public static final String SEND_MESSAGE_ACTION = "com.android.carrefour.push.sendmessage";
	public static final String GET_ROSTER_ACTION = "com.android.carrefour.push.getroster";
	public static final String RECEIVE_HISTORY_ACTION = "com.android.carrefour.push.receivehistory";
	public static final String RECEIVE_MESSAGE_ACTION = "com.android.carrefour.push.receivemessage";

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_TIMESTAMP = "timestamp";

	public static final String EXTRA_RECEIVE_FROM = "from";
	public static final String EXTRA_RECEIVE_BODY = "body";
	public static final String EXTRA_RECEIVE_OFFLINE = "offline";
	public static final String EXTRA_CONNECT_MSG = "connect_msg";

	private String mLocUser = "";
	private String mPassword = "";

	/**
	 * Handler on the worker thread created in onCreate; onStart posts every start intent here so
	 * parsing and the blocking connect and login run off the main thread.
	 */
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;

	// XMPPConnection
	private XMPPConnection mConnection = null;
	private ChatManager mChatManager = null;
	private ChatManagerListenerEx mChatManagerListener = null;
	private MessageListenerEx mMessageListener = null;
	private ConnectionListenerEx mConnectionlistener;

	// 网络状态
	private BroadcastReceiver mReceiver = null;

	/**
	 * Message type that makes a notification open the app's launcher entry point instead of
	 * handing the entity to LoadingActivity.
	 */
	private static final String PUSH_START_CLINET = "1";
	// Constants of notifications
	private NotificationManager notificationManager;
	/**
	 * Seeded with the current time; supplies the notification ids used in parseBody and
	 * startClient.
	 */
	private static final Random random = new Random(
			System.currentTimeMillis());
	// 定时重起
	private Timer mRestartPushConnectTimer = null;
	private TimerTask mRestartPushConnectTask = null;
	/**
	 * True while the restart timer is scheduled; onStartCommand schedules only when it is false,
	 * and the network receiver clears it after cancelling the task.
	 */
	private boolean isTaskStart = false;

	/**
	 * Resolved IP of the push host, filled by connect(); when lookup fails it holds the unresolved
	 * name and that attempt stops.
	 */
	private String XMPP_HOST = "";
	/**
	 * Static handle to the most recently created instance; the network receiver, onStartCommand's
	 * Wi-Fi check and StopService reach the service through it, and nothing here clears it.
	 */
	private static PushClientService mSelf = null;
	/**
	 * Set in onDestroy before disconnecting so any later connect() call, such as one from a
	 * connection-listener callback, returns at once.
	 */
	private volatile boolean mDestroyed = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(final Intent intent, final int startId) {
		// onStart在一个单独的线程当中进行
		Message msg = mServiceHandler.obtainMessage();
		// arg1 carries the start id along with the intent, but handleMessage uses only the intent.
		msg.arg1 = startId;
		msg.obj = intent;

		if (V)
			Log.d(TAG, "push onStart(): enter, message=" + msg.toString());
		mServiceHandler.sendMessage(msg);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the HandlerThread's looper, so start intents are handled one at a time in
			// arrival order.
			onHandleIntent((Intent) msg.obj);
		}
	}

	// 在mServiceHandler的handleMessage触发以后，在同一个线程中处理各种命令
	protected void onHandleIntent(Intent intent) {
		if (V)
			Log.d(TAG, "onHandleIntent(): enter");
		// A null intent is skipped, so no connect attempt happens for it.
		if (intent != null) {
			parseIntent(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		String mac = WifiConnectivityInfo.instance()
				.getMac(getApplicationContext());
		DeviceInfo.setMacAddress(mac);
		// 网络状态更改接收器
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG, "PushClientService NetworkAaviable="
						+ DeviceInfo.isNetworkAaviable());
				// 重起PushClient连接timer及时取消
				if (mRestartPushConnectTask != null) {
					mRestartPushConnectTask.cancel();
					mRestartPushConnectTask = null;
				}
				if (mRestartPushConnectTimer != null) {
					mRestartPushConnectTimer.purge();
					mRestartPushConnectTimer = null;
				}
				isTaskStart = false;
				if (DeviceInfo.isNetworkAaviable()) {
					Log.e(TAG, "NetworkChange = true");
					if (mSelf != null) {
						Log.e(TAG,"NetworkChange = true,reconnecting...");
						// startService is called from a new thread; it lands in onStartCommand,
						// which queues the intent to the handler thread where connect() runs.
						Thread mserviceThread = new Thread(new Runnable() {
							@Override
							public void run() {
								final Intent intent = new Intent(PushClientService.mSelf,
										PushClientService.class);
								startService(intent);
							}
						}, "PushClientService.mserviceThread");
						mserviceThread.start();
					}
				} else {
					Log.e(TAG, "NetworkChange = false");
					if (mSelf != null) {
						// Without network only the socket is closed; mConnection stays set, so the
						// next connect() tears it down and builds a new one.
						mSelf.disConnect();
						Log.e(TAG,"NetworkChange = false,disconnecting...");
					}
				}
			}
		};
		// Listens for the app's own network-change action, not a system connectivity broadcast;
		// the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("NetWorkChangedActionMsg");
		registerReceiver(mReceiver, filter);

		WifiConnectivityInfo.instance().setContext(getBaseContext());
		// The worker thread must exist before onStart runs, since onStart posts to
		// mServiceHandler.
		HandlerThread thread = new HandlerThread("PushClientServiceThread");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		if (D) {
			Log.d(TAG, "onCreate(): enter");
		}
		mSelf = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (D) {
			Log.d(TAG, "push onStartCommand(): enter");
		}
		// 判断是否Wifi
		if (DeviceInfo.isNetworkAaviable() && NetworkStatus.isWifi(mSelf)
				&& !isTaskStart) {
			if (mRestartPushConnectTask != null) {
				mRestartPushConnectTask.cancel();
				mRestartPushConnectTask = null;
			}
			if (mRestartPushConnectTimer != null) {
				mRestartPushConnectTimer.purge();
				mRestartPushConnectTimer = null;
			}
			Log.e(TAG, "push RestartPushConnectTimer(): start");
			mRestartPushConnectTask = new RestartPushConnectTimerTask();
			mRestartPushConnectTimer = new Timer();
			mRestartPushConnectTimer.schedule(mRestartPushConnectTask,
					300000, 300000);
			isTaskStart = true;
		}
		// Every start command, Wi-Fi or not, is forwarded to the worker thread for a connect
		// attempt.
		onStart(intent, startId);
		// START_REDELIVER_INTENT asks the system to restart the service with the last intent if
		// the process is killed before it finishes.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Static entry point that stops the live instance; it does nothing when no instance has been
	 * created.
	 */
	public static void StopService() {
		if (mSelf != null) {
			mSelf.stopSelf();
		}
	}

	/**
	 * Builds a login id from the Wi-Fi MAC by removing colons, lower-casing and adding a fixed
	 * prefix, so AA:BB:CC:01:02:03 becomes the prefix plus aabbcc010203; a null MAC yields an
	 * empty string.
	 */
	private String getPushIdLocal() {
		// 获取MAC地址
		String macAddre = WifiConnectivityInfo.instance().getMac(this);
		String macAf = "";
		if (macAddre == null) {
			macAf = "";
		} else {
			macAf = macAddre.replace(":", "");
			macAf = macAf.toLowerCase();
			macAf = "jlf_" + macAf;
		}
		return macAf;
	}

	private void parseIntent(Intent intent) {
		if (V)
			Log.d(TAG, "parseIntent(): enter");
		// The action is only logged; every intent leads to the same connect with the credentials
		// chosen below.
		String action = intent.getAction();
		if (V)
			Log.v(TAG, "action: " + action);

		// Both start empty, so the fallbacks below always run: a logged-in user's push_id is
		// preferred, then the MAC-derived id.
		String username = "";
		String password = "";

		// 用户为登录，则push_id未赋于值
		if (username == null || username.equals("")) {
			if (UserData.getUserInfo() != null) {
				username = UserData.getUserInfo().push_id;
			}

			if (username == null || username.equals("")) {
				username = getPushIdLocal();
			}
			Log.e(TAG, "username = " + username);
		}

		// The same fixed default password is used for every id.
		if (password == null || password.equals("")) {
			password = "jlf";
			Log.e(TAG, "password set");
		}

		// Kept in fields because connect() reads them through getLocUser and getPassword,
		// including when reconnecting from listener callbacks.
		setLocUser(username);
		setPassword(password);
		connect();
	}

	/**
	 * Registers Smack providers for message events, offline-message requests and info, and
	 * last-activity queries so these extensions are parsed on arrival; called before each connect.
	 */
	private void configure(ProviderManager pm) {
		pm.addExtensionProvider("x", "jabber:x:event",
				new MessageEventProvider());
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline",
				new OfflineMessageRequest.Provider());
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline",
				new OfflineMessageInfo.Provider());
		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
	}

	private int ilistener = 0;
	private int iChatListener = 0;

	/**
	 * Runs on the worker thread and from ConnectionListenerEx callbacks. It skips if destroyed,
	 * already authenticated or offline, then tears down any old connection and its listeners,
	 * resolves the host, connects, logs in and attaches listeners. Each failure returns early and
	 * leaves recovery to a later start command or listener callback.
	 */
	public void connect() {

		if (mDestroyed) {
			return;
		}

		// An authenticated live connection is kept as is, so repeated start commands cost only
		// this check.
		if (isConnected() && mConnection != null
				&& mConnection.isAuthenticated()) {
			Log.e(TAG, "no connected again");
			Log.i(TAG, "connect XMPP_HOST=" + XMPP_HOST);
			Log.i(TAG, "connect XMPP_PORT=" + AddressUtil.getXmppPort());
			Log.w(TAG, "push connect:isAuthenticated="
					+ mConnection.isAuthenticated());
			return;
		}
		
		if(mConnection != null) {
			Log.i(TAG, "isconnected=" + mConnection.isConnected());
			Log.i(TAG, "isAuthenticated=" + mConnection.isAuthenticated());
		}

		if (!DeviceInfo.isNetworkAaviable()) {
			Log.e(TAG, "Not network return...");
			return;
		}

		// Any existing connection, dead or half-open, is discarded; its listeners are removed
		// first so its disconnect does not call connectionClosed and re-enter connect().
		if (mConnection != null) {

			if (ilistener == 1) {
				if (mConnectionlistener != null) {
					mConnection.removeConnectionListener(mConnectionlistener);
					Log.e(TAG, "removeConnectionListener");
				} else {
					Log.e(TAG, "removeConnectionListener failed");
				}
				ilistener = 0;
			}

			if (mChatManager != null && iChatListener == 1) {
				if (mChatManagerListener != null) {
					mChatManager.removeChatListener(mChatManagerListener);
					Log.e(TAG, "removeChatListener");
				} else {
					Log.e(TAG, "removeChatListener failed");
				}
				iChatListener = 0;
			}

			try {
				mConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mConnection = null;

		}

		// On lookup failure XMPP_HOST keeps the host name, but the method returns without
		// connecting.
		try {
			InetAddress x = InetAddress.getByName(AddressUtil
					.getXmppAddr());
			String ip = x.getHostAddress();
			XMPP_HOST = ip;
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			XMPP_HOST = AddressUtil.getXmppAddr();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			XMPP_HOST = AddressUtil.getXmppAddr();
			return;
		}

		ConnectionConfiguration connConfig = new ConnectionConfiguration(XMPP_HOST,
				AddressUtil.getXmppPort());

		Log.i(TAG, "connect XMPP_HOST=" + XMPP_HOST);
		Log.i(TAG, "connect XMPP_PORT=" + AddressUtil.getXmppPort());
		// TLS, SASL and compression are all off, so the socket is plain and Smack uses its
		// non-SASL login.
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connConfig.setSASLAuthenticationEnabled(false);
		connConfig.setCompressionEnabled(false);
		// Smack's own reconnection is allowed as well, alongside the connect() calls made from
		// ConnectionListenerEx.
		connConfig.setReconnectionAllowed(true);
		mConnection = new XMPPConnection(connConfig);
		Log.e(TAG, "new mConnection");
		Log.e(TAG, "ConnectionListener number = " + ilistener);

		// A freshly built connection is never connected yet, so the else branch here only logs.
		if (mConnection != null && !mConnection.isConnected()) {
			try {
				ProviderManager pm = ProviderManager.getInstance();
				configure(pm);
				Log.e(TAG, "mConnection Connecting...");
				mConnection.connect();
				Log.e(TAG, "mConnection finish Connect...");
			} catch (XMPPException e) {
				Log.e(TAG, "XMPP error:"
						+ "Failed to connect to XMPP server. Caused by: "
						+ e.getMessage() + ". Wait a moment auto restart connection");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "other error:"
						+ "Failed to connect to XMPP server. Caused by: "
						+ e.toString() + ". Wait a moment auto restart connection");
				return;
			}
		} else {
			if (mConnection != null) {
				Log.e(TAG, "Connected already ");
			} else {
				Log.e(TAG, "find issue");
			}
		}

		if (mConnection != null && !mConnection.isAuthenticated()) {
			try {
				Log.i(TAG, "push login getLocUser()=" + getLocUser());
				Log.i(TAG, "push login password set");
				Log.w(TAG, "push LoginThread isLogin="
						+ mConnection.isAuthenticated());
				Log.e(TAG, "mConnection Loginning...");
				mConnection.login(getLocUser(), getPassword());
				Log.e(TAG, "mConnection finish Loginn...");
			} catch (XMPPException e) {
				Log.e(TAG, "XMPP error:"
						+ "Failed to login XMPP server. Caused by: "
						+ e.getMessage() + ". Wait a moment auto restart connection");
				// A failed login closes the socket but keeps the object, so the next attempt
				// rebuilds it.
				disConnect();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "other error:"
						+ "Failed to login XMPP server. Caused by: "
						+ e.toString() + ". Wait a moment auto restart connection");
				disConnect();
				return;
			}
			// The chat manager belongs to this connection; its listener is added again because the
			// old registration was removed above.
			mChatManager = mConnection.getChatManager();
			if (mChatManagerListener == null) {
				mChatManagerListener = new ChatManagerListenerEx();
			}

			Log.i(TAG, "isconnected=" + mConnection.isConnected());
			Log.i(TAG, "isAuthenticated=" + mConnection.isAuthenticated());

			// Listeners are attached only after a successful login, and a new connection listener
			// object is created for each new connection.
			if (iChatListener <= 0) {
				this.mChatManager.addChatListener(mChatManagerListener);
				iChatListener = 1;
			}

			if (ilistener <= 0) {
				mConnectionlistener = new ConnectionListenerEx();
				mConnection.addConnectionListener(mConnectionlistener);
				ilistener = 1;
				Log.e(TAG, "addConnectionListener" + ilistener);
			}
		} else {
			if (mConnection != null) {
				Log.e(TAG, "Logged in already");
			} else {
				Log.e(TAG, "find issue");
			}
		}
	}

	/**
	 * Closes the socket without clearing mConnection; any exception, including one thrown when no
	 * connection exists, is only printed.
	 */
	public void disConnect() {
		Log.e(TAG, "disConnect--");
		try {
			mConnection.disconnect();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public boolean isConnected() {
		boolean flag = false;
		// Called at the start of connect(); every call logs its result.
		if (mConnection != null && mConnection.isConnected()) {
			flag = true;
		}
		Log.i(TAG, "isconnected=" + flag);
		return flag;
	}

	public boolean isAuthenticated() {
		boolean flag = false;
		if (mConnection != null && mConnection.isAuthenticated()) {
			flag = true;
		}
		Log.i(TAG, "isAuthenticated=" + flag);
		return flag;
	}

	public String getLocUser() {
		return mLocUser;
	}

	public void setLocUser(String user) {
		mLocUser = user;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * A closed connection, an error close or a failed Smack reconnection each call connect() on
	 * the callback's thread, which rebuilds the connection; reconnectingIn and
	 * reconnectionSuccessful only log.
	 */
	private class ConnectionListenerEx implements ConnectionListener {
		@Override
		public void connectionClosed() {
			Log.e(TAG, "connectionClosed");
			connect();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.e(TAG, "connectionClosedOnError");
			connect();
		}

		@Override
		public void reconnectingIn(int seconds) {
			Log.e(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			Log.e(TAG, "reconnectionFailed");

			connect();
		}

		@Override
		public void reconnectionSuccessful() {
			Log.e(TAG, "reconnectionSuccessful");
		}
	}

	/**
	 * Every chat, local or remote, gets the same shared MessageListenerEx, created on first use.
	 */
	private class ChatManagerListenerEx implements ChatManagerListener {
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			if (mMessageListener == null) {
				mMessageListener = new MessageListenerEx();
			}
			chat.addMessageListener(mMessageListener);
			Log.e(TAG, "addMessageListener");
		}
	}

	private class MessageListenerEx implements MessageListener {
		@Override
		public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
			String body = message.getBody();
			Log.d(TAG, "from = " + message.getFrom());
			Log.e(TAG, "body=" + body);
			try {
				chat.sendMessage("Answer from " + message.getTo());
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}
			XML.Doc doc = getSaxDataFromInputStream(StringToInputStream(body));
			parseBody(doc);
		}
	}

	/**
	 * Only the first pushMsg element is used. msg, type, object and msg_id must be present: a
	 * missing one throws and the outer catch drops the whole message, while a missing validDate
	 * becomes empty.
	 */
	private void parseBody(XML.Doc doc) {

		try {
			ArrayList<XML.Doc.Element> contentProductInfo = doc.get("pushMsg");
			if (contentProductInfo != null) {
				XML.Doc.Element productInfo = contentProductInfo.get(0);

				PushMessageEntity entity = new PushMessageEntity();
				entity.message = productInfo.get("msg").get(0).getValue();
				entity.messageType = productInfo.get("type").get(0).getValue();
				entity.object = productInfo.get("object").get(0).getValue();
				entity.msg_id = productInfo.get("msg_id").get(0).getValue();
				try {
					entity.validDate = productInfo.get("validDate").get(0).getValue();
				} catch (Exception e) {
					entity.validDate = "";
				}

				Log.e(TAG, "messageType=" + entity.messageType);// type
				Log.e(TAG, "productId=" + entity.object);// 推送对象
				Log.e(TAG, "message=" + entity.message);// 推送内容
				Log.e(TAG, "msg_id=" + entity.msg_id);

				// 判断是否超过了有效期
				if (!checkValidDate(entity.validDate)) {

					// Settings are loaded so the user's notification preference is read before
					// anything is shown.
					MySettingSharePreferences.load(mSelf, 0);
					boolean isPushPrompt = MySettingSharePreferences
							.getSettingPushPrompt();

					MyUserInfoSettingPreferences.load(mSelf, 0);

					if (entity.messageType.equals("8")
							|| entity.messageType.equals("9")) {
					}

					if (entity.messageType.equals("11")) {
					}

					// Type 10 is only broadcast inside the app: it is not stored, gets no local id
					// and shows no notification.
					if (entity.messageType.equals("10")) {// 发送透传消息
						sendBroadcast(entity);
					} else {

						entity.inTime = System.currentTimeMillis();
						// Example: inTime 5000, msg_id 42 and object 7 give the local id
						// 5000_42_7.
						entity.messageOfLocalId = String.valueOf(entity.inTime) + "_"
								+ entity.msg_id + "_" + entity.object;
						Log.i(TAG, "messageOfLocalId=" + entity.messageOfLocalId);
						// The random id serves as both notification id and PendingIntent request
						// code in startClient.
						entity.notifyId = random.nextInt();

						// Types 2 to 6 are stored; a duplicate msg_id is not written again, yet it
						// can still be notified below.
						if (entity.messageType.equals("2")
								|| entity.messageType.equals("3")
								|| entity.messageType.equals("4")
								|| entity.messageType.equals("5")
								|| entity.messageType.equals("6")
						) {
							// 写入push文件
							if (!WritePushFile(entity)) {
								Log.e(TAG, "WritePushFile return false, need check!");
							}
						}

						// A notification needs the user setting and a listed type; types 7 to 9
						// and 11 are notified without being stored, and types outside both lists,
						// such as 1, get neither notification nor broadcast.
						if (isPushPrompt) {
							if (entity.messageType.equals("2")
									|| entity.messageType.equals("3")
									|| entity.messageType.equals("4")
									|| entity.messageType.equals("5")
									|| entity.messageType.equals("6")
									|| entity.messageType.equals("7")
									|| entity.messageType.equals("8")
									|| entity.messageType.equals("9")
									|| entity.messageType.equals("11")
							) {
								sendNotification(entity);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String getCurrentTime() {
		// Local time in the same yyyy-MM-dd HH:mm:ss pattern that checkValidDate parses.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		return str;
	}

	/**
	 * Appends one timestamped line per call, creating the file if needed; fout is nulled after a
	 * successful close so the close below runs only when writing failed.
	 */
	public static void writeFileSdcard(String fileName, String message) {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(fileName, true);

			String pushLog = getCurrentTime() + " " + message + "\n";
			byte[] bytes = pushLog.getBytes();

			fout.write(bytes);
			fout.close();
			fout = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fout != null) {
			try {
				fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add notify bar
	 */
	private void sendNotification(PushMessageEntity entity) {

		// Legacy fields set lights, sound, vibration and auto-cancel; startClient turns this
		// object into a builder to add title, text and the tap action.
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// 设置为默认的声音
		notification.defaults |= Notification.DEFAULT_SOUND;
		// 设置为默认的震动
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = entity.message;

		String messageType = entity.messageType;
		if (messageType != null) {
			startClient(notification, entity);
		}
	}

	private void startClient(Notification notification, PushMessageEntity entity) {

		notificationManager = (NotificationManager) getBaseContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent();
		Log.e(TAG, "type=" + entity.messageType);

		// 通知ID是实时，这样同一时间发多个通知时会全部保留，否则替换
		if (entity.notifyId == -1) {
			entity.notifyId = random.nextInt();
		}

		if (entity.messageType.equals(PUSH_START_CLINET)) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 设置启动模式，这样启动的Activity如果已经存在，则不会创建新的Activity，而是将已经存在的Activity
			// 直接显示在最前面
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setComponent(ComponentName.unflattenFromString("com.neusoft.carrefour"
					+ "/.ui.LoadingActivity"));
		} else {
			// Other types send LoadingActivity start type 24 together with the whole entity.
			intent.setClass(getBaseContext(), LoadingActivity.class);
			intent.putExtra("StartActivityType", 24);
			intent.putExtra("PushEntity", entity);
		}

		// FLAG_UPDATE_CURRENT with a per-message request code keeps the extras of simultaneous
		// notifications apart; a repeated code would overwrite the earlier intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),
				entity.notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// recoverBuilder carries the icon, defaults, flags, time and ticker set in
		// sendNotification into the builder before the title, text and content intent are added.
		notification = Notification.Builder.recoverBuilder(getBaseContext(), notification)
				.setContentTitle(getBaseContext().getResources().getString(R.string.carrefour_notify))
				.setContentText(entity.message).setContentIntent(contentIntent).build();
		notificationManager.notify(entity.notifyId, notification);
		// Notified messages are broadcast as well, so in-app receivers see them the same way as
		// type 10.
		sendBroadcast(entity);
	}

	private void sendBroadcast(PushMessageEntity entity) {
		// In-app broadcast with action NewPushMessageCome carrying the same extras LoadingActivity
		// gets from a notification tap.
		Intent intent = new Intent();
		intent.putExtra("StartActivityType", 24);
		intent.putExtra("PushEntity", entity);
		intent.setAction("NewPushMessageCome");
		getApplicationContext().sendBroadcast(intent);
	}

	InputStream StringToInputStream(String str) {
		@SuppressWarnings("deprecation")
		ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
		return stream;
	}

	private XML.Doc getSaxDataFromInputStream(InputStream in) {
		XML.Doc doc = getDocFromInputStream(in);// Sax解析服务器返回的xml字符串
		return doc;
	}

	private static XML.Doc getDocFromInputStream(InputStream in) {
		XML xml = new XML();
		// Parses with the project's XML reader, passing null as the second argument.
		return xml.readXML(in, null);
	}

	// 退出Service
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy(): enter");
		// mDestroyed is set before disconnecting so any connect() triggered during shutdown stops
		// at once.
		mDestroyed = true;
		disConnect();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (mRestartPushConnectTimer != null) {
			// Cancelling the timer ends its thread and stops the restart task.
			mRestartPushConnectTimer.cancel();
			mRestartPushConnectTimer = null;
		}
		if (mServiceLooper != null) {
			// Quitting the looper ends the worker thread and discards any start intents still
			// queued.
			mServiceLooper.quit();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		if (D) {
			Log.d(TAG, "onBind(): enter");
		}
		// Start-only service: binding returns null.
		return null;
	}

	/**
	 * Runs every five minutes on the Timer's thread and only closes the connection; in this class
	 * connect() is called only from start commands and ConnectionListenerEx callbacks.
	 */
	private class RestartPushConnectTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "RestartPushConnectTimerTask run(): enter");
			if (mConnection != null) {
				disConnect();
			}
		}
	}

	/**
	 * Returns true only when the date parses as yyyy-MM-dd HH:mm:ss and lies before now, which
	 * means expired; null, empty and unparsable input give false. Example: a date one hour ago
	 * returns true, and parseBody then skips the message.
	 */
	public static boolean checkValidDate(String date) {
		if (date == null) {
			return false;
		}

		if (date.equals("")) {
			return false;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = sdf.parse(date);

			Date currDate = new Date(System.currentTimeMillis());

			if (d1.getTime() < currDate.getTime()) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public static boolean WritePushFile(PushMessageEntity entity) {
		ArrayList<PushMessageEntity> push = new ArrayList<PushMessageEntity>();

		String mPushFilePath = AddressUtil.getPushDirectoryPath() + "/push";

		File pushFile = new File(mPushFilePath);
		if (!pushFile.exists()) {

			// 如果文件不存在，则建立这个文件
			try {
				// A newly created empty file is not read, so the list starts empty.
				pushFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
		} else {
			FileInputStream freader = null;
			ObjectInputStream objectInputStream = null;
			// A file that can't be read or cast to the list leaves push empty, so the write below
			// replaces its contents with only this entry.
			try {
				freader = new FileInputStream(mPushFilePath);
				objectInputStream = new ObjectInputStream(freader);
				Object obj = objectInputStream.readObject();
				push = (ArrayList<PushMessageEntity>) obj;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (freader != null) {
				try {
					freader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// A matching msg_id returns false before anything is written.
			for (int i = 0; i < push.size(); i++) {
				if (push.get(i).msg_id.equals(entity.msg_id)) {
					Log.w(TAG, "the msg_id is the same msg_id=" + entity.msg_id);
					return false;
				}
			}

			FileOutputStream outStream = null;
			ObjectOutputStream objectOutputStream = null;
			try {
				// The newest entry goes to index 0, and the whole list is rewritten each time.
				push.add(0, entity);
				outStream = new FileOutputStream(mPushFilePath);
				objectOutputStream = new ObjectOutputStream(outStream);
				objectOutputStream.writeObject(push);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns true once the duplicate check passes; errors inside the inner write are only
			// printed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
