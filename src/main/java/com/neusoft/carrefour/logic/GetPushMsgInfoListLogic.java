/*
 * Processes a push message list response. It marks locally stored messages as synchronized, writes
 * some message types to the push file and broadcasts every received message. setContext must be
 * called before parseResponse, because each broadcast is sent through that context.
 */
package com.neusoft.carrefour.logic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.net.protocol.GetPushMsgInfoListProtocol;
import com.neusoft.push.PushClientService;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;

public class GetPushMsgInfoListLogic extends GetPushMsgInfoListProtocol {

	private static final boolean LOG = false;
	private static final String TAG = "CancelSynchronizeShoppingListLogic";

	protected Context m_oContext = null;

	public void setContext(Context oContext) {
		m_oContext = oContext;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;

		if (super.buildRequest() == 0) {
			iRet = 0;
		}

		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;

		if (super.parseResponse() == 0) {
			GetPushMsgInfoListProtocol.ResultData oResultData = getResultData();
			if ((oResultData != null) && ("200".equals(getResponseStatus())) && isResponseParseOk()) {
				oResultData.getTimeStamp();

				// Mark all locally stored messages as synchronized with the server
				ArrayList<PushMessageEntity> mMessageList = getMessage();

				for (int n = 0; n < mMessageList.size(); n++) {
					mMessageList.get(n).isSyncWithServer = true;
				}
				saveMessage(mMessageList);

				for (int i = 0; i < oResultData.size(); i++) {
					PushMessageEntity mMessage = oResultData.get(i);

					// Only types "2" to "6" are written to the push file. A failed write is
					// logged, but the message is still broadcast and the method still returns 0.
					if (mMessage.messageType.equals("2") || mMessage.messageType.equals("3")
							|| mMessage.messageType.equals("4") || mMessage.messageType.equals("5")
							|| mMessage.messageType.equals("6")) {
						boolean blRet = PushClientService.WritePushFile(mMessage);

						if (blRet == false) {
							Log.e(TAG, "WritePushFile return false, need check");

						}
					}
					sendBroadcast(mMessage);

				}

				iRet = 0;
			}
		}

		return iRet;
	}

	/**
	 * Sends a "NewPushMessageCome" broadcast carrying the message's fields and the whole entity as
	 * extras. StartActivityType is fixed at 24 for every push.
	 */
	private void sendBroadcast(PushMessageEntity obj) {
		Intent intent = new Intent();
		intent.putExtra("PushLocalId", obj.messageOfLocalId);
		intent.putExtra("StartActivityType", 24);
		intent.putExtra("PushType", obj.messageType);
		intent.putExtra("PushAdvId", obj.object);
		intent.putExtra("StartActivityTitle", obj.message);
		intent.putExtra("PushMsgId", obj.msg_id);
		intent.putExtra("PushEntity", obj);
		intent.setAction("NewPushMessageCome");
		m_oContext.sendBroadcast(intent);
	}

	private ArrayList<PushMessageEntity> getMessage() {
		// The read and the save both lock on this object, so they never run at once on the same
		// instance; calls on other instances are not covered.
		synchronized (this) {
			return PushMessageData.getMessage(false);
		}
	}

	private void saveMessage(ArrayList<PushMessageEntity> mMessageList) {
		synchronized (this) {
			PushMessageData.saveMessage(mMessageList);
		}
	}

}
