/*
 * Binds one shopping list's products into list rows and drives the header view above that list.
 * The constructor looks up the header widgets, wires their click handlers and builds two popups,
 * one for sharing and one for confirming sync cancellation. handleDetailTitle redraws the header
 * from the list's sync status and total price; it runs at construction, in setProductListData and
 * after a successful cancel. getView reuses or inflates a row whose ViewHolder sits in the view
 * tag, and bindView fills it. Checking a row reorders the list and uploads it through
 * ShoppingData. Server calls show a progress dialog first and close it in onPostExecute.
 */
package com.neusoft.carrefour.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.CancelSynchronizeShoppingListLogic;
import com.neusoft.carrefour.logic.GetSinaUrlLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.InventoryAddNewProductActivity;
import com.neusoft.carrefour.ui.InventoryListActivity;
import com.neusoft.carrefour.ui.ProductDefinitionActivity;
import com.neusoft.carrefour.ui.ShoppingListProductDetailActivity;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;
import com.neusoft.carrefour.ui.view.ShoppingListShareDialogView;
import com.neusoft.carrefour.ui.view.ShoppingListShareDialogView.OnShareListener;
import com.neusoft.carrefour.ui.view.ShoppingListSyncCancelDialogView;
import com.neusoft.carrefour.ui.view.ShoppingListSyncCancelDialogView.OnCancelListener;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InventoryAdapter extends BaseAdapter {

    private static final boolean LOG = false;
    private static final String TAG = "InventoryAdapter";
    private LayoutInflater mInflater = null;
    private DecimalFormat mDecimalFormat;
    private TextView mInventName;
    private TextView mTotalPrice;
    private TextView mOtherName;
    private ImageButton mOn_Off;
    private ImageButton mLoadingButton;
    private ImageButton mShareButton;
    private TextView moneyFlag;
    private LinearLayout mNarrowTitle;
    private TextView mShoppingListTitle;
    private LinearLayout mInventAddLayout;

    private ShoppingListEntity mShoppingListEntity;
    private ShoppingListShareDialogView mShoppingShareDialogView = null;
    private ShoppingListSyncCancelDialogView mShoppingSyncCancelDialogView = null;
    private PopupDialog mPopShopListShareDialog = null;
    private PopupDialog mPopShopListSyncCancelDialog = null;
    private WindowManager mWindowManager = null;
    /**
     * Mirrors the header switch drawable set in handleDetailTitle: true for a syncing list. The
     * switch click handler uses it to choose between the cancel-sync popup and the share flow.
     */
    private boolean isOn_off;
    private CarrefourProgressDialog mDialog = null;
    /**
     * Pulsing fade on the locked-state refresh text; started in handleDetailTitle and stopped by
     * clearAnimation on refresh click or in destoryAdapter.
     */
    private AlphaAnimation mLockAnimation = null;

    private LinearLayout mNomalLayout = null;
    private LinearLayout mLockLayout = null;
    private TextView mLockRefresh = null;
    /**
     * Time in milliseconds of the last row click that was accepted. It is one field for all rows,
     * so the one-second debounce in bindView spans every row, not each row separately.
     */
    private long m_lClickTime = 0;

    /**
     * The fragment must be attached, because getActivity supplies the context used throughout. The
     * activity is later cast to InventoryListActivity, so it must be one.
     */
    public InventoryAdapter(InventoryListAndAFragment parent, ShoppingListEntity shoppingListEntity,
            View view) {

        mShoppingListEntity = shoppingListEntity;
        // This is the entity's own list object, not a copy, so the checkbox handler's reordering
        // also reorders shoppingListEntity.productList.
        mInventory = mShoppingListEntity.productList;
        mContext = parent.getActivity();
        mInflater = LayoutInflater.from(mContext);
        // The context and formatter are set before init because init ends in handleDetailTitle,
        // which reads strings from mContext and formats the price. For example, 12.5 formats as
        // "12.50" and 0.5 as "0.50".
        mDecimalFormat = new DecimalFormat("##0.00");
        init(shoppingListEntity, view);
        initShareDialog();
        initSyncCancelDialog();
        // The progress dialog is created last; only the share and cancel calls started by later
        // clicks use it.
        mDialog = new CarrefourProgressDialog(mContext);
    }

    /**
     * Refreshes only the list name. Sync status and total price are left as they are; use
     * setProductListData to redraw them.
     */
    public void updateData(ShoppingListEntity shoppingListEntity) {

        mInventName.setText(shoppingListEntity.rename);
    }

    /**
     * Looks up every header widget inside the given view, hides the narrow title and list title,
     * builds the lock animation and wires four click handlers. It then renders the header once for
     * the given entity.
     */
    public void init(ShoppingListEntity shoppingListEntity, View view) {
        mNarrowTitle = (LinearLayout) view.findViewById(R.id.inventlist_narrow_title_layout);
        mNarrowTitle.setVisibility(View.GONE);
        mShoppingListTitle = (TextView) view.findViewById(R.id.shopping_list_title_layout);
        mShoppingListTitle.setVisibility(View.GONE);
        mInventAddLayout = (LinearLayout) view.findViewById(R.id.invent_add_layout);
        mInventName = (TextView) view.findViewById(R.id.invent_name);
        mTotalPrice = (TextView) view.findViewById(R.id.total_price);
        mOtherName = (TextView) view.findViewById(R.id.person_name);
        mOn_Off = (ImageButton) view.findViewById(R.id.on_off);
        mShareButton = (ImageButton) view.findViewById(R.id.share_button);
        mLoadingButton = (ImageButton) view.findViewById(R.id.loading_button);
        moneyFlag = (TextView) view.findViewById(R.id.money_flag);
        mNomalLayout = (LinearLayout) view.findViewById(R.id.inventory_title_nomal);
        mLockLayout = (LinearLayout) view.findViewById(R.id.inventory_title_lock);
        mLockRefresh = (TextView) view.findViewById(R.id.modify_button);

        // Fades alpha from 0.1 to 1 over 300 ms, then back, with no end, so the refresh text
        // pulses until its animation is cleared.
        mLockAnimation = new AlphaAnimation(0.1f, 1.0f);
        mLockAnimation.setDuration(300);
        mLockAnimation.setRepeatCount(Animation.INFINITE);
        mLockAnimation.setRepeatMode(Animation.REVERSE);

        mInventAddLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each header action needs both network and login, or it shows the network-error
                // toast. While the list is locked, the add click does nothing. Otherwise it opens
                // the add-product screen with request code 3, and the host activity handles the
                // result.
                if (DeviceInfo.isNetworkAaviable() && UserData.isLogin()) {
                    if (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_LOCKED) {
                        Intent intent = new Intent(mContext, InventoryAddNewProductActivity.class);
                        mContext.startActivityForResult(intent, 3);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.netwrok_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The switch either asks to stop syncing, when isOn_off is true, or starts a type 2 share,
        // which sets up the share view with initView(false). The keyboard is hidden first so it
        // does not sit over the popup.
        mOn_Off.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceInfo.isNetworkAaviable() && UserData.isLogin()) {
                    if (isOn_off) {
                        hideSoftKeyboard(v);
                        mPopShopListSyncCancelDialog.show();
                    } else {
                        mShoppingShareDialogView.initView(false);
                        hideSoftKeyboard(v);
                        handleShare(2);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.netwrok_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens a type 1 share, with the share view set up by initView(true). It is ignored while
        // the list is locked.
        mShareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceInfo.isNetworkAaviable() && UserData.isLogin()) {
                    if (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_LOCKED) {
                        mShoppingShareDialogView.initView(true);
                        hideSoftKeyboard(v);
                        handleShare(1);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.netwrok_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Stops the pulse and asks the host activity to reload the list. This cast requires the
        // context to be an InventoryListActivity.
        mLockRefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DeviceInfo.isNetworkAaviable() && UserData.isLogin()) {
                    mLockRefresh.clearAnimation();
                    ((InventoryListActivity) mContext).getShoppingListInstance();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.netwrok_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        handleDetailTitle(shoppingListEntity);
    }

    /**
     * Loads R.anim.rotate again on each call and spins the loading button. The upload's onDone
     * callback in bindView clears it.
     */
    public void showAnimation() {

        Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);

        mLoadingButton.startAnimation(rotateAnimation);
    }

    /**
     * Chooses the header layout from syncStatus. Not synced shows the normal header with the
     * switch off and the not-synced label. Syncing turns the switch on, shows the loading button
     * and shows the partner's name when it is not an empty string. Locked swaps in the lock
     * layout, starts the pulse and hides the share button, leaving isOn_off unchanged. For any
     * other status the layouts stay as they were, and only the name and price below are updated.
     */
    public void handleDetailTitle(ShoppingListEntity shoppingListEntity) {

        if (shoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_NO_SYNC) {
            mNomalLayout.setVisibility(View.VISIBLE);
            mLockLayout.setVisibility(View.GONE);
            mShareButton.setVisibility(View.VISIBLE);
            mOn_Off.setBackgroundResource(R.drawable.switch_off);
            isOn_off = false;
            mLoadingButton.setVisibility(View.GONE);
            mOtherName.setText(mContext.getString(R.string.shopping_list_no_sync));
        } else if (shoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_SYNCING) {
            mNomalLayout.setVisibility(View.VISIBLE);
            mLockLayout.setVisibility(View.GONE);
            mShareButton.setVisibility(View.VISIBLE);
            mOn_Off.setBackgroundResource(R.drawable.switch_on);
            isOn_off = true;
            mLoadingButton.setVisibility(View.VISIBLE);
            if (!"".equals(shoppingListEntity.targetShareName)) {
                mOtherName.setText(mShoppingListEntity.targetShareName);
            }
        } else if (shoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_LOCKED) {
            mNomalLayout.setVisibility(View.GONE);
            mLockLayout.setVisibility(View.VISIBLE);
            mLockRefresh.startAnimation(mLockAnimation);
            mShareButton.setVisibility(View.INVISIBLE);
        }
        mInventName.setText(shoppingListEntity.rename);

        // A total of 0 shows " - " and hides the currency mark. Above 99999.99 the display is
        // capped, so 123456 shows "99999.99". Otherwise the formatter gives two decimals, so
        // 1234.5 shows "1234.50".
        if (shoppingListEntity.totalPrice == 0) {
            mTotalPrice.setText(" - ");
            moneyFlag.setVisibility(View.GONE);
        } else {
            if (shoppingListEntity.totalPrice > 99999.99) {
                mTotalPrice.setText("99999.99");
                moneyFlag.setVisibility(View.VISIBLE);
            } else {
                mTotalPrice.setText(String.valueOf(mDecimalFormat.format(shoppingListEntity.totalPrice)));
                moneyFlag.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The window manager is fetched once from the activity and shared with the cancel-sync popup.
     * The popup is built here, sized to its view, placed at x 0 and half the screen height, and
     * stays hidden until handleShare shows it.
     */
    private void initShareDialog() {
        if (mWindowManager == null) {
            mWindowManager = mContext.getWindowManager();
        }
        mPopShopListShareDialog = new PopupDialog();
        mShoppingShareDialogView = new ShoppingListShareDialogView(mContext, mPopShopListShareDialog);
        // This listener only hides the popup; the shareType it receives is not used here.
        mShoppingShareDialogView.setOnShareListener(new OnShareListener() {

            @Override
            public void onShare(int shareType) {

                mPopShopListShareDialog.hide();
            }
        });
        mPopShopListShareDialog.createPopupDialog(mWindowManager, mShoppingShareDialogView,
                mShoppingShareDialogView.getViewWidth(), mShoppingShareDialogView.getViewHeight(), 0,
                ScreenUtils.getHeight() / 2);
    }

    /**
     * Builds the confirmation popup once, in the same way as the share popup. Confirming hides it
     * before the cancel request starts.
     */
    private void initSyncCancelDialog() {
        if (mWindowManager == null) {
            mWindowManager = mContext.getWindowManager();
        }
        mPopShopListSyncCancelDialog = new PopupDialog();
        mShoppingSyncCancelDialogView = new ShoppingListSyncCancelDialogView(mContext,
                mPopShopListSyncCancelDialog);
        mShoppingSyncCancelDialogView.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel() {
                mPopShopListSyncCancelDialog.hide();
                cancelSyncShopping();
            }
        });
        mPopShopListSyncCancelDialog.createPopupDialog(mWindowManager, mShoppingSyncCancelDialogView,
                mShoppingSyncCancelDialogView.getViewWidth(), mShoppingSyncCancelDialogView.getViewHeight(), 0,
                ScreenUtils.getHeight() / 2);
    }

    /**
     * Sends the cancel-sync request for the current list id on the async executor. Success
     * requires the response status "200" and a successful parse. The entity is then reset in
     * memory to an unsynced list waiting for upload, and the header is redrawn, which turns the
     * switch off. On failure a toast is shown and the entity is left unchanged.
     */
    private void cancelSyncShopping() {
        if (!UserData.isLogin()) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.netwrok_error),
                    Toast.LENGTH_SHORT).show();
        }
        mDialog.showProgressDialog(mContext.getString(R.string.progress_lodding));
        CancelSynchronizeShoppingListLogic oCancelSynchronizeShoppingListLogic = new CancelSynchronizeShoppingListLogic();
        oCancelSynchronizeShoppingListLogic.setShoppingListId(mShoppingListEntity.id);
        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                mDialog.closeProgressDialog();
                CancelSynchronizeShoppingListLogic getLogic = (CancelSynchronizeShoppingListLogic) result;
                if ("200".equals(getLogic.getResponseStatus())
                        && getLogic.isResponseParseOk()) {
                    int syncStatus = mShoppingListEntity.syncStatus;
                    mShoppingListEntity.targetShareName = "";
                    mShoppingListEntity.cancelOrDelete = 41;
                    mShoppingListEntity.shoppingListType = "1";
                    mShoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
                    mShoppingListEntity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;
                    // Copies the display name into name, so the stored name matches what the
                    // header shows.
                    mShoppingListEntity.name = mShoppingListEntity.rename;
                    handleDetailTitle(mShoppingListEntity);
                } else {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.cancel_sync_shopping_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
        oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oCancelSynchronizeShoppingListLogic);
    }

    /**
     * Caches one row's subviews so recycled rows skip findViewById. isBought mirrors the product's
     * productIsSelected and is what the checkbox handler toggles.
     */
    private class ViewHolder {
        private LinearLayout mRoot;
        private LinearLayout mRoot_child;
        private ImageView mCheckbox;
        private TextView content;
        private TextView Invent_money_flag;
        private TextView price;
        private ImageView remark;
        private TextView inventCount;
        private FrameLayout inventCountLayout;
        private boolean isBought = false;
        
        public ViewHolder() {
            
        }
        
    }

    ArrayList<ShoppingListProductEntity> mInventory;
    private Activity mContext;

    /**
     * Replaces the entity and its product list, redraws every row and then the header. The list is
     * again shared with the entity, not copied.
     */
    public void setProductListData(ShoppingListEntity shoppingListEntity) {
        mShoppingListEntity = shoppingListEntity;
        mInventory = mShoppingListEntity.productList;
        notifyDataSetChanged();

        handleDetailTitle(mShoppingListEntity);
    }

    public ShoppingListEntity getShoppingListEntity() {

        return mShoppingListEntity;
    }

    @Override
    public int getCount() {
        // Returns 0 when there is no list, including after destoryAdapter clears it.
        return mInventory == null ? 0 : mInventory.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A recycled row already has a ViewHolder in its tag from createConvertView, so only new rows
     * are inflated. Every row is rebound each time, because a recycled view may hold another
     * product's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = createConvertView(position);
        }

        bindView(convertView, position);
        return convertView;
    }

    /**
     * Fills one row from mInventory at the given position and attaches fresh click handlers. The
     * handlers capture this position's product and holder, so a recycled view never acts on the
     * product it showed before.
     */
    private void bindView(View convertView, int position) {
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final ShoppingListProductEntity productDetail = mInventory.get(position);

        viewHolder.content.setText(productDetail.productName);
        // Rows are greyed out only when the device is online, in a shop and the product's isExist
        // is "0". In every other case the name uses the normal colour and the price is red.
        if (DeviceInfo.isNetworkAaviable() && DeviceInfo.isInShop(mContext)) {
            if ("0".equals(productDetail.isExist)) {
                viewHolder.content.setTextColor(mContext.getResources().getColor(
                        R.color.all_desabled_text_color));
                viewHolder.Invent_money_flag.setTextColor(mContext.getResources().getColor(
                        R.color.all_desabled_text_color));
                viewHolder.price.setTextColor(mContext.getResources().getColor(
                        R.color.all_desabled_text_color));
            } else {
                viewHolder.content.setTextColor(mContext.getResources().getColor(
                        R.color.invent_productdetailcontent_text_color));
                viewHolder.Invent_money_flag.setTextColor(Color.RED);
                viewHolder.price.setTextColor(Color.RED);
            }
        } else {
            viewHolder.content.setTextColor(mContext.getResources().getColor(
                    R.color.invent_productdetailcontent_text_color));
            viewHolder.Invent_money_flag.setTextColor(Color.RED);
            viewHolder.price.setTextColor(Color.RED);
        }

        // Row clicks are ignored while the list is locked and are limited to one per second across
        // all rows. For example, clicks at 5000, 5600 and 6000 ms: the first is accepted, the
        // second is dropped because 600 < 1000, and the third is accepted. productIsCustom must
        // not be null, since equals is called on it.
        viewHolder.mRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_LOCKED) {
                    long lClickTime = System.currentTimeMillis();
                    if (lClickTime - m_lClickTime >= 1000) {

                        //保存上次点击的时间
                        m_lClickTime = lClickTime;
                        // Custom products, where productIsCustom is "1", open the definition
                        // screen, which also gets the category, price and isExist. Other products
                        // open the detail screen, which gets the selection state. Both use request
                        // code 48.
                        if (productDetail.productIsCustom.equals("1")) {
                            Intent intent = new Intent(mContext, ProductDefinitionActivity.class);
                            intent.putExtra("productName", productDetail.productName);
                            intent.putExtra("productId", productDetail.productId);
                            intent.putExtra("productCategoryName", productDetail.category_name);
                            intent.putExtra("productCategoryId", productDetail.category_id);
                            intent.putExtra("byShoppingType", false);
                            intent.putExtra("listId", productDetail.listId);
                            intent.putExtra("quantity", productDetail.productQuantity);
                            intent.putExtra("remark", productDetail.productRemark);
                            intent.putExtra("price", productDetail.productPrice);
                            intent.putExtra("isExist", productDetail.isExist);
                            mContext.startActivityForResult(intent, 48);
                        } else {
                            Intent intent = new Intent(mContext, ShoppingListProductDetailActivity.class);
                            intent.putExtra("name", productDetail.productName);
                            intent.putExtra("productId", productDetail.productId);
                            intent.putExtra("byShoppingType", false);
                            intent.putExtra("listId", productDetail.listId);
                            intent.putExtra("quantity", productDetail.productQuantity);
                            intent.putExtra("remark", productDetail.productRemark);
                            intent.putExtra("productIsSelected", productDetail.productIsSelected);
                            mContext.startActivityForResult(intent, 48);
                        }
                    }
                }
            }
        });
        // isChangeColor set to 1 selects the highlighted row background; any other value selects
        // the plain one.
        if (productDetail.isChangeColor == 1) {
            viewHolder.mRoot_child.setBackgroundResource(R.drawable.inventlist_bg_active);
        } else {
            viewHolder.mRoot_child.setBackgroundResource(R.drawable.k_inventlist_bg);
        }
        if (productDetail.productRemark == null || productDetail.productRemark.length() == 0) {
            viewHolder.remark.setVisibility(View.GONE);
        } else {
            viewHolder.remark.setVisibility(View.VISIBLE);
        }
        // The holder's isBought is synced here with the product on every bind, so the checkbox
        // handler toggles from the product's current state.
        if ("0".equals(productDetail.productIsSelected)) {
            viewHolder.mCheckbox.setBackgroundResource(R.drawable.invent_checkbox_nomal);
            viewHolder.isBought = false;
        }
        if ("1".equals(productDetail.productIsSelected)) {
            viewHolder.mCheckbox.setBackgroundResource(R.drawable.invent_checkbox_press);
            viewHolder.isBought = true;
        }
        // checkbox
        viewHolder.mCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_LOCKED) {
                    if (viewHolder.isBought) {
                        viewHolder.mCheckbox.setBackgroundResource(R.drawable.invent_checkbox_nomal);
                        viewHolder.isBought = false;
                        productDetail.productIsSelected = "0";
                        mInventory.remove(productDetail);
                        mInventory.add(0, productDetail);

                    } else {
                        viewHolder.mCheckbox.setBackgroundResource(R.drawable.invent_checkbox_press);
                        viewHolder.isBought = true;
                        productDetail.productIsSelected = "1";

                        mInventory.remove(productDetail);
                        mInventory.add(productDetail);
                    }

                    notifyDataSetChanged();
                    ((InventoryListActivity) mContext).checkNavigationButtonEnable();
                    ShoppingData
                            .Instance()
                            .startUploadTask(
                                    mShoppingListEntity,
                                    new ShoppingData.IUpLoadShoppingListenter() {

                                        @Override
                                        public void onDone(CarrefourAsyncTaskData data) {
                                            // The null checks cover a callback that arrives after
                                            // destoryAdapter has cleared these fields. If the
                                            // upload left the list in download status, the host
                                            // activity reloads it.
                                            if ((mShoppingListEntity != null) && (mLoadingButton != null)) {
                                                if (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_NO_SYNC) {
                                                    mLoadingButton.clearAnimation();
                                                }
                                                if (mShoppingListEntity.status == ShoppingListEntity.LIST_STATUS_DOWNLOAD) {
                                                    ((InventoryListActivity) mContext)
                                                            .getShoppingListInstance();
                                                }
                                            }
                                            

                                        }

                                        @Override
                                        public void onStart(CarrefourAsyncTaskData data) {
                                            // The spinner runs only for a list that is in a sync
                                            // state; unsynced lists upload without it.
                                            if ((mShoppingListEntity != null) && (mLoadingButton != null)
                                                    && (mShoppingListEntity.syncStatus != ShoppingListEntity.LIST_STATUS_NO_SYNC)) {
                                                showAnimation();
                                            }
                                            
                                        }
                                    });
                }
            }
        });

        // Quantity badge: hidden at 1 or less. From 2 to 9 it uses the small background, so 7
        // shows "7". From 10 to 99 it uses the large one, so 42 shows "42". Above 99 it shows
        // "99+", so 150 shows "99+", and its background is not set here.
        if (productDetail.productQuantity <= 1) {
            viewHolder.inventCountLayout.setVisibility(View.GONE);
        }
        if (productDetail.productQuantity > 1 && productDetail.productQuantity <= 99) {
            viewHolder.inventCountLayout.setVisibility(View.VISIBLE);
            viewHolder.inventCount.setText(String.valueOf(productDetail.productQuantity));
            if (productDetail.productQuantity <= 9)
                viewHolder.inventCountLayout.setBackgroundResource(R.drawable.slidemenu_number_bg_small);
            else
                viewHolder.inventCountLayout.setBackgroundResource(R.drawable.slidemenu_number_bg_large);
        }
        if (productDetail.productQuantity > 99) {
            viewHolder.inventCountLayout.setVisibility(View.VISIBLE);
            viewHolder.inventCount.setText("99+");
        }

        // productPrice is a string and must parse as a float. If the unit price or the line total
        // is above 9999.99, the row shows "9999.99". A price of 0 shows " - " and hides the
        // currency mark. Otherwise the row shows unit price times quantity with two decimals, so
        // "2.5" times 3 shows "7.50".
        if (Float.parseFloat(productDetail.productPrice) > 9999.99
                || Float.parseFloat(productDetail.productPrice) * productDetail.productQuantity > 9999.99) {
            viewHolder.price.setText("9999.99");
            viewHolder.Invent_money_flag.setVisibility(View.VISIBLE);
        } else {
            if (Float.parseFloat(productDetail.productPrice) == 0) {
                viewHolder.price.setText(" - ");
                viewHolder.Invent_money_flag.setVisibility(View.GONE);
            } else if (Float.parseFloat(productDetail.productPrice) > 0
                    && Float.parseFloat(productDetail.productPrice) <= 9999.99
                    && Float.parseFloat(productDetail.productPrice) * productDetail.productQuantity < 9999.99) {
                viewHolder.price.setText(String.valueOf(mDecimalFormat.format(Float
                        .parseFloat(productDetail.productPrice) * productDetail.productQuantity)));

                viewHolder.Invent_money_flag.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Inflates a row with no parent, then stores a new ViewHolder in the view tag, where bindView
     * reads it back.
     */
    private View createConvertView(int position) {
        ViewHolder viewHolder = new ViewHolder();
        View convertView = mInflater.inflate(R.layout.productdetail_listview_item, null);

        viewHolder.mRoot = (LinearLayout) convertView.findViewById(R.id.productdetail_listview_item);
        viewHolder.mRoot_child = (LinearLayout) convertView
                .findViewById(R.id.productdetail_listview_item_child);
        viewHolder.mCheckbox = (ImageView) convertView.findViewById(R.id.invent_checkbox);
        viewHolder.content = (TextView) convertView.findViewById(R.id.invent_productdetailcontent);
        viewHolder.inventCount = (TextView) convertView.findViewById(R.id.invent_red_count_bg);
        viewHolder.inventCountLayout = (FrameLayout) convertView.findViewById(R.id.invent_red_count_layout);
        viewHolder.Invent_money_flag = (TextView) convertView.findViewById(R.id.invent_money_flag);
        viewHolder.remark = (ImageView) convertView.findViewById(R.id.invent_remark_button);
        viewHolder.price = (TextView) convertView.findViewById(R.id.invent_product_price);
        viewHolder.isBought = false;
        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * Closes the soft keyboard for the window of the tapped view.
     */
    private void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Builds the long share address from the share base address, the list id, the share type (1
     * from the share button, 2 from the switch) and the device MAC. It asks GetSinaUrlLogic for
     * the short form. When the call returns, both URLs, the entity and the type are handed to the
     * share view, and the popup is shown.
     */
    private void handleShare(final int shareType) {

        // 生成长连接
        String addr = AddressUtil.getShareHttpAddr() + "shareURL.do?";
        addr += "id=" + mShoppingListEntity.id;
        addr += "&type=" + shareType;
        addr += "&mac_from=" + DeviceInfo.getMacAddress();
        GetSinaUrlLogic oSSLL = new GetSinaUrlLogic();

        oSSLL.setLongUrl(addr);
        oSSLL.setUrlType(0);
        mDialog.showProgressDialog(mContext.getString(R.string.progress_lodding));
        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                mDialog.closeProgressDialog();
                GetSinaUrlLogic retData = (GetSinaUrlLogic) result;

                String sLongUrl = retData.getLongUrl();
                String sShortUrl = retData.getShortUrl();

                mShoppingShareDialogView.setShareShortUrl(sShortUrl);
                mShoppingShareDialogView.setShareLongtUrl(sLongUrl);
                mShoppingShareDialogView.setShoppingListEntity(mShoppingListEntity);
                mShoppingShareDialogView.setShareType(shareType);
                mPopShopListShareDialog.show();
            }
        };
        CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
        oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oSSLL);

    }

    /**
     * Closes any progress dialog that is still open and drops the adapter's references, stopping
     * the lock pulse on the way. Call it last: the getters and header methods read these fields
     * and must not run afterwards.
     */
    public void destoryAdapter() {

        if (mDialog != null) {
            mDialog.closeProgressDialog();
            mDialog = null;
        }
        mInventory = null;
        mInflater = null;
        mContext = null;
        mDecimalFormat = null;
        mInventName = null;
        mTotalPrice = null;
        mOtherName = null;
        mOn_Off = null;
        mLoadingButton = null;
        mShareButton = null;
        moneyFlag = null;
        mNarrowTitle = null;
        mInventAddLayout = null;
        mShoppingListEntity = null;
        mShoppingShareDialogView = null;
        mShoppingSyncCancelDialogView = null;
        mPopShopListShareDialog = null;
        mPopShopListSyncCancelDialog = null;
        mWindowManager = null;
        mNomalLayout = null;
        mLockLayout = null;
        if (mLockRefresh != null) {
            mLockRefresh.clearAnimation();
            mLockRefresh = null;
        }
    }

}
