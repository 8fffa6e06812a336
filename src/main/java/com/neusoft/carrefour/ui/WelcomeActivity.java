/*
 * Entry screen that sets up screen metrics and synchronises the server addresses between stored
 * preferences and AddressUtil. It then immediately starts LoadingActivity and finishes itself. It
 * registers with ActivityUtil on create and removes itself on destroy. An incoming data URI, if
 * any, is passed to the loading screen as a string with start type 25.
 */
package com.neusoft.carrefour.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.util.ActivityUtil;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;

public class WelcomeActivity extends Activity {

	private static final boolean LOG = false;
	private static final String TAG = "WelcomeActivity";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		ActivityUtil.add(this);
		// 初始化屏幕参数
		ScreenUtils.init(getWindowManager());

		setContentView(R.layout.activity_main);

		// load server config, then enter loading page
		handleServerConfig(this);
		// Addresses are loaded synchronously before the next screen is started, so LoadingActivity
		// finds AddressUtil already set.
		enterLoadingPage();
	}

	/**
	 * 添加统计
	 */
	protected void onPause() {
		super.onPause();

		MobclickAgentUtil.onPause(this);

	}

	/**
	 * 添加统计
	 */
	protected void onResume() {
		super.onResume();

		MobclickAgentUtil.onResume(this);

	}

	private void enterLoadingPage() {
		Intent intent = new Intent().setClass(WelcomeActivity.this,
				LoadingActivity.class);
		// Only an intent that carries a data URI is tagged with start type 25. Otherwise
		// LoadingActivity receives no extras.
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			intent.putExtra("StartActivityType", 25);
			intent.putExtra("SMSUri", uri.toString());
		}
		startActivity(intent);
		// Finishing removes the welcome screen from the back stack, so pressing back from the next
		// screen does not return here.
		finish();
	}

	/**
	 * 1. 如果是第一次启动应用，将默认值写入preference中(默认是指 在AddressUtil中提供的默认服务器地址)
	 * 2. 如果不是第一次启动，加载preference中的值
	 */
	static void handleServerConfig(Context context) {

		// All six entries follow one rule: a non-empty stored value overrides the AddressUtil
		// setting, and a missing or empty one is filled from AddressUtil's current value. A single
		// try block wraps them all, so a NumberFormatException from a non-numeric push port skips
		// every entry after it.
		try {
			// init preference (this method will load the initial value here)
			MyDefaultSharePreferences.load(context);

			// 完整的内网地址
			String ip = null;

			// 完整的外网地址
			String outside_ip = null;

			// 完整的推送内网地址
			String pushInside_ip = null;
			
			// 完整的推送外网地址
			String pushOutside_ip = null;

			// 完整的分享地址
			String o_sShareIp = null;
			
			// 拆分后的推送主机地址
			String host = null;

			// 拆分后的推送端口
			String port = null;

			// 完整的接口地址
			String p_sInterfaceIp = null;

			// 加载内网地址
			if (MyDefaultSharePreferences.getNormalInsideIp() != null
					&& MyDefaultSharePreferences.getNormalInsideIp().length() != 0) {
				ip = MyDefaultSharePreferences.getNormalInsideIp();
				String scheme = Uri.parse(ip).getScheme();
				String tempHost = Uri.parse(ip).getHost();
				String fullIp = scheme + "://" + tempHost;
				int tempPort = Uri.parse(ip).getPort();
				AddressUtil.setNormalInsideAddress(fullIp, tempPort);

			} else {
				ip = AddressUtil.getNormalInsideAddress();
				MyDefaultSharePreferences.setNormalInsideIp(ip);
			}

			// 加载外网地址
			if (MyDefaultSharePreferences.getNormalOutsideIp() != null
					&& MyDefaultSharePreferences.getNormalOutsideIp().length() != 0) {
				outside_ip = MyDefaultSharePreferences.getNormalOutsideIp();
				String o_sScheme = Uri.parse(outside_ip).getScheme();
				String o_sHost = Uri.parse(outside_ip).getHost();
				String o_sFullIp = o_sScheme + "://" + o_sHost;
				int o_iPort = Uri.parse(outside_ip).getPort();
				AddressUtil.setNormalOutsideAddress(o_sFullIp, o_iPort);

			} else {
				outside_ip = AddressUtil.getNormalOutsideAddress();
				MyDefaultSharePreferences.setNormalOutsideIp(outside_ip);
			}

			// 加载推送内网地址
			if (MyDefaultSharePreferences.getPushInsideIp() != null
					&& MyDefaultSharePreferences.getPushInsideIp().length() != 0) {
				pushInside_ip = MyDefaultSharePreferences.getPushInsideIp();
				// Push addresses are stored as host:port with no scheme and are split at the first
				// colon, so srv:5222 gives host srv and port 5222.
				host = pushInside_ip
						.substring(0, pushInside_ip.indexOf(":"));
				port = pushInside_ip.substring(
						pushInside_ip.indexOf(":") + 1, pushInside_ip.length());

				AddressUtil.setPushInsideAddress(host, Integer
						.parseInt(port));
			} else {

				MyDefaultSharePreferences.setPushInsideIp(AddressUtil.getPushInsideAddress());
			}
			
			// 加载推送外网地址
			if (MyDefaultSharePreferences.getPushOutsideIp() != null
					&& MyDefaultSharePreferences.getPushOutsideIp().length() != 0) {
				pushOutside_ip = MyDefaultSharePreferences.getPushOutsideIp();
				host = pushOutside_ip.substring(0, pushOutside_ip.indexOf(":"));
				port = pushOutside_ip.substring(pushOutside_ip.indexOf(":") + 1, pushOutside_ip.length());

				AddressUtil.setPushOutsideAddress(host, Integer.parseInt(port));
			} else {
				MyDefaultSharePreferences.setPushOutsideIp(AddressUtil.getPushOutsideAddress());
			}

			// 加载分享地址
			if (MyDefaultSharePreferences.getShareIp() != null
					&& MyDefaultSharePreferences.getShareIp().length() != 0) {
				o_sShareIp = MyDefaultSharePreferences.getShareIp();
				// The share address is parsed like the normal addresses, keeping scheme, host and
				// port.
				String o_sShareHost = Uri.parse(o_sShareIp).getHost();
				String o_sScheme = Uri.parse(o_sShareIp).getScheme();
				String o_sFullIp = o_sScheme + "://" + o_sShareHost;
				int o_iSharePort = Uri.parse(o_sShareIp).getPort();
				AddressUtil.setShareAddress(o_sFullIp, o_iSharePort);

			} else {
				o_sShareIp = AddressUtil.getShareAddress();
				MyDefaultSharePreferences.setShareIp(o_sShareIp);
			}
			
			// 加载对外接口地址
			if (MyDefaultSharePreferences.getIpInterface() != null
					&& MyDefaultSharePreferences.getIpInterface().length() != 0) {
				p_sInterfaceIp = MyDefaultSharePreferences.getIpInterface();
				// The interface address is passed through whole, without splitting.
				AddressUtil.setIpInterface(p_sInterfaceIp);

			} else {
				p_sInterfaceIp = AddressUtil.getIpInterface();
				MyDefaultSharePreferences.setIpInterface(p_sInterfaceIp);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the ActivityUtil.add call in onCreate.
		ActivityUtil.remove(this);
	}

}
