/*
 * Lets the user view and edit six stored server endpoints, prefilling each field from the default
 * preferences when the screen is built. Pressing submit runs saveIpConfig, which saves the raw
 * text of each non-empty field and passes a parsed form of it on to AddressUtil. The normal and
 * share fields are parsed as URIs, the push fields as host:port, and the interface field is passed
 * through as typed. A true result shows a success toast and closes the screen; a false result
 * shows an error toast and leaves the entered values in place.
 */
package com.neusoft.carrefour.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.AddressUtil;

public class IpConfigActivity extends Activity {

	private static final String TAG = IpConfigActivity.class.getSimpleName();
	private static final boolean LOG = false;
	
	private Title mTitle = null;
	
	private EditText mNormalInside = null;
	private EditText mNormalOutside = null;
	private EditText mPushInside = null;
	private EditText mPushOutside = null;
	private EditText mShare = null;
	private EditText mInterface = null;
	
	private Button mSubmit = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ip_config_main);
		initView();
		
		
	}

	private void initView() {
		mTitle = (Title)findViewById(R.id.ip_title_view);
		mNormalInside = (EditText)findViewById(R.id.ip_normal_inside);
		mNormalOutside = (EditText)findViewById(R.id.ip_normal_outside);
		mPushInside = (EditText)findViewById(R.id.ip_push_inside);
		mPushOutside = (EditText)findViewById(R.id.ip_push_outside);
		mShare = (EditText)findViewById(R.id.ip_share_address);
		mInterface = (EditText)findViewById(R.id.ip_interface);
		mSubmit = (Button)findViewById(R.id.ip_submit_btn);
		
		// The handler shows the result of saveIpConfig; on failure the activity stays open so the
		// typed values can be corrected and submitted again.
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (saveIpConfig()) {
					Toast.makeText(IpConfigActivity.this, getString(R.string.userinfo_modify_success), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(IpConfigActivity.this, getString(R.string.userinfo_modify_error), Toast.LENGTH_SHORT).show();
				}
				
			}});
		mTitle.setTitle(getString(R.string.ip_title));
		// Preferences must be loaded before any getter is called. Because every field is prefilled
		// with its stored value, a field left untouched is saved again with the same text on
		// submit.
		MyDefaultSharePreferences.load(this);
		
		String normalInside = MyDefaultSharePreferences.getNormalInsideIp();
		mNormalInside.setText(normalInside);
		String normalOutside = MyDefaultSharePreferences.getNormalOutsideIp();
		mNormalOutside.setText(normalOutside);
		String pushInside = MyDefaultSharePreferences.getPushInsideIp();
		mPushInside.setText(pushInside);
		String pushOutside = MyDefaultSharePreferences.getPushOutsideIp();
		mPushOutside.setText(pushOutside);
		String share = MyDefaultSharePreferences.getShareIp();
		mShare.setText(share);
		String sInterface = MyDefaultSharePreferences.getIpInterface();
		mInterface.setText(sInterface);
	}

	/**
	 * Returns true only if every non-empty field was parsed; empty fields are skipped and keep
	 * their stored value. Each field is saved before the next one is read, so fields handled
	 * before a failing one stay saved even though the result is false.
	 */
	private boolean saveIpConfig() {
		boolean ret = false;
		try{
			MyDefaultSharePreferences.load(this);
			
			String ip = mNormalInside.getText().toString();
			
			if (ip != null && ip.length() > 0) {
				MyDefaultSharePreferences.setNormalInsideIp(ip);
				Uri uri = Uri.parse(ip);
				AddressUtil.setNormalInsideAddress(uri.getScheme()+"://" + uri.getHost(), uri.getPort());
			}
			ip = mNormalOutside.getText().toString();
			if (ip != null && ip.length() > 0) {
				MyDefaultSharePreferences.setNormalOutsideIp(ip);
				Uri uri = Uri.parse(ip);
				AddressUtil.setNormalOutsideAddress(uri.getScheme()+"://" + uri.getHost(), uri.getPort());
			}
			
			ip = mPushInside.getText().toString();
			if (ip != null && ip.length() > 0) {
				// The raw text is stored before it is split, so it stays stored even when the
				// split or the number parse below throws.
				MyDefaultSharePreferences.setPushInsideIp(ip);
				// Splits at the first colon: "host:5222" gives host "host" and port 5222. With no
				// colon, indexOf returns -1 and substring throws StringIndexOutOfBoundsException;
				// a non-numeric port throws NumberFormatException. Both are caught below.
				String host = ip.substring(0	, ip.indexOf(":"));
				String port = ip.substring(ip.indexOf(":")+1, ip.length());
				AddressUtil.setPushInsideAddress(host, Integer.parseInt(port));
			}
			ip = mPushOutside.getText().toString();
			if (ip != null && ip.length() > 0) {
				MyDefaultSharePreferences.setPushOutsideIp(ip);
				String host = ip.substring(0, ip.indexOf(":"));
				String port = ip.substring(ip.indexOf(":")+1, ip.length());
				AddressUtil.setPushOutsideAddress(host, Integer.parseInt(port));
			}
			ip = mShare.getText().toString();
			if (ip != null && ip.length() > 0) {
				MyDefaultSharePreferences.setShareIp(ip);
				Uri uri = Uri.parse(ip);
				AddressUtil.setShareAddress(uri.getScheme()+"://" + uri.getHost(), uri.getPort());
			}
			
			ip = mInterface.getText().toString();
			if (ip != null && ip.length() > 0) {
				MyDefaultSharePreferences.setIpInterface(ip);
				AddressUtil.setIpInterface(ip);
			}
			
			ret = true;
		}catch (NumberFormatException e){
			e.printStackTrace();
		}catch (StringIndexOutOfBoundsException e){
			e.printStackTrace();
		}
		
		return ret;
	}
	@Override
	protected void onPause() {
		 super.onPause();
	}
	@Override
	protected void onResume() {
		 super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the view references once the activity is torn down.
		mTitle = null;
		mNormalInside = null;
		mNormalOutside = null;
		mPushInside = null;
		mPushOutside = null;
		mShare = null;
		mInterface = null;
		mSubmit = null;
	}

}
