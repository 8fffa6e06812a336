/*
 * Hosts a UserInfoFragment in the content_frame container, marked as shown first, and serves as
 * that fragment's finish listener. When the fragment asks to finish, the activity closes, and if
 * it was launched with StartActivityType 23 it first starts MainActivity.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.os.Bundle;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.fragment.UserInfoFragment;
import com.neusoft.carrefour.util.MobclickAgentUtil;

public class UserInfoActivity extends BaseActivity implements UserInfoFragment.ICarrefourOnFinishActivityListener {

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_main);
		initFragment();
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
	
	private void initFragment(){
		
		UserInfoFragment mCurrentBaseFragment = new UserInfoFragment();
		mCurrentBaseFragment.setIsSHowAtFirst(true);
		mCurrentBaseFragment.setOnFinishActivityListener(this);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mCurrentBaseFragment).commit();
	}
	
	@Override
	public void OnFinishActivity() {
		// The original intent is retargeted to MainActivity, so all its extras, StartActivityType
		// included, travel on unchanged.
		Intent mIntent = getIntent();
		if(mIntent.getIntExtra("StartActivityType", 0) == 23){
			mIntent.setClass(this, MainActivity.class);
			startActivity(mIntent);
		}
		this.finish();
	}

}
