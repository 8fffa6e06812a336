/*
 * Shows the settings list. The push-prompt and compass flags are read from
 * MySettingSharePreferences and handed to SettingAdapter, together with whether the device has an
 * orientation sensor. The adapter receives this fragment itself, and updatePushFlag and
 * updateCompassFlag write a new value back to the same preferences.
 */
package com.neusoft.carrefour.ui.fragment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MySettingSharePreferences;
import com.neusoft.carrefour.ui.adapter.SettingAdapter;
import com.neusoft.carrefour.ui.view.Title;

/**
 * 设置：推送提示的开关（指南针的开关由SettingAdapter建立但不显示）
 */
public class SettingFragment extends BaseFragment {

	private static final String TAG = "SettingFragment";
	private static final boolean LOG = false;

	private Title mTitle = null;
	private ListView mListView = null;
	private SettingAdapter mAdapter = null;

	public SettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.setting_fragment, container, false);

		mTitle = (Title) oView.findViewById(R.id.setting_title_view);
		mTitle.setTitle(getString(R.string.setting));
		mTitle.hidePromptButton();
		setMenuButton(mTitle);

		// load must come before the getters so they read this context's private preferences.
		MySettingSharePreferences.load(getActivity(), Context.MODE_PRIVATE);
		boolean bPushFlag = MySettingSharePreferences.getSettingPushPrompt();
		boolean bCompassFlag = MySettingSharePreferences.getSettingCompass();

		// 与InventoryListActivity相同，没有方向传感器时指南针不可用
		SensorManager oSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// True only when the system reports a default orientation sensor; passed to SettingAdapter
		// along with the two stored flags.
		boolean bSensorEnable = (null != oSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));

		mListView = (ListView) oView.findViewById(R.id.setting_list_view);
		mAdapter = new SettingAdapter(this, bPushFlag, bCompassFlag, bSensorEnable);
		mListView.setAdapter(mAdapter);

		return oView;
	}

	/**
	 * 推送提示开关，PushClientService收到消息时读取
	 */
	public void updatePushFlag(boolean flag) {
		// Loads again before each write, in the same order onCreateView uses before reading.
		MySettingSharePreferences.load(getActivity(), Context.MODE_PRIVATE);
		MySettingSharePreferences.setSettingPushPrompt(flag);
	}

	/**
	 * 指南针开关，InventoryListActivity读取
	 */
	public void updateCompassFlag(boolean flag) {
		// Same load-then-set order as updatePushFlag, applied to the compass flag.
		MySettingSharePreferences.load(getActivity(), Context.MODE_PRIVATE);
		MySettingSharePreferences.setSettingCompass(flag);
	}
}
