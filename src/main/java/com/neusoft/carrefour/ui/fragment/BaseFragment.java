/*
 * Shared base for the side-menu screens. It keeps a bottom bar view attached to or detached from
 * its container as the host screen is shown or hidden. It finds the enclosing SlidingMenu to
 * toggle it from a title button. It also offers empty hooks that subclasses override to react to
 * forwarded network, shop and push events. setBottomView is called while building the view, and
 * onDestroyView releases both views.
 */
package com.neusoft.carrefour.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.slidemenu.SlidingMenu;
import com.neusoft.carrefour.ui.view.Title;

/**
 * 侧滑菜单各画面 Fragment 的基类：底部菜单栏的显示/隐藏，
 * 以及 MainActivity 转发的网络、店铺、推送事件
 */
public class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";

	/** 底部菜单栏的容器 */
	private FrameLayout mBottomContainer = null;
	/** 底部菜单栏（MenuView.getMenuView()） */
	private View mBottomView = null;
	/** 显示底部菜单栏（宿主画面 onPause 时为 false，onResume 时为 true；菜单切换时新画面直接显示） */
	private boolean mIsBottomVisible = true;

	/**
	 * 设定底部菜单栏及其容器（通常为 new MenuView(getActivity()).getMenuView()
	 * 与布局中的 FrameLayout），宿主画面可见时加入容器
	 */
	protected void setBottomView(FrameLayout container, View bottomView) {
		// Detaches the previous bar first, so a replaced bar never stays inside its old container.
		removeBottomView();
		mBottomContainer = container;
		mBottomView = bottomView;
		if (mIsBottomVisible) {
			addBottomView();
		}
	}

	/**
	 * 宿主画面 onResume 时为 true，onPause 时为 false
	 */
	public void setBottomVisibility(boolean visible) {
		mIsBottomVisible = visible;
		if (visible) {
			addBottomView();
		} else {
			removeBottomView();
		}
	}

	private void addBottomView() {
		// The parent check stops the same view being added twice, which ViewGroup.addView rejects
		// with an exception, so repeated setBottomVisibility(true) calls are harmless.
		if (mBottomContainer != null && mBottomView != null && mBottomView.getParent() == null) {
			mBottomContainer.addView(mBottomView);
		}
	}

	private void removeBottomView() {
		if (mBottomView != null && mBottomView.getParent() != null) {
			((ViewGroup) mBottomView.getParent()).removeView(mBottomView);
		}
	}

	@Override
	public void onDestroyView() {
		removeBottomView();
		// Dropping the references keeps a later visibility change from adding the bar to a
		// container that belongs to a destroyed view.
		mBottomContainer = null;
		mBottomView = null;
		super.onDestroyView();
	}

	/**
	 * 打开/关闭宿主画面的侧滑菜单（不在侧滑菜单中时不做任何事）
	 */
	public void toggleMenu() {
		View v = getView();
		ViewParent oParent = v != null ? v.getParent() : null;
		// Walks up the view hierarchy until a SlidingMenu ancestor is found or the root is passed;
		// with none found, nothing is toggled.
		while (oParent != null && !(oParent instanceof SlidingMenu)) {
			oParent = oParent.getParent();
		}
		if (oParent != null) {
			((SlidingMenu) oParent).toggle();
		}
	}

	/**
	 * 标题栏左侧按钮设为菜单按钮，点击时打开/关闭侧滑菜单
	 */
	protected void setMenuButton(Title oTitle) {
		oTitle.setBackButtonImage(R.drawable.title_menu_btn_bg);
		oTitle.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}

	/**
	 * 网络状态改变（MainActivity 转发）
	 */
	public void onNetworkChanged() {
	}

	/**
	 * 我的店铺改变（MainActivity 转发）
	 */
	public void onMyShopChanged() {
	}

	/**
	 * 有新的推送消息（MainActivity 转发）
	 */
	public void onNewPushCome(Intent intent) {
	}
}
