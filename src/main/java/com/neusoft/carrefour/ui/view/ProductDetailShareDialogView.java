/*
 * Fills a popup with a four-icon share grid and sends the current product by SMS, to a WeChat
 * friend, through SinaWeiboUtil or to WeChat Moments, depending on which grid position is tapped.
 * Callers set the product, share URL and customer-product flag before the dialog is shown. Each
 * tap hides the popup and then, with a product set, logs the channel through saveShareProductLog
 * and builds text from the product name and price, plus the URL where the channel uses it. The
 * WeChat paths attach a thumbnail from the product's first cached image, falling back to the
 * launcher icon, and send a webpage message through the SDK handle. The back key and touches above
 * the view also hide the popup.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.ui.adapter.ShareAdapter;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.uploadlog.UploadStatisticsHelper;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.SinaWeiboUtil;
import com.neusoft.carrefour.entity.ShareIconEntity;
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

public class ProductDetailShareDialogView extends LinearLayout {
    /**
     * App id passed to both createWXAPI and registerApp, here and again when wechatShare rebuilds
     * the handle.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private GridView mGridView;
    private Button mCancelBtn;
    private PopupDialog mPopDialog;
    /**
     * Grid position of the SMS icon; positions follow the insertion order in getInitData.
     */
    private final int SHARE_MESSAGE = 0;

    /**
     * WeChat SDK handle created and registered in the constructor and rebuilt on each friend
     * share; isWeixinAvailable and isCircleAvailable query it.
     */
    private IWXAPI api;
    private final int SHARE_WEIXIN = 1;

    private ProductEntity mProductEntity;

    /**
     * Set when a back key press goes down inside this view, so that only a matching release hides
     * the popup.
     */
    private boolean isKeyBackDown;

    private Activity mParent;
    /**
     * Only read by the non-empty check in wechatMomentsShare.
     */
    private String strShare = "2" + Math.random();

    /**
     * The PopupDialog is required here since every close path, from grid taps to the back key and
     * cancel button, calls hide on it.
     */
    public ProductDetailShareDialogView(Activity parent, PopupDialog popDialog) {
        super(parent);
        mParent = parent;
        this.mPopDialog = popDialog;
        LayoutInflater inflater = (LayoutInflater) this.mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.product_detail_share_dialog_layout, this);
        // wechatMomentsShare relies on this handle, since unlike wechatShare it does not recreate
        // it.
        api = WXAPIFactory.createWXAPI(mParent, APP_ID);
        api.registerApp(APP_ID);

        initView();
    }

    /**
     * Same effect as setProductEntity; the WeChat paths and the share log read the entity's
     * fields, so it must be set before those icons are tapped.
     */
    public void updateProductEntity(ProductEntity productEntity) {
        mProductEntity = productEntity;
    }

    private void initView() {
        mGridView = (GridView) findViewById(R.id.product_detail_share_grid_view);
        mCancelBtn = (Button) findViewById(R.id.product_detail_share_button_cancel);

        // The adapter shows icons in list order and onItemClick maps positions 0 to 3 to channels,
        // so reordering getInitData changes which action each icon starts.
        List<ShareIconEntity> iconList = this.getInitData();
        mGridView.setAdapter(new ShareAdapter(mParent, iconList));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The popup is hidden before the share starts, so it closes even when a branch
                // does nothing, such as SMS with no product set.
                mPopDialog.hide();
                switch (arg2) {
                case SHARE_MESSAGE:
                    if (mProductEntity != null) {
                        saveShareProductLog(1, mProductEntity);
                        // Joins name, price and URL with spaces, skipping any part that is null,
                        // empty or the literal "null"; for example name Milk and price 9.90 give
                        // "Milk ", the price icon, "9.90 " and then the share URL.
                        String shareMsg = "";
                        if (mProductEntity.productName != null && !mProductEntity.productName.equals("")
                                && !mProductEntity.productName.equals("null")) {
                            shareMsg = shareMsg + mProductEntity.productName;
                            shareMsg = shareMsg + " ";
                        }
                        if (mProductEntity.productPrice != null && !mProductEntity.productPrice.equals("")
                                && !mProductEntity.productPrice.equals("null")) {
                            shareMsg = shareMsg + mParent.getString(R.string.inventlist_price_icon);// 价格符号
                            shareMsg = shareMsg + mProductEntity.productPrice;
                            shareMsg = shareMsg + " ";
                        }
                        if (mShareUrl != null && !mShareUrl.equals("") && !mShareUrl.equals("null")) {
                            shareMsg = shareMsg + mShareUrl;
                        }

                        // The sms_body extra together with the SMS MIME type asks the platform's
                        // messaging app to open a compose screen prefilled with the text.
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.putExtra("sms_body", shareMsg);
                        mIntent.setType("vnd.android-dir/mms-sms");
                        mParent.startActivity(mIntent);
                    }
                    break;
                case 1:
                    // mProductEntity must be set for this position, since both the log and
                    // wechatShare read its fields.
                    saveShareProductLog(4, mProductEntity);// 1为短信，4为微信好友，新浪微博为2,朋友圈为3
                    wechatShare();
                    break;
                case 2:
                    if (mProductEntity != null) {
                        saveShareProductLog(2, mProductEntity);
                        String shareMsg = "";
                        if (mProductEntity.productName != null && !mProductEntity.productName.equals("")
                                && !mProductEntity.productName.equals("null")) {
                            shareMsg = shareMsg + mProductEntity.productName;
                            shareMsg = shareMsg + " ";
                        }
                        if (mProductEntity.productPrice != null && !mProductEntity.productPrice.equals("")
                                && !mProductEntity.productPrice.equals("null")) {
                            shareMsg = shareMsg + mParent.getString(R.string.inventlist_price_icon);// 价格符号
                            shareMsg = shareMsg + mProductEntity.productPrice;
                            shareMsg = shareMsg + " ";
                        }
                        if (mProductEntity.productPromotion != null && !mProductEntity.productPromotion.equals("")
                                && !mProductEntity.productPromotion.equals("null")) {
                        }
                        if (mShareUrl != null && !mShareUrl.equals("") && !mShareUrl.equals("null")) {
                            shareMsg = shareMsg + mShareUrl;
                        }
                        // The weibo share passes the raw productImage string as the image path,
                        // whereas the WeChat paths look up a cached file.
                        String shareImgPath = mProductEntity.productImage;
                        SinaWeiboUtil sinaWeibo = new SinaWeiboUtil(mParent);
                        sinaWeibo.setShareMsg(shareMsg);
                        sinaWeibo.setShareImgPath(shareImgPath);
                        sinaWeibo.sendSinaWeibo();
                    }
                    break;
                case 3:// 朋友圈分享
                    // As with position 1, the product must already be set for the log and the
                    // message text.
                    saveShareProductLog(3, mProductEntity);// 1为短信，4为微信好友，新浪微博为2,朋友圈为3
                    wechatMomentsShare();
                    break;
                default:
                    break;
                }
            }
        });

        mCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopDialog.hide();
            }
        });
    }

    /**
     * view的高度为屏幕的57.2%
     * 
     * @return
     */
    public int getViewHeight() {
        // Example: a 1920-pixel-high screen gives 1920 * 0.572 = 1098.24, truncated to 1098.
        return (int) (ScreenUtils.getHeight() * 0.572);
    }

    public int getViewWidth() {
        return ScreenUtils.getWidth();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All back key events are consumed so they do not reach the activity while this view has
        // focus; the popup hides on release only after a press was seen here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                isKeyBackDown = true;
            } else if ((event.getAction() == KeyEvent.ACTION_UP) && isKeyBackDown) {
                mPopDialog.hide();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch at or above this view's top edge has y at most 0 in view coordinates and hides
        // the popup; the event is still passed on to the children.
        if (ev.getY() <= 0) {
            mPopDialog.hide();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Set through setShareUrl; used as the webpage URL of both WeChat messages and appended to the
     * SMS and weibo text.
     */
    private String mShareUrl = null;
    /**
     * Set through setmIsCustomerProduct; saveShareProductLog calls equals on it, so it must be
     * non-null before any share is logged.
     */
    private String mIsCustomerProduct = null;

    private void wechatShare() {
        Bitmap bmp = null;
        try {
            // The handle is recreated and registered on every friend share, whereas
            // wechatMomentsShare reuses the one from the constructor.
            api = WXAPIFactory.createWXAPI(mParent, APP_ID);
            api.registerApp(APP_ID);
            if (isWeixinAvailable()) {
                String text = getShareMsg();
                // getShareMsg returns an empty string when both name and price are missing, and
                // then nothing is sent.
                if (text == null || text.length() == 0) {
                    return;
                }
                if (mProductEntity != null && mProductEntity.productImageList != null
                        && mProductEntity.productImageList.size() > 0) {
                    String shareImgPath = AddressUtil.getADVImagePath() + "/"
                            + CarrefourNetUtils.getImageName(mProductEntity.productImageList.get(0));
                    bmp = compressImageFromFile(shareImgPath);
                }
                // The launcher icon is the fallback when there is no image list or the cached file
                // could not be read.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
                // 初始化一个WXWebpageObject对象,填充url
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = mShareUrl;
                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = mParent.getResources().getString(R.string.product_share_weixin_title);
                msg.description = getShareMsg();
                if (bmp != null) {
                    Bitmap thumb = bmp;
                    // bmpToByteArray recycles the bitmap, so bmp must not be used after this line.
                    msg.thumbData = bmpToByteArray(thumb, true);
                }
                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Gives "appdata" followed by the current milliseconds, so each request gets a
                // distinct transaction id unless two are built in the same millisecond.
                req.transaction = buildTransaction("appdata"); // transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;// 好友场景
                // 调用api接口发送数据到微信
                api.sendReq(req);
            } else {
                Toast.makeText(mParent, mParent.getString(R.string.shopping_list_share_no_weixin),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure, in the SDK calls or in image decoding, is printed and the share is
            // dropped without a message to the user.
            e.printStackTrace();
        }
    }

    // 压缩图片文件
    private Bitmap compressImageFromFile(String srcPath) {
        // Returns null when the file is missing or unreadable: decodeFile then gives null, the
        // compress call throws, and the catch leaves a null result that callers replace with the
        // launcher icon.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode only reads dimensions into newOpts and
            // returns null.
            newOpts.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

            newOpts.inJustDecodeBounds = false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Decodes the whole file and re-encodes it as JPEG at quality 100 only to measure its
            // byte size for the sample-size estimate.
            BitmapFactory.decodeFile(srcPath).compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // One sampling step per 25600 bytes: a 300000-byte encoding gives 300000 / 25600 = 11,
            // plus 1, so 12; anything under 25600 bytes gives 1, which means full size.
            int be = baos.toByteArray().length / 25600 + 1;
            // The decoder subsamples each dimension by this factor, rounding it down to a power of
            // two, so 12 decodes at one eighth of the width and height.
            newOpts.inSampleSize = be;// 设置缩放比例
            newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            newOpts.inPurgeable = true;// 同时设置才会有效
            newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
            bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Encodes as PNG, where the quality argument has no effect because PNG is lossless; with
     * needRecycle set, the bitmap is recycled after encoding and the caller must not reuse it.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before close, so the result does not depend on the close
        // succeeding.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the WeChat text from name and price only, with the same null, empty and "null"
     * filtering as the SMS text but no URL, which travels as the webpage link instead;
     * mProductEntity must be set.
     */
    private String getShareMsg() {
        String shareMsg = "";
        if (mProductEntity.productName != null && !mProductEntity.productName.equals("")
                && !mProductEntity.productName.equals("null")) {
            shareMsg = shareMsg + mProductEntity.productName;
            shareMsg = shareMsg + " ";
        }
        if (mProductEntity.productPrice != null && !mProductEntity.productPrice.equals("")
                && !mProductEntity.productPrice.equals("null")) {
            shareMsg = shareMsg + mParent.getString(R.string.inventlist_price_icon);// 价格符号
            shareMsg = shareMsg + mProductEntity.productPrice;
            shareMsg = shareMsg + " ";
        }
        if (mProductEntity.productPromotion != null && !mProductEntity.productPromotion.equals("")
                && !mProductEntity.productPromotion.equals("null")) {
        }
        return shareMsg;
    }

    /**
     * 微信朋友圈的分享
     */
    private void wechatMomentsShare() {
        // Two toasts tell a missing WeChat install apart from an installed client whose supported
        // API level is below the Moments threshold.
        Bitmap bmp = null;
        if (isWeixinAvailable()) {
            // 判断朋友圈功能是否可用
            if (isCircleAvailable()) {
                String text = strShare;
                if (text == null || text.length() == 0) {
                    return;
                }
                if (mProductEntity != null && mProductEntity.productImageList != null
                        && mProductEntity.productImageList.size() > 0) {
                    String shareImgPath = AddressUtil.getADVImagePath() + "/"
                            + CarrefourNetUtils.getImageName(mProductEntity.productImageList.get(0));
                    bmp = compressImageFromFile(shareImgPath);
                }
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
                // 初始化一个WXWebpageObject对象,填充url
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = mShareUrl;
                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // Moments uses the name-and-price text as both title and description, whereas the
                // friend share uses a fixed title string.
                msg.title = getShareMsg();
                msg.description = getShareMsg();
                if (bmp != null) {
                    Bitmap thumb = bmp;
                    msg.thumbData = bmpToByteArray(thumb, true);
                }
                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The "text" prefix only makes the transaction id distinct; the message is still a
                // webpage object.
                req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈场景
                // 调用api接口发送数据到微信
                api.sendReq(req);
            } else {
                Toast.makeText(mParent, mParent.getString(R.string.prodcut_detail_share_weixin_circle_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mParent, mParent.getString(R.string.prodcut_detail_share_no_weixin), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 微信是否已安装
     */
    private boolean isWeixinAvailable() {
        return api.isWXAppInstalled();
    }

    private boolean isCircleAvailable() {
        // Moments sharing is offered only when the client's supported API level reaches this fixed
        // threshold.
        return api.getWXAppSupportAPI() >= 0x21020001;
    }

    private String buildTransaction(final String type) {
        // A null type yields only the millisecond count; otherwise the type is prefixed to it.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private List<ShareIconEntity> getInitData() {
        // Insertion order sets the grid positions (SMS 0, WeChat friend 1, weibo 2, Moments 3) and
        // must match the switch in initView.
        List<ShareIconEntity> iconList = new ArrayList<ShareIconEntity>();
        ShareIconEntity icon01 = new ShareIconEntity();
        icon01.setImage(R.drawable.product_detail_icon01_bg);
        icon01.setName(this.getResources().getString(R.string.shopping_list_share_message));
        iconList.add(icon01);

        ShareIconEntity icon02 = new ShareIconEntity();
        icon02.setImage(R.drawable.product_detail_icon02_bg);
        icon02.setName(this.getResources().getString(R.string.shopping_list_share_weixin));
        iconList.add(icon02);

        ShareIconEntity icon03 = new ShareIconEntity();
        icon03.setImage(R.drawable.product_detail_icon03_bg);
        icon03.setName(this.getResources().getString(R.string.product_detail_share_weibo));
        iconList.add(icon03);

        ShareIconEntity icon04 = new ShareIconEntity();
        icon04.setImage(R.drawable.product_detail_icon04_bg);
        icon04.setName(this.getResources().getString(R.string.shopping_list_share_friend));
        iconList.add(icon04);
        return iconList;
    }

    /**
     * Same effect as updateProductEntity.
     */
    public void setProductEntity(ProductEntity entity) {
        this.mProductEntity = entity;
    }

    /**
     * Stored as mShareUrl, which reaches all four channels: it is appended to the SMS and weibo
     * text and used as the WeChat webpage URL.
     */
    public void setShareUrl(String shortMsg) {
        this.mShareUrl = shortMsg;
    }

    /**
     * Only the exact string "1" marks a customer product in the share log; any other non-null
     * value logs "0".
     */
    public void setmIsCustomerProduct(String IsCustomerProduct) {
        this.mIsCustomerProduct = IsCustomerProduct;
    }

    // 统计分享日志
    private void saveShareProductLog(int channel, ProductEntity mProductEntity) {
        // Builds an object such as {"cl":4,"pId":<product id>,"isC":"0"} and stores it as a
        // statistics log of type 1.
        JSONObject oMoreInfoListJson = new JSONObject();
        try {
            oMoreInfoListJson.put("cl", channel);
            oMoreInfoListJson.put("pId", mProductEntity.productId);
            if (mIsCustomerProduct.equals("1")) {
                oMoreInfoListJson.put("isC", "1");
            } else {
                oMoreInfoListJson.put("isC", "0");
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still logged.
            e.printStackTrace();
        }
        String strMoreInfo = oMoreInfoListJson.toString();
        UploadStatisticsHelper.saveOneStatisticsLog(1, strMoreInfo);
    }
}
