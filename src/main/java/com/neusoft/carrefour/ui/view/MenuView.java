/*
 * Inflates the menu layout with two middle buttons and wires each one to navigation. The left
 * button opens InventoryListActivity. The right button opens MapActivity or GPSInsideActivity,
 * depending on WifiConnectivityInfo's terminal location. The inflated view is never added to this
 * layout, so callers place it through getMenuView. Either built-in handler can be replaced through
 * the setter methods, because a view keeps only one click listener.
 */
package com.neusoft.carrefour.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.GPSInsideActivity;
import com.neusoft.carrefour.ui.InventoryListActivity;
import com.neusoft.carrefour.ui.MapActivity;
import com.neusoft.carrefour.util.MobclickAgentUtil;

/**
 * 
 * Bottom menu bar with two middle buttons.
 * 
 */
@SuppressWarnings("unused")
public class MenuView extends RelativeLayout {
	private static final String TAG = "MenuView";
	public static final int NONE = -1;
	public static final int GIFT = 0;
	public static final int MYWALLET = 1;
	public static final int MARKETPLACE = 2;
	public static final int SETTING = 3;

	View view;
	private Activity parentActivity;
	/**
	 * Declare our middle buttons
	 * */
	private Button mLeftButton = null;
	private Button mRightButton = null;

	public MenuView(Context context) {
		super(context);
		// The context must be an Activity, because the buttons start activities and finish the
		// current one. Any other context fails this cast.
		parentActivity = (Activity) context;
		init();
		updateMenuIcon();
	}

	/**
	 * Initialization of our buttons
	 */
	private void init() {
		LayoutInflater mInflater = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = mInflater.inflate(R.layout.menu, null);

		// Gives the bar full width and content height once a caller attaches it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		view.setLayoutParams(params);

		/**
		 * Find the buttons by their id fields
		 */
		mLeftButton = (Button) view.findViewById(R.id.leftmiddlebutton);
		mLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to the "My shopping lists" menu
				MobclickAgentUtil.onEvent(parentActivity, "a4");
				Intent intent = new Intent(parentActivity,
						InventoryListActivity.class);
				parentActivity.startActivity(intent);
				// Leaving the GPS inside screen closes it rather than keeping it beneath the list.
				if (parentActivity instanceof GPSInsideActivity) {
					parentActivity.finish();
				}
			}
		});

		mRightButton = (Button) view.findViewById(R.id.rightmiddlebutton);
		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A terminal location of 0 leads to the map, and any other value leads to the shop
				// page. Each path records its own event id first.
				if (WifiConnectivityInfo.instance().getTerminalLocation() == 0) {
					// Go to the "Store map" menu
					MobclickAgentUtil.onEvent(parentActivity, "a5");
					Intent intent = new Intent(parentActivity, MapActivity.class);
					parentActivity.startActivity(intent);

				} else {
					MobclickAgentUtil.onEvent(parentActivity, "a6");
					// Go to Shop Page

					Intent intent = new Intent(parentActivity,
							GPSInsideActivity.class);
					parentActivity.startActivity(intent);
				}
				// Mirrors the left button: leaving the inventory list closes it.
				if (parentActivity instanceof InventoryListActivity) {
					parentActivity.finish();
				}

			}
		});

	}

	/**
	 * Return handler to the actual view
	 * 
	 * @return the view handler
	 */
	public View getMenuView() {
		return view;
	}

	/**
	 * Update the icons in each button
	 */
	public void updateMenuIcon() {

	}

	/**
	 * Set an external button's listener
	 * 
	 * @param list
	 */
	public void setRightButtonOnClickListener(OnClickListener list) {

		// Looks the button up again in the inflated view instead of using the field, and does
		// nothing if the id is absent. The new listener replaces the built-in navigation.
		Button oButton = (Button) view
				.findViewById(R.id.rightmiddlebutton);
		if (oButton != null) {
			oButton.setOnClickListener(list);
		}
	}

	public void setLeftButtonOnClickListener(OnClickListener list) {
		Button oButton = (Button) view
				.findViewById(R.id.leftmiddlebutton);
		if (oButton != null) {
			oButton.setOnClickListener(list);
		}
	}

	public void SetPressedRightButtonIcon() {
		mRightButton.setBackgroundResource(R.drawable.right_btn_active);
	}
}
