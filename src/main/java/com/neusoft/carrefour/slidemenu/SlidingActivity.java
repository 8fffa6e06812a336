/*
 * Screen base class that installs a SlidingMenu in place of the window content. The setContentView
 * variants route a view into the menu's above slot and the setBehindContentView variants into its
 * behind slot. Whichever setter runs first attaches the SlidingMenu itself as the real content.
 * The open or closed state survives recreation, view lookups search both slots, and the back key
 * first closes an open menu.
 */
package com.neusoft.carrefour.slidemenu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.neusoft.carrefour.ui.BaseActivity;

/**
 * 带侧滑菜单的画面：画面内容为 SlidingMenu，setContentView 设定其内容（above），
 * setBehindContentView 设定其菜单（behind）
 */
public class SlidingActivity extends BaseActivity {
	private static final String TAG = "SlidingActivity";
	private static final String KEY_MENU_SHOWING = "SlidingActivity.menuShowing";

	private SlidingMenu mSlidingMenu = null;
	/**
	 * Guards attachSlidingMenu so the SlidingMenu is installed as the window content once, even
	 * though both the content and the menu setters call it.
	 */
	private boolean mIsAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity 可能已经 finish，子类的 onCreate 依然会继续执行，所以先建好菜单
		mSlidingMenu = new SlidingMenu(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Restoring in onPostCreate runs after a subclass's onCreate has set content and menu. It
		// runs without animation, so the screen reappears already open or closed; on a fresh start
		// (null bundle) nothing is forced.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(KEY_MENU_SHOWING, false)) {
				mSlidingMenu.showMenu(false);
			} else {
				mSlidingMenu.showContent(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_MENU_SHOWING, mSlidingMenu.isMenuShowing());
	}

	/** 第一次设定内容或菜单时，把 SlidingMenu 设为画面的内容 */
	private void attachSlidingMenu() {
		if (!mIsAttached) {
			mIsAttached = true;
			// Calls the superclass setter directly, because this class's own setContentView would
			// place the SlidingMenu into itself as its content.
			super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The view is inflated with a null parent, so the XML root's layout params are not kept;
		// the overload below gives it full-size params instead.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		view.setLayoutParams(params);
		mSlidingMenu.setContent(view);
		attachSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View view, LayoutParams params) {
		view.setLayoutParams(params);
		mSlidingMenu.setMenu(view);
		attachSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * 内容与菜单中都查找
	 */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// mSlidingMenu is null only before onCreate builds it. Otherwise a miss in the window's
		// view tree is retried in the menu's own tree.
		if (v == null && mSlidingMenu != null) {
			v = mSlidingMenu.findViewById(id);
		}
		return v;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	/**
	 * 菜单打开时返回键关闭菜单
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the key-up keeps the back key from reaching the superclass while the menu is
		// open; once the menu is closed, back falls through as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
