/*
 * Shows a map screen: it uses the shared main layout, puts a MapFragment built with false into
 * content_frame, reports pause and resume to MobclickAgentUtil, and passes push notifications to
 * the fragment once it exists.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.os.Bundle;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.fragment.MapFragment;
import com.neusoft.carrefour.util.MobclickAgentUtil;

public class MapActivity extends BaseActivity {

	private MapFragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.initFragment();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentUtil.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewPushCome(Intent intent) {
		super.onNewPushCome(intent);
		if(mFragment != null){
			mFragment.onNewPushCome(intent);
		}
	}

	private void initFragment() {
		mFragment = new MapFragment(false);
		// replace removes any fragment already in content_frame, so a recreated activity ends up
		// with this new fragment rather than two.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
	}
}
