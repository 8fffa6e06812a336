/*
 * Popup that asks whether to keep showing a prompt on entering a shop. On Confirm it stores the
 * choice in the app's default preferences and closes itself. A ticked check box turns the prompt
 * off.
 */
package com.neusoft.carrefour.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.preferences.MyDefaultSharePreferences;

public class EnterShopPromptPopupWindow extends PopupWindow {
	private Button mConfirm = null;
	private CheckBox mCheckBox = null;
	private Context mContext = null;
	public EnterShopPromptPopupWindow(Context context) {
		super(context);

		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.enter_shop_prompt_layout, null);
		mCheckBox = (CheckBox) view.findViewById(R.id.check_enter_shop_prompt);
		mConfirm = (Button) view.findViewById(R.id.confirm_enter_shop_prompt);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the preferences before writing, since the setter works on the state that
				// load prepares.
				MyDefaultSharePreferences.load(mContext);
				// The value is inverted: a ticked box stores false, so the prompt stops showing.
				MyDefaultSharePreferences.setEnterShopPrompt(!mCheckBox.isChecked());
				closeWindow();
			}
		});
		setContentView(view);
		setBackgroundDrawable(null);
		// The size is fixed at 300 by 500 pixels, whatever the screen density.
		setWidth(300);
		setHeight(500);
		setFocusable(true);
	}

	public void closeWindow() {
		dismiss();
	}

}
