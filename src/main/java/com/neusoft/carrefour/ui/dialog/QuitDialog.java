/*
 * Asks the user to confirm quitting and, on OK, shuts the app down. It first saves data, stops
 * services and closes every activity, then terminates the process. Cancel only closes the dialog.
 */
package com.neusoft.carrefour.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.logic.ActionStats;
import com.neusoft.carrefour.util.ActivityUtil;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenWakeUtils;
import com.neusoft.push.PushClientService;

public class QuitDialog {
	private Activity mParent;

	public QuitDialog(Activity parent) {
		mParent = parent;
	}

	private DialogInterface.OnClickListener curPositiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			// The saves and shutdown calls must run before the process is killed below, or the
			// action log and shopping lists would not reach disk.
			ActionStats.getInstance().saveActListToFile();
			ScreenWakeUtils.uninitalize();
			ShoppingData.Instance().saveShoppingListsDataToFile();
			PushClientService.StopService();
			MobclickAgentUtil.onKillProcess(mParent);
			ActivityUtil.destroyAll();
			// Several ways of ending the process follow in turn; the first that works stops the
			// rest from running.
			android.os.Process.killProcess(android.os.Process.myPid());
	        // Exit status 10.
	        System.exit(10);
	        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL); 
	        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_QUIT);
		}
	};

	private DialogInterface.OnClickListener curNegativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(R.string.quit_dialog_title);
		builder.setMessage(R.string.quit_dialog_content);
		builder.setPositiveButton(R.string.button_ok, curPositiveListener);
		builder.setNegativeButton(R.string.btn_cancel, curNegativeListener);
		// show() builds and displays its own dialog, so the dialog returned by create() here is
		// not the one shown.
		builder.create();
		builder.show();
	}
}
