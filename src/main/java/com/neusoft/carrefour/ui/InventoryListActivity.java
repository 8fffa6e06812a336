/*
 * Shows the user's shopping lists in a ViewPager where page 0 is an overview of the lists and page
 * i+1 shows the list at index i. A seek bar, a bottom button bar and toasts let the user move
 * between pages. The shared static mDetailPosition holds the pager page minus one, so -1 means the
 * overview, and each page's adapter is looked up by that value in
 * InventoryListAndAFragment.mInventoryAdapters. Lists are read from ShoppingData's local store,
 * and async tasks refresh them, fetch shared lists named in the intent and check whether the shown
 * list can be navigated in the shop, after which the edit and navigation buttons are re-enabled or
 * disabled. Pushes, a ShoppingListChanged broadcast and network changes also refresh the pages,
 * and the page id remembered in onPause is read back by onCreate.
 */
package com.neusoft.carrefour.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.logic.GetShoppingListArrayLogic;
import com.neusoft.carrefour.logic.ShareShoppingListLogic;
import com.neusoft.carrefour.logic.ShareSynchronizeShoppingListLogic;
import com.neusoft.carrefour.logic.ShoppingListInstanceLogic;
import com.neusoft.carrefour.logic.ShoppingListIsInShopLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MyRememberInfoPreferences;
import com.neusoft.carrefour.preferences.MySettingSharePreferences;
import com.neusoft.carrefour.ui.adapter.FragmentAdapter;
import com.neusoft.carrefour.ui.adapter.InventoryAdapter;
import com.neusoft.carrefour.ui.adapter.InventoryListAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.fragment.InventoryListAndAFragment;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.SearchUtils;
import com.neusoft.push.PushMessageEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class InventoryListActivity extends BaseInventoryFragmentActivity {
    private static final boolean LOG = false;
    private static final String TAG = "InventoryListActivity";
    /**
     * Marker remembered in onPause when the overview page was showing; onCreate compares the
     * remembered value with it to start on page 0 instead of on a list page.
     */
    private static final String SHOPPING_LIST_PAGER = "ShoppingListPager";

    private View mRoot = null;
    
    // 清单
    public static ViewPager mPager = null; // 页卡
    /**
     * Index into mShoppingLists of the list page being shown, or -1 for the overview page; it is
     * the pager position minus one and, being static, is shared by every instance of this
     * activity. Adapter lookups, the edit and navigation buttons and the pause-time remember logic
     * all branch on it.
     */
    public static int mDetailPosition = -1;
    
    /**
     * Editor of the first-run preferences, taken afresh in each checkFirstRun call.
     */
    private SharedPreferences.Editor mEditor = null; // 用来保存首次运行状态的
    /**
     * Full-screen guide overlay added on the first resume ever; tapping it hides it.
     */
    private View mNewGuideView = null; // 新手指导view
    /**
     * One toast reused by the seek bar, so repeated drags update its text instead of stacking new
     * toasts.
     */
    private Toast mToast = null; // toast
    /**
     * Last progress seen by onProgressChanged; onStopTrackingTouch turns it into a pager page.
     */
    private int mProgress;
    
    // 删除已经同步的购物清单时dialog
    private AlertDialog.Builder mDelDialog = null;
    
    // 广播比如（接收删除或者增加清单的广播通知）
    private BroadcastReceiver mShoppingListChangeReceiver = null;
    
    // handler
    private Handler mHandler = null;
    
    // 进度条
    private CarrefourProgressDialog mDialog = null;
    
    // Adapter
    private FragmentAdapter mAdapter = null;
    /**
     * List of the page shown, or commonly the first list while on the overview. It is reloaded
     * from the local store on resume, on page change, after pushes and after share downloads, and
     * the delete dialog, the network tasks and the button checks all read or change it.
     */
    private ShoppingListEntity mShoppingListEntity = null;
    /**
     * Snapshot of the local lists, re-read before most uses; the seek bar arithmetic treats its
     * size plus one as the number of pages.
     */
    private ArrayList<ShoppingListEntity> mShoppingLists = null; // 整个list
    
    // 变量
    private int mIsflag_pager = 0;
    /**
     * Pager page to open when the intent carries no share request: 0 for the overview, or the
     * remembered list's index plus one; it stays 0 when there are no local lists.
     */
    private int mStartPosition = 0;
    /**
     * Stops the delete dialog from being shown twice; set when it is shown and cleared by either
     * dialog button, which are its only way out because the dialog is not cancelable.
     */
    private boolean mIsDelDialogShow = false;
    /**
     * True between onPause and onResume; a type 11 push opens the delete dialog only while this is
     * false.
     */
    private boolean mIsPause = false;
    /**
     * False when there is no orientation sensor or the compass setting is off, which keeps the
     * navigation button disabled in checkNavigationButtonEnable.
     */
    private boolean mSensorEnable = true;
    /**
     * Feedback value passed to ShoppingData.deleteSyncedShoppingFeedback: "2" from the positive
     * button, which marks the list for update, "1" from the negative one, which marks it for
     * delete.
     */
    private String mRetainType = null;

    /**
     * Setup runs in a fixed order: sensor check, remembered start page, pager and button
     * listeners, adapter and handler, change receiver, delete dialog and progress dialog.
     * parserIntent runs last because it moves the pager, which needs the adapter in place, and may
     * start tasks that use mDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "create|this=" + this);
        mRoot = this.getLayoutInflater().inflate(R.layout.inventory_list_page_layout, null);
        setContent(mRoot);
     
        // 获取手机硬件的支持状况
        SensorManager sms = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Settings are loaded before the compass flag is read; a missing orientation sensor or the
        // flag being off disables navigation for the life of this activity.
        MySettingSharePreferences.load(this, Context.MODE_PRIVATE);
        if (null == sms.getDefaultSensor(Sensor.TYPE_ORIENTATION) || !MySettingSharePreferences.getSettingCompass()) {
            mSensorEnable = false;
        }
        
        mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
        // Picks the start page from the remembered list id. Example with three lists whose ids are
        // a, b and c: a missing or empty id opens page 1 (list a), "b" opens page 2, the overview
        // marker opens page 0, and an id no longer present falls back to page 1. With no lists the
        // start page stays 0.
        if (mShoppingLists != null && mShoppingLists.size() != 0) {
            // The preferences are loaded, read and unloaded around each access, here and in
            // onPause.
            MyRememberInfoPreferences.load();
            String shoppingListId = MyRememberInfoPreferences.getCurrentShoppingList();
            MyRememberInfoPreferences.unload();
    
            if (shoppingListId == null || "".equals(shoppingListId)) {
                mShoppingListEntity = mShoppingLists.get(0);
                mStartPosition = 1;
            } else if (!SHOPPING_LIST_PAGER.equals(shoppingListId)) {
                boolean isFind = false;
                for (int i = 0; i < mShoppingLists.size(); ++i) {
                    if (shoppingListId.equals(mShoppingLists.get(i).id)) {
                        mShoppingListEntity = mShoppingLists.get(i);
                        mStartPosition = i + 1;
                        isFind = true;
                        break;
                    }
                }
      
                if (!isFind) {
                    mShoppingListEntity = mShoppingLists.get(0);
                    mStartPosition = 1;
                }
            } else {
                mStartPosition = 0;
            }
        }
        
        mPager = (ViewPager) findViewById(R.id.pager02);
        int margin = (int) getResources().getDimension(R.dimen.inventlist_personname_minwidth);
        mPager.setPageMargin(margin);
        
        // Left middle button: when the activity was started with action.source GPSInsideActivity
        // and an entity is set, the current list id is returned as an OK result before closing;
        // otherwise it just closes.
        mInventoryButtomLayout.setLeftMiddleButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = InventoryListActivity.this.getIntent();
                if (mShoppingListEntity != null && oIntent != null
                        && "GPSInsideActivity".equals(oIntent.getStringExtra("action.source"))) {
                    Log.e(TAG, "setLeftMiddleButtonListener.onClick Error|can't run here!!!!");
                    Intent oIntent1 = new Intent();
                    oIntent1.putExtra("ShoppingListID", mShoppingListEntity.id);
                    InventoryListActivity.this.setResult(Activity.RESULT_OK, oIntent1);
                }
        
                InventoryListActivity.this.finish();
            }
        });
        
        // Right middle button: a terminal location of 0 opens the map screen. Any other value
        // opens the in-store GPS screen, or, when this activity was itself opened from
        // GPSInsideActivity, returns an OK result carrying finish=true instead of starting that
        // screen again. The activity finishes in all three cases.
        mInventoryButtomLayout.setRightMiddleButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WifiConnectivityInfo.instance().getTerminalLocation() == 0) {
                    // 如果是不在室内，则进入地图界面
                    MobclickAgentUtil.onEvent(InventoryListActivity.this, "a5");
                    Intent intent = new Intent(InventoryListActivity.this, MapActivity.class);
                    InventoryListActivity.this.startActivity(intent);
                } else {
                    MobclickAgentUtil.onEvent(InventoryListActivity.this, "a6");
                    // 如果在室内，则直接进入室内gps图
                    Intent oIntent = InventoryListActivity.this.getIntent();
                    if (oIntent != null && "GPSInsideActivity".equals(oIntent.getStringExtra("action.source"))) {
                        Log.e(TAG, "setRightMiddleButtonListener.onClick Error|can't run here!!!!");
                        Intent oIntent1 = new Intent();
                        oIntent1.putExtra("finish", true);
                        InventoryListActivity.this.setResult(Activity.RESULT_OK, oIntent1);
                    } else {
                        Intent oIntent1 = new Intent(InventoryListActivity.this, GPSInsideActivity.class);
                        InventoryListActivity.this.startActivity(oIntent1);
                    }
                }
                InventoryListActivity.this.finish();
            }
        });
        
        // Edit button: on a list page it opens the editor in mode 2 for that list's id; on the
        // overview it opens it in mode 1 with an empty id. Both use request code 2, whose OK
        // result closes this activity in onActivityResult.
        mInventoryButtomLayout.setEditButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDetailPosition != -1) {
                    // 编辑清单
                    Intent shoppingEditIntent = new Intent(InventoryListActivity.this, ShoppingListEditActivity.class);
                    // Skips the edit when the snapshot is empty, before it is indexed by
                    // mDetailPosition.
                    if (mShoppingLists.size() > 0) {
                        String id = mShoppingLists.get(mDetailPosition).id;
                        shoppingEditIntent.putExtra("ShoppingEditType", 2);
                        shoppingEditIntent.putExtra("ShoppingListId", id);
                        InventoryListActivity.this.startActivityForResult(shoppingEditIntent, 2);
                    }
                }
                
                if (mDetailPosition == -1) {
                    // 添加清单
                    Intent shoppingEditIntent = new Intent(InventoryListActivity.this, ShoppingListEditActivity.class);
                    shoppingEditIntent.putExtra("ShoppingEditType", 1);
                    shoppingEditIntent.putExtra("ShoppingListId", "");
                    InventoryListActivity.this.startActivityForResult(shoppingEditIntent, 2);
                }
            }
        });
        
        // Navigation button acts only on a list page. It broadcasts GpsMap_close, opens the
        // compass screen in navigation type 1 with the shown list serialized into the intent, and
        // closes this activity. The list passed is taken from mShoppingLists, while the locked
        // flag is read from mShoppingListEntity.
        mInventoryButtomLayout.setNavigationButtonListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                MobclickAgentUtil.onEvent(InventoryListActivity.this, "c5");
                if (mDetailPosition != -1) {
                    Intent i1 = new Intent();
                    i1.setAction("GpsMap_close");
                    InventoryListActivity.this.sendBroadcast(i1);
        
                    Intent oIntent = new Intent(InventoryListActivity.this, GPSCompassActivity.class);
                    oIntent.putExtra("navigationType", 1);
                    oIntent.putExtra("productListNavigationEntity", (Serializable) mShoppingLists.get(mDetailPosition));
                    if (mDetailPosition != -1 && mShoppingListEntity != null
                            && mShoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_LOCKED) {
                        oIntent.putExtra("productListLocked", true);
                    }
                    InventoryListActivity.this.startActivity(oIntent);
                    InventoryListActivity.this.finish();
                }
            }
        });
        
        // Progress maps to a page as (lists + 1) * progress / max with integer division. Example
        // with 4 lists and a max of 100: progress 45 gives 5 * 45 / 100 = 2, so page 2 and list
        // index 1, and any progress below 20 gives page 0, the overview.
        mInventorySeekBarLayout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Stored even while the pager is driving the bar, so onStopTrackingTouch sees the
                // latest value.
                mProgress = progress;
                // onPageSelected raises this flag while it sets the progress itself, so no toast
                // appears for pager-driven changes.
                if (mIsflag_pager == 1) {
                    return;
                }
                // No toast at exactly the maximum; with 4 lists and max 100 that position maps to
                // page 5, which would be list index 4 when only indexes 0 to 3 exist.
                if (progress != mInventorySeekBarLayout.getSeekBarMax()) {
                    // Posted to the handler, so the toast is built after this callback returns,
                    // using the progress captured here and the snapshot current at that time.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-zero page toasts the rename field of the list at page minus
                            // one; page 0 toasts the overview's title string.
                            if ((mShoppingLists.size() + 1) * progress
                                    / mInventorySeekBarLayout.getSeekBarMax() != 0) {
                                if (mToast == null) {
                                    mToast = Toast.makeText(InventoryListActivity.this, ""
                                            + mShoppingLists.get((mShoppingLists.size() + 1)
                                                    * progress
                                                    / mInventorySeekBarLayout.getSeekBarMax() - 1).rename,
                                            Toast.LENGTH_SHORT);
                                } else {
                                    mToast.setText(""
                                            + mShoppingLists.get((mShoppingLists.size() + 1)
                                                    * progress
                                                    / mInventorySeekBarLayout.getSeekBarMax() - 1).rename);
                                }
                            } else {
                                if (mToast == null) {
                                    mToast = Toast
                                            .makeText(
                                                    InventoryListActivity.this,
                                                    InventoryListActivity.this
                                                            .getString(R.string.shopping_list_home_name),
                                                    Toast.LENGTH_SHORT);
                                } else {
                                    mToast.setText(InventoryListActivity.this
                                            .getString(R.string.shopping_list_home_name));
                                }
                            }
                            // Gravity and vertical offset are set again on every show, for a newly
                            // made toast and a reused one alike.
                            mToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, (int) getResources()
                                    .getDimension(R.dimen.inventlist_toast_bottom_margin));
                            mToast.show();
                        }
                    });
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same mapping as the toast, applied once when the finger lifts: with 4 lists, max
                // 100 and a last progress of 45, the pager moves to page 2.
                mPager.setCurrentItem((mShoppingLists.size() + 1) * mProgress
                        / mInventorySeekBarLayout.getSeekBarMax());
            }
        });
        
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mShoppingLists);
        mPager.setAdapter(mAdapter);
        // Created after the listeners are registered; only the seek bar callbacks use it, and they
        // run later.
        mHandler = new Handler();
        
        // 左右滑动页卡的list数据显示
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the seek bar in step using the inverse mapping max * page / (lists + 1): with
            // 4 lists and max 100, page 2 sets progress 40, which maps back to page 2. The flag
            // raised around the call stops the progress listener from toasting.
            public void onPageSelected(int pPosition) {
                mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
                mIsflag_pager = 1;
                mInventorySeekBarLayout.setProgress(mInventorySeekBarLayout.getSeekBarMax()
                        * pPosition / (mShoppingLists.size() + 1));
                mIsflag_pager = 0;
                // Work happens only when the page really changed. Search colouring is cleared
                // before mDetailPosition moves, because updateInventoryAdapterForSearch reads the
                // old position.
                if (mDetailPosition != pPosition - 1) {
                    updateInventoryAdapterForSearch();
                    mDetailPosition = pPosition - 1;
                    // Overview page: the overview adapter is refreshed and the navigation button
                    // rechecked, which disables it there.
                    if (mDetailPosition == -1) {
                        updateInventoryListAdapter();
                        checkNavigationButtonEnable();
                    } else {
                        // On a list page the entity is taken from that page's adapter when one
                        // exists; otherwise the previous entity is kept.
                        InventoryAdapter adapter = (InventoryAdapter) InventoryListAndAFragment.mInventoryAdapters
                                .get(mDetailPosition);
                        if (adapter != null) {
                            mShoppingListEntity = adapter.getShoppingListEntity();
                        }
             
                        if (mShoppingListEntity != null) {
                            // A cancelOrDelete of 43 opens the delete dialog. A locked or
                            // downloading list is first fetched from the server, which then chains
                            // into the in-shop check. Any other list goes straight to the in-shop
                            // check with a progress dialog.
                            if (mShoppingListEntity.cancelOrDelete == 43) {
                                showDelSyncedShoppingDialog();
                            } else if (mShoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_LOCKED
                                    || mShoppingListEntity.status == ShoppingListEntity.LIST_STATUS_DOWNLOAD) {
                                getShoppingListInstance();
                            } else {
                                getShoppingListIsInShopLogic(true);
                            }
                            Log.e(TAG, "mDetailPosition = " + mDetailPosition);
                            checkEditButtonEnable();
                        }
                    }
                }
            }
      
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
      
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        
        // 添加或者修改或者删除清单,通知修改清单列表
        IntentFilter filter = null;
        // Any ShoppingListChanged broadcast reloads the lists and refreshes the pages; if the
        // overview is showing and lists exist, the pager jumps to the first list page.
        mShoppingListChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateShoppingListData();
                if (mDetailPosition == -1 && mShoppingLists.size() > 0) {
                    mPager.setCurrentItem(1);
                }
            }
        };
        filter = new IntentFilter("ShoppingListChanged");
        // Registered here and unregistered in onDestroy, so it receives only while this activity
        // exists.
        registerReceiver(mShoppingListChangeReceiver, filter);
        
        // 删除已经同步的购物清单时dialog
        initDelSyncedShoppingDialog();
        
        // 加锁
        mDialog = new CarrefourProgressDialog(this);
        // 解析intent
        parserIntent(getIntent());
    }
    
    /**
     * Only logs when the instance is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.e(TAG, "finalize|this=" + this);
    }
  
    /**
     * An OK result closes this activity for request code 2 (the list editor opened by the edit
     * button) and code 3, and for code 48 only when no data came back; other codes and results
     * keep it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 2) {
                    finish();
                }
                if (requestCode == 3) {
                    finish();
                }
                if (requestCode == 48 && data == null) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Unregisters the change receiver and closes any progress dialog; nulling mDialog makes late
     * task callbacks skip their dialog calls, since each checks it for null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        mStartPosition = 0;
        if (mShoppingListChangeReceiver != null) {
            unregisterReceiver(mShoppingListChangeReceiver);
        }
        mShoppingListChangeReceiver = null;
    
        if (mDialog != null) {
            mDialog.closeProgressDialog();
        }
        mDialog = null;
    }
    
    /**
     * A new intent is handled like the launch intent, so a share request can arrive while the
     * activity is open; without one, the pager goes back to mStartPosition and all lists are
     * refetched.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parserIntent(intent);
    };
    
    /**
     * Clears search colouring, then remembers the shown list id, or the overview marker when the
     * overview is showing, for the next onCreate. When a list page shows without an entity nothing
     * is written. Both bars stay hidden until onResume shows them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgentUtil.onPause(this);
        mIsPause = true;
        updateInventoryAdapterForSearch();
        if (mShoppingListEntity != null && mDetailPosition != -1) {
            MyRememberInfoPreferences.load();
            MyRememberInfoPreferences.setCurrentShoppingList(mShoppingListEntity.id);
            MyRememberInfoPreferences.unload();
        } else if (mDetailPosition == -1) {
            MyRememberInfoPreferences.load();
            MyRememberInfoPreferences.setCurrentShoppingList("ShoppingListPager");
            MyRememberInfoPreferences.unload();
        }
    
        mInventorySeekBarLayout.setSeekBarVisibility(false);
        mInventoryButtomLayout.setInventoryButtomVisiblity(false);
    }
    
    /**
     * Re-reads the local lists, reloads the entity by id so changes made in other screens appear,
     * refreshes the shown page and its neighbours, then shows both bars and rechecks both buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgentUtil.onResume(this);
        mIsPause = false;
        addNewGuideView();
    
        boolean isReget = false;
        mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
        if (mShoppingLists != null && mShoppingLists.size() != 0) {
            // isReget records that an entity existed before the reload.
            if (mShoppingListEntity != null) {
                // 刷新mShoppingListEntity
                mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                        mShoppingListEntity.id);
                isReget = true;
            }
            // On the overview the entity becomes the first list, and the adapter under key 0 is
            // refreshed.
            if (mDetailPosition == -1) {
                updateInventoryListAdapter();
                mShoppingListEntity = ShoppingData.Instance()
                        .getShoppingListDataFromLocalById(mShoppingLists.get(0).id);
                updateInventoryAdapter(-1);
            } else if (mShoppingListEntity != null) {
                mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                        mShoppingLists.get(mDetailPosition).id);
                // A list whose status is LIST_STATUS_DOWNLOAD after the reload is fetched from the
                // server.
                updateInventoryAdapter(mDetailPosition);
                if (mShoppingListEntity.status == ShoppingListEntity.LIST_STATUS_DOWNLOAD) {
                    getShoppingListInstance();
                }
            } else if (isReget) {
                // Reached when an entity existed but the reload by id returned null: the list at
                // the current index is loaded instead, and the pager returns to the overview.
                mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                        mShoppingLists.get(mDetailPosition).id);
                updateInventoryAdapter(mDetailPosition);
                mPager.setCurrentItem(0);
            }
        } else {
            // With no lists, the pager gets a new adapter built from the current snapshot and is
            // moved to the overview.
            mAdapter = null;
            mAdapter = new FragmentAdapter(getSupportFragmentManager(), mShoppingLists);
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(0);
        }
        mInventorySeekBarLayout.setSeekBarVisibility(true);
        mInventoryButtomLayout.setInventoryButtomVisiblity(true);
    
        checkEditButtonEnable();
        checkNavigationButtonEnable();
    }
    
    // 解析intent
    private void parserIntent(Intent intent) {
        // StartActivityType 25 asks for a shared list. The pager goes to the overview; ShareType
        // "1" then fetches a shared list and "2" a shared synchronized one, each with the ShareId
        // and ShareMacFrom extras. Any other type opens mStartPosition and refetches all lists
        // from the server.
        int iIntentType = intent.getIntExtra("StartActivityType", -1);
        switch (iIntentType) {
            case 25:
                Log.e(TAG, "enter shoplist" + " id=" + intent.getStringExtra("ShareId") + ", mac="
                        + intent.getStringExtra("ShareMacFrom") + ", type="
                        + intent.getStringExtra("ShareType"));
                mPager.setCurrentItem(0);
                mDetailPosition = -1;
                if (intent.getStringExtra("ShareType").equals(String.valueOf(1))) {
                    getShareShoppingList(intent.getStringExtra("ShareId"),
                            intent.getStringExtra("ShareMacFrom"));
                } else if (intent.getStringExtra("ShareType").equals(String.valueOf(2))) {
                    getShareSynchronizeShoppingList(intent.getStringExtra("ShareId"),
                            intent.getStringExtra("ShareMacFrom"));
                }
                break;
            default:
                mPager.setCurrentItem(mStartPosition);
                mDetailPosition = mStartPosition - 1;
                getShoppingListArrayData();
                break;
        }
    }
    
    @Override
    protected void onNewPushCome(Intent intent)
    {
        // Base class handling runs first, then the pushed message is applied to the pages.
        super.onNewPushCome(intent);
        parserNewPushCome(intent);
    }
    
    // 解析push
    private void parserNewPushCome(Intent intent){
        // PushMessageData turns the message into a list entity and the page index it belongs to.
        PushMessageEntity entity = (PushMessageEntity) intent.getSerializableExtra("PushEntity");
        // The pushed list becomes the current entity only when it is the one shown.
        ShoppingListEntity shoppingListEntity = PushMessageData.parseSyncMessageEntity(entity);
        int position = PushMessageData.getShoppingListPosition(entity);
        if (shoppingListEntity != null && position == mDetailPosition) {
            mShoppingListEntity = shoppingListEntity;
        }

        // Types "8" and "9" refresh the overview when it is showing, or else the title on the
        // pushed list's page. Type "10" refreshes that title and the edit button, but only on a
        // list page. Type "11" opens the delete dialog only when the pushed list is the shown page
        // and the activity is not paused.
        if (entity.messageType.equals("8") || entity.messageType.equals("9")) {
            if (shoppingListEntity != null ) {
                if (mDetailPosition == -1) {
                    updateInventoryListAdapter();
                } else {
                    InventoryAdapter adapter = (InventoryAdapter) InventoryListAndAFragment.mInventoryAdapters.get(position);
                    if (adapter != null) {
                        adapter.handleDetailTitle(shoppingListEntity);
                    }
                }
            }
         } else if(entity.messageType.equals("10")){
             if (shoppingListEntity != null && mDetailPosition != -1) {
                 InventoryAdapter adapter = (InventoryAdapter) InventoryListAndAFragment.mInventoryAdapters.get(position);
                 if (adapter != null) {
                     adapter.handleDetailTitle(shoppingListEntity);
                     checkEditButtonEnable();
                 }
             }
        } else if(entity.messageType.equals("11")){
            if (shoppingListEntity != null && mDetailPosition != -1) {
                if (position == mDetailPosition && !mIsPause) {
                    showDelSyncedShoppingDialog();
                }
            }
        }    
    }
  
    // 删除已经同步的购物清单时dialog
    public void initDelSyncedShoppingDialog() {
        // The builder is set up once from onCreate; showDelSyncedShoppingDialog sets a fresh
        // message on it and shows it each time.
        mDelDialog = new AlertDialog.Builder(this);
        mDelDialog.setTitle(R.string.del_shopping_dialog_title)
                .setPositiveButton(R.string.del_shopping_dialog_synced_retain,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Positive button: sets cancelOrDelete to 41, sync status to
                                // LIST_STATUS_NO_SYNC and mode to update, redraws the page title
                                // and sends feedback "2".
                                mShoppingListEntity.cancelOrDelete = 41;
                                mShoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
                                mShoppingListEntity.listMode = "update";
                                mIsDelDialogShow = false;
                                dialog.dismiss();
                                InventoryAdapter adapter = (InventoryAdapter) InventoryListAndAFragment.mInventoryAdapters
                                        .get(mDetailPosition);
                                if (adapter != null) {
                                    adapter.handleDetailTitle(mShoppingListEntity);
                                }
                                mRetainType = "2";
                                deleteSyncedShoppingFeedback(mRetainType);
                            }
                        })
                .setNegativeButton(R.string.del_shopping_dialog_synced_noretain,
                        new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Negative button: marks the entity LIST_STATUS_TO_DELETE with
                                // mode delete, reloads the lists, refreshes the overview and the
                                // first list page, returns to page 0 and sends feedback "1".
                                mShoppingListEntity.status = ShoppingListEntity.LIST_STATUS_TO_DELETE;
                                mShoppingListEntity.listMode = "delete";
                                mShoppingLists = ShoppingData.Instance()
                                        .getShoppingListsFromLocalWithoutDelete();
                                updateInventoryListAdapter();
                                updateInventoryAdapter(-1);
                                mPager.setCurrentItem(0);
                                mIsDelDialogShow = false;
                                dialog.dismiss();
                                mRetainType = "1";
                                deleteSyncedShoppingFeedback(mRetainType);
                            }
                        }).setCancelable(false).create();
    }
  
    private void showDelSyncedShoppingDialog() {
        // Shows the dialog at most once until a button is pressed. The message names the share
        // target when targetShareName is non-empty, and otherwise uses the default text; both are
        // followed by the second comment string.
        if (!mIsDelDialogShow) {
            if (mShoppingListEntity.targetShareName != null
                    && !mShoppingListEntity.targetShareName.equals("")) {
                mDelDialog
                        .setMessage(String.format(
                                getString(R.string.del_shopping_dialog_synced_comment1),
                                mShoppingListEntity.targetShareName)
                                + getString(R.string.del_shopping_dialog_synced_comment2));
            } else {
                mDelDialog
                        .setMessage(String
                                .format(getString(R.string.del_shopping_dialog_synced_deault),
                                        mShoppingListEntity.targetShareName)
                                + getString(R.string.del_shopping_dialog_synced_comment2));
            }
            mDelDialog.show();
            mIsDelDialogShow = true;
        }
    }
  
    // 第一次运行判断
    private boolean checkFirstRun() {
        // Returns true only once for this preferences file: the flag defaults to true and is
        // written false and committed at once, so later calls, even from new instances, return
        // false.
        boolean isFirstRun = true;
        SharedPreferences preferences = this.getSharedPreferences(
                "InventoryListActivityFirstRun", MODE_PRIVATE);
        mEditor = preferences.edit(); // 用来保存首次运行状态的
        isFirstRun = preferences.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            mEditor.putBoolean("isFirstRun", false);
            mEditor.commit();
        }
        return isFirstRun;
    }
  
    // 添加新手指导
    private void addNewGuideView() {
        // Called on every resume, but checkFirstRun limits it to one overlay; the view made by new
        // View is replaced at once by the inflated layout.
        if (checkFirstRun()) {
            mNewGuideView = new View(this);
            mNewGuideView = View.inflate(this, R.layout.newbie_guide_3_layout, null);
            addContentView(mNewGuideView, new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mNewGuideView.setVisibility(View.VISIBLE);
            mNewGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNewGuideView.getVisibility() == View.VISIBLE) {
                        mNewGuideView.setVisibility(View.INVISIBLE); // 隐藏引导页
                    }
                }
            });
        }
    }
    
    // 获取每个清单的最新数据
    public void getShoppingListInstance() {
        // Needs a logged-in user; otherwise a network error toast is shown and nothing is fetched.
        // The progress dialog opened here is not closed by this callback, which always ends in
        // getShoppingListIsInShopLogic(false), whose branches each close it.
        if (!UserData.isLogin()) {
            Toast.makeText(this, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (mDialog != null) {
                mDialog.showProgressDialog(getString(R.string.progress_lodding));
            }
    
            ShoppingListInstanceLogic oShoppingListInstanceLogic = new ShoppingListInstanceLogic();
            oShoppingListInstanceLogic.setShoppingListId(mShoppingListEntity.id);
            
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    ShoppingListInstanceLogic getLogic = (ShoppingListInstanceLogic) result;
        
                    if ("200".equals(getLogic.getResponseStatus())
                            && getLogic.isResponseParseOk()) {
                        // The adapter is looked up by mDetailPosition when the response arrives,
                        // not when the request was sent. Success refreshes it from
                        // mShoppingListEntity and rechecks the edit button; failure toasts the
                        // server message, or a default text when that message is empty.
                        InventoryAdapter adapter = (InventoryAdapter) InventoryListAndAFragment.mInventoryAdapters.get(mDetailPosition);
                        adapter.setProductListData(mShoppingListEntity);
                        checkEditButtonEnable();
                    } else {
                        String msg = getLogic.getResponseMessage();
                        if (msg.equals("")) {
                            msg = getResources().getString(R.string.get_sync_shopping_failed);
                        }
                        Toast.makeText(InventoryListActivity.this,
                                msg,
                                Toast.LENGTH_SHORT).show();
                    }
                    getShoppingListIsInShopLogic(false);
                }
            };

            CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
            oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oShoppingListInstanceLogic);
        }
    }
    
    // 删除已经同步清单的反馈
    private void deleteSyncedShoppingFeedback(String flag) {
        // Reads mShoppingListEntity.id, so it runs only after a dialog button has updated that
        // entity.
        ShoppingData.Instance().deleteSyncedShoppingFeedback(flag, mShoppingListEntity.id);
    }
    
    // 获取共享的购物单的详细内容
    private void getShareShoppingList(String shoppingId, String macFrom) {
        // Fetches a shared list by share id and the ShareMacFrom value. The progress dialog is
        // closed first either way. On success the local lists are re-read, the first becomes the
        // entity, the overview and page 1 are refreshed and the pager opens page 1. On failure the
        // server message, or a default text, is toasted.
        if (!UserData.isLogin()) {
            Toast.makeText(this, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (mDialog != null) {
                mDialog.showProgressDialog(getString(R.string.progress_lodding));
            }

            ShareShoppingListLogic oShareShoppingListLogic = new ShareShoppingListLogic();
            oShareShoppingListLogic.setId(shoppingId);
            oShareShoppingListLogic.setMacFrom(macFrom);
            
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    if (mDialog != null) {
                        mDialog.closeProgressDialog();
                    }
                    ShareShoppingListLogic getLogic = (ShareShoppingListLogic) result;
                    if ("200".equals(getLogic.getResponseStatus())
                            && getLogic.isResponseParseOk()) {
                        mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
                        mShoppingListEntity = ShoppingData.Instance()
                                .getShoppingListDataFromLocalById(mShoppingLists.get(0).id);
                        updateInventoryListAdapter();
                        updateInventoryAdapter(-1);
                        mPager.setCurrentItem(1);
                    } else {
                        String msg = getLogic.getResponseMessage();
                        if (msg.equals("")) {
                            msg = getResources().getString(R.string.get_share_shopping_failed);
                        }
                        Toast.makeText(InventoryListActivity.this,
                                msg,
                                Toast.LENGTH_SHORT).show();
                    }
                  }
            };

            CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
            oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oShareShoppingListLogic);
        }
    }
    
    // 获取共享的同步购物单的详细内容
    private void getShareSynchronizeShoppingList(final String shoppingId, final String macFrom) {
        // Same flow as getShareShoppingList, using the synchronize logic and its own default
        // failure text.
        if (!UserData.isLogin()) {
            Toast.makeText(this, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (mDialog != null) {
                mDialog.showProgressDialog(getString(R.string.progress_lodding));
            }

            ShareSynchronizeShoppingListLogic oShareSynchronizeShoppingListLogic = new ShareSynchronizeShoppingListLogic();
            oShareSynchronizeShoppingListLogic.setId(shoppingId);
            oShareSynchronizeShoppingListLogic.setMacFrom(macFrom);
            
            CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    if (mDialog != null) {
                        mDialog.closeProgressDialog();
                    }
                    ShareSynchronizeShoppingListLogic getLogic = (ShareSynchronizeShoppingListLogic) result;
                    if ("200".equals(getLogic.getResponseStatus())
                            && getLogic.isResponseParseOk()) {
                        mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
                        mShoppingListEntity = ShoppingData.Instance()
                                .getShoppingListDataFromLocalById(mShoppingLists.get(0).id);
                        updateInventoryListAdapter();
                        updateInventoryAdapter(-1);
                        mPager.setCurrentItem(1);
                    } else {
                        String msg = getLogic.getResponseMessage();
                        if (msg.equals("")) {
                            msg = getResources().getString(R.string.get_sync_shopping_failed);
                        }
                        Toast.makeText(InventoryListActivity.this,
                                msg,
                                Toast.LENGTH_SHORT).show();
                    }
                  }
            };

            CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
            oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oShareSynchronizeShoppingListLogic);
        }
    }
    
    // 判断清单是否在购物中心内部
    private void getShoppingListIsInShopLogic(final boolean isShowProDialog) {
        // Sets the navigation button for the shown list and closes the progress dialog on every
        // path. It stops early on the overview or without an entity, when logged out (network
        // error toast), when the list has no products (empty-list toast), or when DeviceInfo
        // reports being outside a shop. Only then does it ask the server.
        if (mShoppingListEntity == null || mDetailPosition == -1) {
            if (mDialog != null) {
                mDialog.closeProgressDialog();
            }
            checkNavigationButtonEnable();
        } else if (!UserData.isLogin()) {
            Toast.makeText(this, getResources().getString(R.string.netwrok_error),
                    Toast.LENGTH_SHORT).show();
            if (mDialog != null) {
                mDialog.closeProgressDialog();
            }
            checkNavigationButtonEnable();
        } else if (mShoppingListEntity.productList == null
                || mShoppingListEntity.productList.size() == 0) {
            Toast.makeText(InventoryListActivity.this,
                    getResources().getString(R.string.shopping_list_empty_hint),
                    Toast.LENGTH_SHORT).show();
            if (mDialog != null) {
                mDialog.closeProgressDialog();
            }
            checkNavigationButtonEnable();
        } else {
            if (!DeviceInfo.isInShop(this)) {
                if (mDialog != null) {
                    mDialog.closeProgressDialog();
                }
                checkNavigationButtonEnable();
            } else {
                // getShoppingListInstance, and getShoppingListArrayData through
                // updateShoppingListData, open the dialog themselves and pass false.
                if (isShowProDialog && mDialog != null) {
                    mDialog.showProgressDialog(getString(R.string.progress_lodding));
                }

                ShoppingListIsInShopLogic oShoppingListIsInShopLogic = new ShoppingListIsInShopLogic();
                oShoppingListIsInShopLogic.setShoppingListId(mShoppingListEntity.id);

                CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                    @Override
                    protected void onPostExecute(CarrefourAsyncTaskData result) {
                        if (mDialog != null) {
                            mDialog.closeProgressDialog();
                        }

                        ShoppingListIsInShopLogic getLogic = (ShoppingListIsInShopLogic) result;

                        if ("200".equals(getLogic.getResponseStatus())
                                && getLogic.isResponseParseOk()) {
                            // Uses the position current at response time, and updates the adapter
                            // only when it is an InventoryAdapter.
                            BaseAdapter adapter = InventoryListAndAFragment.mInventoryAdapters.get(mDetailPosition);
                            if (adapter != null && adapter instanceof InventoryAdapter) {
                                ((InventoryAdapter) adapter).setProductListData(mShoppingListEntity);
                            }
                        }

                        checkNavigationButtonEnable();
                    }
                };
                
                CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
                oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oShoppingListIsInShopLogic);
            }
        }
    }

    // 获取购物清单数组词典
    private void getShoppingListArrayData() {
        // Asks the server for all lists with force update, sending the local snapshot and the
        // stored timestamp, or an empty string when none is stored. A returned timestamp is saved
        // only on a parsed 200 response, but updateShoppingListData runs either way, and its
        // in-shop check closes the dialog opened here.
        if (!UserData.isLogin()) {
            Toast.makeText(this, getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (mDialog != null) {
                mDialog.showProgressDialog(getString(R.string.progress_lodding));
            }

            GetShoppingListArrayLogic oGSLAL = new GetShoppingListArrayLogic();
            oGSLAL.setForceUpdate(true);
            oGSLAL.setShoppingLists(mShoppingLists);
            String time = ShoppingData.Instance().getTimeStamp();
            if (time != null) {
                oGSLAL.setTimestamp(time);
            } else {
                oGSLAL.setTimestamp("");
            }
            
            CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
                @Override
                protected void onPostExecute(CarrefourAsyncTaskData result) {
                    GetShoppingListArrayLogic getLogic = (GetShoppingListArrayLogic) result;
                    if ("200".equals(getLogic.getResponseStatus())
                            && getLogic.isResponseParseOk()) {
                        String sTime = getLogic.getResultData().getTimestamp();
                        if (sTime != null) {
                            ShoppingData.Instance().setTimeStamp(sTime);
                        }
                    }          
                    updateShoppingListData();
                }
            };

            CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
            oCarrefourAsyncTaskExecutor.execute(oTask, oGSLAL);
        }
    }
    
    // 更新清单信息
    private void updateShoppingListData() {
        // Reloads the snapshot and the overview, refreshes the entity when mDetailPosition still
        // fits the new list, then runs the in-shop check, refreshes the pages around the current
        // one and rechecks the edit button.
        mShoppingLists = ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
        updateInventoryListAdapter();
    
        int posotion;
        if (mDetailPosition == -1) {
            posotion = mDetailPosition;
        } else {
            posotion = mDetailPosition;
            // Without a list at this position the previous entity is kept.
            if(mShoppingLists.size() > mDetailPosition){
                mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                        mShoppingLists.get(mDetailPosition).id);
            }
        }
        
        getShoppingListIsInShopLogic(false);
        updateInventoryAdapter(posotion);
        checkEditButtonEnable();
    }
   
    private void updateInventoryListAdapter(){
        // The overview adapter is stored under key -1; it is refilled from an empty-query search
        // over the snapshot.
        InventoryListAdapter listAdapter = (InventoryListAdapter) InventoryListAndAFragment.mInventoryAdapters.get(-1);
            if (listAdapter != null) {
                listAdapter.updateSearchView();
                listAdapter.setProductListData(SearchUtils.searchDataFromLocal(mShoppingLists, ""), false);
            }
    }
    
    private void updateInventoryAdapter(int position){
        // Refreshes detail adapters from the local store. For -1, only key 0 (the first list) is
        // refreshed. Otherwise keys position - 1 to position + 1 are refreshed, for example 1, 2
        // and 3 for position 2, each only when its adapter is an InventoryAdapter and the index
        // falls inside the snapshot.
        if(mShoppingLists != null && mShoppingLists.size() != 0){
            if(position == -1 ){
                BaseAdapter adapter = InventoryListAndAFragment.mInventoryAdapters.get(position + 1);
                if(adapter != null && adapter instanceof InventoryAdapter){
                    ShoppingListEntity entity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                            mShoppingLists.get(position + 1).id);
                    ((InventoryAdapter) adapter).setProductListData(entity);
                }
            }else {
                for (int i = position -1; i <= position + 1; i ++){
                    BaseAdapter adapter = InventoryListAndAFragment.mInventoryAdapters.get(i);
                    if(adapter != null && adapter instanceof InventoryAdapter && mShoppingLists.size() > i){
                        ShoppingListEntity entity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                                mShoppingLists.get(i).id);
                        ((InventoryAdapter) adapter).setProductListData(entity);
                    }
                }
            }
        }
    }  
    
    private void updateInventoryAdapterForSearch(){
        // Runs before the shown page changes and on pause. When mIsSearchProduct is false, each
        // product's isChangeColor is reset to 0 and the page is redrawn; when true, only the flag
        // is cleared, so the colouring survives this call and is cleared by the next one.
        if(mShoppingListEntity != null ){
            if(InventoryListAndAFragment.mIsSearchProduct == false){
                for(int i = 0; i < mShoppingListEntity.productList.size(); i++){
                    mShoppingListEntity.productList.get(i).isChangeColor = 0;
                }
                BaseAdapter adapter = InventoryListAndAFragment.mInventoryAdapters.get(mDetailPosition);
                if(adapter != null && adapter instanceof InventoryAdapter){
                    ((InventoryAdapter) adapter).notifyDataSetChanged();
                }
            }else{
                InventoryListAndAFragment.mIsSearchProduct = false;
            }
        }
    }
    
    public void checkEditButtonEnable() {
         // Edit is disabled only on a list page whose entity is LIST_STATUS_LOCKED, so adding from
         // the overview always stays possible.
         if (mDetailPosition != -1 && mShoppingListEntity != null && mShoppingListEntity.syncStatus == ShoppingListEntity.LIST_STATUS_LOCKED) {
             mInventoryButtomLayout.setEditButtonEnable(false);
         } else {
             mInventoryButtomLayout.setEditButtonEnable(true);
         }
    }
    
    public void checkNavigationButtonEnable() {
        // Enabled only when the sensor is usable, a list page is shown, the user is logged in,
        // DeviceInfo reports being in a shop, and at least one product has isExist "1" and
        // productIsSelected "0"; the loop stops at the first such product.
        boolean isHaveProductList = false;
        if (mSensorEnable && mDetailPosition != -1 && UserData.isLogin()) {
            if (DeviceInfo.isInShop(this) && mShoppingListEntity != null) {
                for (int i = 0; i < mShoppingListEntity.productList.size(); i++) {
                    if ("1".equals(mShoppingListEntity.productList.get(i).isExist)
                            && "0".equals(mShoppingListEntity.productList.get(i).productIsSelected)) {
                        isHaveProductList = true;
                        break;
                    }
                }
                if (isHaveProductList) {
                    mInventoryButtomLayout.setNavigationButtonEnable(true);
                } else {
                    mInventoryButtomLayout.setNavigationButtonEnable(false);
                }
            } else {
                mInventoryButtomLayout.setNavigationButtonEnable(false);
            }
        } else {
            mInventoryButtomLayout.setNavigationButtonEnable(false);
        }
    }
    
    @Override
    protected void  onNetworkChanged(){
        // Refreshes the menu icon. Going offline disables navigation; being online on a list page
        // reruns the in-shop check with a progress dialog. Either way, the shown page's adapter is
        // then reloaded from the local store.
        super.onNetworkChanged();
        mInventoryButtomLayout.updateMenuIcon();
        if(!DeviceInfo.isNetworkAaviable()){
            mInventoryButtomLayout.setNavigationButtonEnable(false);
        } else if (mDetailPosition != -1){
            getShoppingListIsInShopLogic(true);
        }
        
        BaseAdapter adapter = InventoryListAndAFragment.mInventoryAdapters.get(mDetailPosition);
        if(adapter != null && adapter instanceof InventoryAdapter){
            mShoppingListEntity = ShoppingData.Instance().getShoppingListDataFromLocalById(
                    mShoppingLists.get(mDetailPosition).id);
            ((InventoryAdapter) adapter).setProductListData(mShoppingListEntity);
        }
    }
}
