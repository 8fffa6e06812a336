/*
 * Builds the share panel shown inside a PopupDialog for one shopping list. The caller sets the
 * list, the short and long URLs and a listener, then calls initView, which fills a grid with two
 * icons, or four when the list is synced. A tap is routed by grid position to SMS, WeChat chat,
 * Sina Weibo or WeChat Moments, and most branches first write a statistics log entry and notify
 * the listener with the current share type. The back key and touches at or above the top edge
 * close the dialog.
 */
package com.neusoft.carrefour.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.entity.ShareIconEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.ui.adapter.ShoppingListShareAdapter;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.uploadlog.UploadStatisticsHelper;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.SinaWeiboUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListShareDialogView extends LinearLayout {
	private Activity mParent;

	private GridView mGridView;

	private Button mCancelBtn;

	private ImageView mSynchronizeSetting;

	private ShoppingListEntity mShoppingEntity;
	private String mShareShortUrl = null;
	private String mSharelongUrl = null;

	/**
	 * initView sets this to 2 for a synced list and 1 otherwise; it is written to the share
	 * address and to the log's "ty" field.
	 */
	private int mShareType;

	private OnShareListener mShareListener;

	/**
	 * Channel codes for the statistics log; the chat branch logs the literal 4 instead.
	 */
	private final int SHARE_SMS = 0;
	private final int SHARE_WEiXIN = 1;
	private final int SHARE_WEIBO = 2;
	private final int SHARE_FRIEND = 3;

	private PopupDialog mPopDialog;

	public ShoppingListShareDialogView(Activity parent, PopupDialog popDialog) {
		super(parent);
		mParent = parent;
		mPopDialog = popDialog;
		LayoutInflater inflater = (LayoutInflater) mParent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shopping_list_share_dialog_layout, this);

		// Created here so the Moments branch, which does not create its own client, can check for
		// the app and send.
		api = WXAPIFactory.createWXAPI(mParent, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * Overwrites any earlier setShareType call, so setShareType only takes effect when called
	 * after this.
	 */
	public void initView(boolean isSync) {
		mGridView = (GridView) findViewById(R.id.vshare_gridview);
		mCancelBtn = (Button) findViewById(R.id.vshopping_list_button_cancel);

		mGridView.setAdapter(new ShoppingListShareAdapter(mParent,
				getInitData(isSync)));
		if (isSync) {
			mShareType = 2;
		}else{
			mShareType = 1;
		}
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order built by getInitData, so positions 2 and 3 only exist
				// when the list is synced.
				switch (position) {
				case 0:
					if (mShareListener != null) {
						mShareListener.onShare(mShareType);
					}
					if (mShoppingEntity != null) {
						saveShareListLog(SHARE_WEiXIN, mShoppingEntity.id,
								mShoppingEntity.name, mShareType);
						String shoppingName = "";

						// A name stored as the text "null" is treated the same as a missing name.
						if (mShoppingEntity.name != null && !mShoppingEntity.name.equals("") && 
								!mShoppingEntity.name.equals("null")) {
							shoppingName = mShoppingEntity.name;
						}
						String shareMsg = mParent
								.getString(R.string.shopping_list_share_sms_head_new);
						shareMsg = String.format(shareMsg, shoppingName);
						shareMsg = shareMsg + " ";
						// The short URL is appended only when present, as in the Weibo branch.
						if (mShareShortUrl != null && !mShareShortUrl.equals("")
								&& !mShareShortUrl.equals("null")) {
							shareMsg = shareMsg + mShareShortUrl;
						}
						// An ACTION_VIEW intent with the sms type and an sms_body extra opens the
						// messaging app with the text already filled in.
						Intent mIntent = new Intent(Intent.ACTION_VIEW);
						mIntent.putExtra("sms_body", shareMsg);
						mIntent.setType("vnd.android-dir/mms-sms");
						mParent.startActivity(mIntent);
					}
					break;
				case 1:
					if (mShareListener != null) {
						// Channel 4 identifies chat sharing in the statistics log; it is logged
						// only when a list is set.
						if (mShoppingEntity != null) {
							saveShareListLog(4,
									mShoppingEntity.id, mShoppingEntity.name,
									mShareType);
						}
						mShareListener.onShare(mShareType);
					}
					// Runs even when no listener is set; the listener call and the log entry are
					// optional steps.
					wechatShare();

					break;
				// The Weibo branch does not notify the share listener and does nothing when no
				// list is set.
				case 2:
					if (mShoppingEntity != null) {
						saveShareListLog(SHARE_WEIBO, mShoppingEntity.id,
								mShoppingEntity.name, mShareType);

						String shoppingName = "";

						if (mShoppingEntity.name != null
								&& !mShoppingEntity.name.equals("")
								&& !mShoppingEntity.name.equals("null")) {
							shoppingName = mShoppingEntity.name;
						}
						String shareMsg = mParent
								.getString(R.string.shopping_list_share_sms_head_new);
						shareMsg = String.format(shareMsg, shoppingName);
						if (mShareShortUrl != null && !mShareShortUrl.equals("")
								&& !mShareShortUrl.equals("null")) {
							shareMsg = shareMsg + mShareShortUrl;
						}
						SinaWeiboUtil sinaWeibo = new SinaWeiboUtil(mParent);
						sinaWeibo.setShareMsg(shareMsg);
						sinaWeibo.sendSinaWeibo();
					}
					break;
				case 3:
					if (mShareListener != null) {
						if (mShoppingEntity != null) {
							saveShareListLog(SHARE_FRIEND, mShoppingEntity.id,
									mShoppingEntity.name, mShareType);
						}
						mShareListener.onShare(mShareType);
					}
					wechatMomentsShare();

					break;
				}
			}
		});

		mCancelBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Animation shareOut = AnimationUtils.loadAnimation(mParent,
						R.anim.share_out);
				// Plays the share_out animation while hiding; the back key and outside touches
				// hide without it.
				mPopDialog.hide(shareOut);
			}
		});
	}

	/**
	 * Returns an empty string when no list is set, which makes wechatShare stop before sending.
	 */
	private String getShareMsg() {
		String shareMsg = "";
		if (mShoppingEntity != null) {
			String shoppingName = "";

			if (mShoppingEntity.name != null
					&& !mShoppingEntity.name.equals("") && 
					!mShoppingEntity.name.equals("null")) {
				shoppingName = mShoppingEntity.name;
			}
			shareMsg = mParent.getString(R.string.shopping_list_share_sms_head_new);
			shareMsg = String.format(shareMsg, shoppingName);
		}

		return shareMsg;
	}

	/**
	 * With id "42" and share type 2 this gives the base address plus
	 * "shareURL.do?id=42&type=2&mac_from=" and the device MAC. A list must be set first, since its
	 * id is read without a null check.
	 */
	private String getShareAddr() {
		String addr = AddressUtil.getShareHttpAddr()+ "shareURL.do?";
		addr = addr + "id=" + mShoppingEntity.id;
		addr = addr + "&type=" + mShareType;
		addr = addr + "&mac_from=" + DeviceInfo.getMacAddress();

		return addr;
	}

	public void setShoppingListEntity(ShoppingListEntity listEntity) {
		mShoppingEntity = listEntity;
	}

	public void setShareType(int type) {
		mShareType = type;
	}

	public void setOnShareListener(OnShareListener l) {
		mShareListener = l;
	}

	public int getViewHeight() {
		// The panel takes 57.2% of the screen height: a 1920-pixel screen gives 1098.
		return (int) (ScreenUtils.getHeight()*0.572);
	}

	public int getViewWidth() {
		return ScreenUtils.getWidth();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				isKeyBackDown = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (isKeyBackDown) {
					mPopDialog.hide();
				}
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // A y of zero or less means the touch is at or above the panel's top edge; the event is
	    // still passed on afterwards.
	    if (ev.getY() <= 0) 
	        mPopDialog.hide();
	    return super.dispatchTouchEvent(ev);
	}

	/**
	 * The first two entries, message and WeChat, are always present; Weibo and Moments are added
	 * only for a synced list.
	 */
	private List<ShareIconEntity> getInitData(boolean synch) {
		List<ShareIconEntity> iconList = new ArrayList<ShareIconEntity>();
		ShareIconEntity icon0 = null;
		ShareIconEntity icon1 = null;
		ShareIconEntity icon2 = null;
		ShareIconEntity icon3 = null;

		icon0 = new ShareIconEntity();
		icon0.setImage(R.drawable.shopping_list_share_message);
		icon0.setName(getResources().getString(R.string.shopping_list_share_message));
		iconList.add(icon0);

		icon1 = new ShareIconEntity();
		icon1.setImage(R.drawable.shopping_list_share_weixin);
		icon1.setName(getResources().getString(R.string.shopping_list_share_weixin));
		iconList.add(icon1);

		if(synch){
			icon2 = new ShareIconEntity();
			icon2.setImage(R.drawable.product_detail_icon03_bg);
			icon2.setName(getResources().getString(R.string.share_sina_weibo));
			iconList.add(icon2);
			
			icon3 = new ShareIconEntity();
			icon3.setImage(R.drawable.product_detail_icon04_bg);
			icon3.setName(getResources().getString(R.string.shopping_list_share_friend));
			iconList.add(icon3);
		}

		return iconList;
	}

	public interface OnShareListener {
		public void onShare(int type);
	}

	private boolean isKeyBackDown = false;
	/**
	 * Begins with "1", so the emptiness check in wechatMomentsShare passes.
	 */
	private String strShare = "1" + Math.random();
	private IWXAPI api;

	/**
	 * Recreates and registers the client on every call, shows a toast and stops when WeChat is
	 * missing, then sends a web-page card for the long URL to a chat with the share text as
	 * description.
	 */
	private void wechatShare() {
		api = WXAPIFactory.createWXAPI(mParent, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		if (!isWeixinAvailable()) {
			Toast.makeText(mParent,mParent.getString(R.string.shopping_list_share_no_weixin),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String text = getShareMsg();
		if (text == null || text.length() == 0) {
			return;
		}
		WXWebpageObject textObj = new WXWebpageObject();
		
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		textObj.webpageUrl = mSharelongUrl;
		WXMediaMessage msg = new WXMediaMessage(textObj);
		msg.title = mParent.getResources().getString(R.string.shopping_list_share_weixin_title);
		msg.description = getShareMsg();

		if (thumb != null) {
			// Passing true recycles the decoded launcher bitmap once it has been turned into
			// bytes.
			msg.thumbData = bmpToByteArray(thumb, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Uses the client created in the constructor or by the last wechatShare call and posts to the
	 * Moments timeline, with the share text as both title and description.
	 */
	private void wechatMomentsShare() {
		if (!isWeixinAvailable()) {
			Toast.makeText(mParent,
					mParent.getString(R.string.prodcut_detail_share_no_weixin),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String text = strShare;
		if (text == null || text.length() == 0) {
			return;
		}

		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		WXWebpageObject textObj = new WXWebpageObject();
		textObj.webpageUrl = mSharelongUrl;
	
		WXMediaMessage msg = new WXMediaMessage(textObj);
		msg.title = getShareMsg();
		msg.description = getShareMsg();

		if (thumb != null) {
			msg.thumbData = bmpToByteArray(thumb, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	private boolean isWeixinAvailable() {
		return api.isWXAppInstalled();
	}

	/**
	 * Encodes the bitmap as PNG, where the quality value of 100 has no effect because PNG is
	 * lossless. With needRecycle set, the bitmap is recycled and must not be drawn again. A
	 * failure while closing the stream is only printed, and the bytes are still returned.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();

		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {

			e.printStackTrace();

		}

		return result;
	}

	public static String buildTransaction(final String type) {

		// Appends the current time in milliseconds to the type so that each request gets its own
		// transaction string; null gives the bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();

	}

	/**
	 * Saves a statistics entry of kind 2 with keys cl, sId, nm and ty. ty is "1" when listType is
	 * 2, which means synced, and "2" otherwise. If a put fails, the entry is still saved with the
	 * keys added before the failure.
	 */
	private void saveShareListLog(int channel, String listId, String listName,
			int listType) {
		JSONObject oMoreInfoListJson = new JSONObject();
		try {
			oMoreInfoListJson.put("cl", channel);
			oMoreInfoListJson.put("sId", listId);
			oMoreInfoListJson.put("nm", listName);
			oMoreInfoListJson.put("ty", listType == SHARE_WEIBO ? "1" : "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strMoreInfo = oMoreInfoListJson.toString();
		UploadStatisticsHelper.saveOneStatisticsLog(2,
				strMoreInfo);
	}
	
	/**
	 * The short URL is appended to the SMS and Weibo text when it is not empty or "null".
	 */
	public void setShareShortUrl(String shortMsg) {
		mShareShortUrl = shortMsg;
	}
	
	/**
	 * The long URL becomes the web-page link in both WeChat messages.
	 */
	public void setShareLongtUrl(String longMsg) {
		mSharelongUrl = longMsg;
	}
}
