/*
 * Hosts a screen with two modes chosen by the ShoppingEditType intent extra: mode 1 reorders and
 * deletes the shopping lists themselves, and mode 2 renames one list (found by the ShoppingListId
 * extra) and reorders or deletes its products. onCreate reads the extras, initView builds the
 * bottom bar, the title and the draggable list, and then the retain/discard dialog builder is
 * prepared. The drop listener and the delete layout change mShoppingList or mProductDetail in
 * place and then hand the result to ShoppingData, either by updating the local lists (mode 1) or
 * by uploading the list entity (mode 2). The OK button saves a rename in mode 2, and in that mode
 * pushes about the same list either close the screen or ask the user whether to keep it.
 */
package com.neusoft.carrefour.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.PushMessageData;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.ui.adapter.ShoppingListEditAdapter;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.dialog.VerticalListDialogView;
import com.neusoft.carrefour.ui.inventory.base.BaseInventoryFragmentActivity;
import com.neusoft.carrefour.ui.view.TouchInterceptor;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 购物清单序列/编辑界面
 */
public class ShoppingListEditActivity extends BaseInventoryFragmentActivity {
    /**
     * LOG开关
     */
    private static final boolean LOG = false;

    /**
     * 标签
     */
    private static final String TAG = ShoppingListEditActivity.class.getSimpleName();

    /* UI */
    /**
     * 标题栏
     */
    private RelativeLayout mProductEditTitle;
    /**
     * 标题栏
     */
    private TextView mShoppingListEditTitle;
    /**
     * ProductName
     */
    private EditText mNameText;
    /**
     * ProductName删除按钮
     */
    private LinearLayout mNameDeleteIcon;
    /**
     * 商品分类按钮
     */
    private Button mProductCategory;
    /**
     * 拖动效果ListView
     */
    private TouchInterceptor mListView;

    /**
     * 列表删除按钮
     */
    private RelativeLayout mDeleteLayout;

    /**
     * 列表确定按钮布局
     */
    private RelativeLayout mOkLayout;

    /**
     * 列表中确定按钮
     */
    private Button mOkBtn;

    /**
     * self
     */
    private ShoppingListEditActivity mSelf;


    /**
     * 自定义Adapter
     */
    private ShoppingListEditAdapter mAdapter;

    /**
     * 购物清单实体
     */
    private ShoppingListEntity mShoppingListEntity;

    /**
     * 购物清单中的商品列表
     */
    private ArrayList<ShoppingListProductEntity> mProductDetail;

    /**
     * 购物清单列表
     */
    private ArrayList<ShoppingListEntity> mShoppingList;

    /**
     * intent
     */
    private Intent mIntent;

    /**
     * 编辑类型，1为序列，2为编辑
     */
    private int mEditTpye = -1;
    /**
     * 列表ID
     */
    private String mShoppingListId;

    /* Dialog */
    /**
     * 对话框
     */
    private PopupDialog mPopDialog;
    /**
     * 对话框显示的view
     */
    private VerticalListDialogView mDialogView;

    /**
     * 对话框中的选择列表
     */
    private ArrayList<Map<String, String>> mListContent;
    /**
     * 提示Dialog
     */
    private AlertDialog.Builder mDelDialog;
    /**
     * 是否删除对话框显示
     */
    public boolean mIsDelDialogShow = false;
    /**
     * 监听Listview拖动效果
     */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {

        // Moves the dragged row from index from to index to, then renumbers each item's order
        // field to its new index so the stored order matches list position. For example, in
        // [A,B,C,D], dragging 0 to 2 removes A to give [B,C,D], inserts it at 2 to give [B,C,A,D],
        // and assigns orders 0 to 3 in that sequence.
        @Override
        public void drop(int from, int to) {
            ShoppingListEntity tempShoppingListEntity = null;
            ShoppingListProductEntity tempProductEntity = null;
            // 如果是列表序列
            if (mEditTpye == 1) {
                // A missing list or a drop at or past the end skips the move but still falls
                // through to the refresh at the bottom, whereas from == to returns before any
                // refresh.
                if (mShoppingList != null && to < mShoppingList.size()) {
                    if (from == to) {
                        // 如果拖动的位置和释放的地方的位置相同状态不用更新
                        return;
                    }

                    tempShoppingListEntity = mShoppingList.get(from);
                    // Removing first and then inserting at to leaves the item at final index to
                    // for drags in either direction, because the insert index is read after the
                    // shift.
                    mShoppingList.remove(from);
                    mShoppingList.add(to, tempShoppingListEntity);

                    for (int i = 0; i < mShoppingList.size(); i++) {
                        tempShoppingListEntity = mShoppingList.get(i);
                        tempShoppingListEntity.shoppingListOrder = i;
                    }

                    // In mode 1 the new order is only written back into the locally held lists,
                    // and nothing is uploaded here.
                    updateShoppingListArrayFromLocal(mShoppingList);
                }
            } else if (mEditTpye == 2) {
                if (mProductDetail != null && to < mProductDetail.size()) {
                    if (from == to) {
                        // 如果拖动的位置和释放的地方的位置相同状态不用更新
                        return;
                    }

                    tempProductEntity = mProductDetail.get(from);
                    mProductDetail.remove(from);
                    mProductDetail.add(to, tempProductEntity);

                    for (int i = 0; i < mProductDetail.size(); i++) {
                        tempProductEntity = mProductDetail.get(i);
                        tempProductEntity.productOrder = i;
                    }

                    // Only the owning list entity is uploaded, which carries the new product order
                    // because mProductDetail is that entity's productList (see initListView).
                    ShoppingData.Instance()
                            .startUploadTask(mShoppingListEntity,
                                    null);
                }
            }

            // Any row marked for deletion is cleared before the redraw, so a drag also cancels a
            // pending delete selection.
            mAdapter.setDeletePosition(AdapterView.INVALID_POSITION);
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    };
    /**
     * 移除监听
     */
    private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener() {
        @Override
        public void remove(int which) {
        }
    };

    /**
     * 监听ProductName编辑
     */
    private TextWatcher mNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The clear icon is shown whenever the field holds any text, including text that is
            // only spaces.
            if (!"".equals(mNameText.getText().toString())) {
                mNameDeleteIcon.setVisibility(View.VISIBLE);
            } else {
                mNameDeleteIcon.setVisibility(View.GONE);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable data) {
        }
    };

    /**
     * Called when the activity is first created. This is where you should do all of your normal static set up: create
     * views, bind data to lists, and so on. This method is passed a Bundle object containing the activity's previous
     * state, if that state was captured. Always followed by onStart().
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelf = this;
        mIntent = getIntent();
        // Any value other than 1 or 2, including the -1 default when the extra is missing, makes
        // every mode branch in this class do nothing.
        mEditTpye = mIntent.getIntExtra("ShoppingEditType", -1);
        mShoppingListId =
                mIntent.getStringExtra("ShoppingListId");
        // A missing id becomes the empty string, so later lookups and checkRename always receive a
        // non-null string.
        if (mShoppingListId == null) {
            mShoppingListId = "";
        }
        initView();

        // The dialog builder is only prepared here and is shown later when a matching push
        // arrives.
        initDelSyncedShoppingDialog();
    }

    /**
     * This method will initialize the UI gadgets & the other global variables
     */
    private void initView() {
        // The inflated layout goes into the base activity's content area, and the seek bar and
        // bottom bar used next belong to that base class.
        setContent(getLayoutInflater().inflate(R.layout.sequence_product_layout, null));

        //set the seek bar unvisible
        mInventorySeekBarLayout.setSeekBarVisibility(false);
        // Edit and navigation are disabled on this screen, so only the two middle buttons wired
        // below act.
        mInventoryButtomLayout.setEditButtonEnable(false);
        mInventoryButtomLayout.setNavigationButtonEnable(false);
        mInventoryButtomLayout.setLeftMiddleButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left middle button simply leaves with RESULT_OK and makes no save.
                setResult(RESULT_OK);
                finish();
            }
        });
        mInventoryButtomLayout
                .setRightMiddleButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The terminal location chooses the next screen: 0 opens MapActivity and
                        // any other value opens GPSInsideActivity, and each path reports its own
                        // event before this screen finishes with RESULT_OK.
                        if (WifiConnectivityInfo.instance()
                                .getTerminalLocation() == 0) {
                            MobclickAgentUtil.onEvent(ShoppingListEditActivity.this, "a5");
                            // 在店外
                            Intent intent1 = new Intent(ShoppingListEditActivity.this,
                                    MapActivity.class);
                            startActivity(intent1);
                        } else {
                            MobclickAgentUtil.onEvent(ShoppingListEditActivity.this, "a6");
                            // 在店内
                            Intent intent1 = new Intent(ShoppingListEditActivity.this,
                                    GPSInsideActivity.class);
                            startActivity(intent1);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });

        //创建标题栏
        initTitle();
        //创建ListView
        initListView();
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        mProductEditTitle = (RelativeLayout) findViewById(R.id.sequence_product_title);
        mShoppingListEditTitle =
                (TextView) findViewById(R.id.sequence_shopping_title);
        mNameText = (EditText) findViewById(R.id.sequence_product_title_name);
        mNameDeleteIcon =
                (LinearLayout) findViewById(R.id.sequence_product_title_delete_icon);
        mProductCategory =
                (Button) findViewById(R.id.sequence_product_title_category);
        // The category button always opens the choice dialog with the first entry preselected.
        mProductCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSequenceChoiceDialog(0);
            }
        });
        // The watcher is attached before the mode 2 name is set in initListView, so that initial
        // setText already updates the icon.
        mNameText.addTextChangedListener(mNameTextWatcher);

        mNameDeleteIcon.setVisibility(View.GONE);
        mNameDeleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which then hides this icon again.
                mNameText.setText("");
            }
        });

        // Mode 1 shows the static title, and mode 2 shows the editable name bar with its category
        // button.
        if (mEditTpye == 1) {
            mProductEditTitle.setVisibility(View.GONE);
            mShoppingListEditTitle.setVisibility(View.VISIBLE);
        } else if (mEditTpye == 2) {
            mProductEditTitle.setVisibility(View.VISIBLE);
            mShoppingListEditTitle.setVisibility(View.GONE);
        }
    }

    /**
     * 创建ListView
     */
    private void initListView() {
        mListView =
                (TouchInterceptor) findViewById(R.id.sequence_product_listview);
        mListView.setDropListener(mDropListener);
        mListView.setRemoveListener(mRemoveListener);
        mOkLayout =
                (RelativeLayout) findViewById(R.id.sequence_ok_relativelayout);
        mOkBtn =
                (Button) findViewById(R.id.sequence_bottom_ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only mode 2 has anything to save, since mode 1 reorders and deletes are applied
                // as they happen, so mode 1 just finishes.
                if (mEditTpye == 2) {
                    // The name is checked in order: blank after trimming shows a toast and stays,
                    // unchanged from rename closes without uploading, and a name rejected by
                    // checkRename for this list id shows a toast and stays.
                    if ("".equals(mNameText.getText().toString().trim())) {
                        Toast.makeText(mSelf, getString(R.string.add_shopping_blank_tips),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else if (mShoppingListEntity.rename.equals(mNameText.getText().toString().trim())) {
                        finish();
                        return;
                    }
                    if (ShoppingData.Instance()
                            .checkRename(mShoppingListId,
                                    mNameText.getText().toString().trim())) {
                        Toast.makeText(mSelf, getString(R.string.shopping_name_duplicate),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both name and rename take the trimmed text before the upload, so the next
                    // comparison at the check above sees the saved value.
                    mShoppingListEntity.name = mNameText.getText().toString().trim();
                    mShoppingListEntity.rename = mNameText.getText().toString().trim();
                    ShoppingData.Instance().startUploadTask(mShoppingListEntity,
                            null);
                }
                finish();
            }

        });
        mDeleteLayout =
                (RelativeLayout) findViewById(R.id.sequence_delete_relativelayout);
        mDeleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row to delete is the one the adapter has marked, and the handler uses that
                // index directly in both modes.
                int position = mAdapter.getDeletePosition();
                if (mEditTpye == 1) {
                    // In mode 1 the cached entity for that row is marked to-delete with listMode
                    // "delete", and cancelOrDelete is set to 43 if the entity is mid-sync. The
                    // marking happens before the list is reloaded with
                    // getShoppingListsFromLocalWithoutDelete and rebound to the adapter, and
                    // deleteShoppingListInstance is called last.
                    ShoppingListEntity entity =
                            ShoppingData.Instance().getShoppingListDataFromLocalById(mShoppingList.get(position).id);
                    entity.status = ShoppingListEntity.LIST_STATUS_TO_DELETE;
                    entity.listMode = "delete";
                    if (entity.syncStatus == ShoppingListEntity.LIST_STATUS_SYNCING) {
                        entity.cancelOrDelete = 43;
                    }
                    // mShoppingList is replaced here, so later drops in mode 1 work on the
                    // reloaded list.
                    mShoppingList =
                            ShoppingData.Instance().getShoppingListsFromLocalWithoutDelete();
                    mAdapter.setAdapter(mShoppingList);
                    if (mShoppingList.size() == 0) {
                        // 如果没有商品时，显示确定按钮
                        showDeleteMenu(false);
                    }
                    ShoppingData.Instance().deleteShoppingListInstance(entity.id);
                } else if (mEditTpye == 2) {
                    // In mode 2 the product is removed from the entity's own productList, and the
                    // entity is then reloaded by id so its total price can be recalculated and
                    // uploaded.
                    mProductDetail.remove(position);
                    mAdapter.setAdapter(mProductDetail);
                    if (mProductDetail.size() == 0) {
                        // 如果没有商品时，显示确定按钮
                        showDeleteMenu(false);
                    }
                    final ShoppingListEntity entity =
                            ShoppingData.Instance().getShoppingListDataFromLocalById(mShoppingListId);
                    // 选中项删除后，清单的总价要重新计算
                    ShoppingData.Instance().calculateListTotalPrice(entity);

                    // The upload listener's callbacks are empty, so the screen does not wait for
                    // or react to the upload result.
                    ShoppingData.Instance().startUploadTask(entity,
                            new ShoppingData.IUpLoadShoppingListenter() {
                                @Override
                                public void onStart(
                                        CarrefourAsyncTaskData l) {
                                }

                                @Override
                                public void onDone(
                                        CarrefourAsyncTaskData l) {
                                }
                            });

                }

                // Both modes end with the OK layout shown again and no row marked, whatever the
                // remaining size.
                showDeleteMenu(false);
                // 执行删除后，清空删除位置
                mAdapter.setDeletePosition(AdapterView.INVALID_POSITION);
                // 刷新
                mAdapter.notifyDataSetChanged();
            }

        });

        // In mode 1 the adapter loads the lists itself, and mShoppingList takes the adapter's list
        // so that drops change the rows being shown. An empty list is used only when the adapter
        // returns null.
        if (mEditTpye == 1) {
            mAdapter = new ShoppingListEditAdapter(this, 1, null);
            mShoppingList = (ArrayList<ShoppingListEntity>) mAdapter.getAdapter();
            if (mShoppingList == null) {
                mShoppingList = new ArrayList<ShoppingListEntity>();
            }
        } else if (mEditTpye == 2) {
            mAdapter = new ShoppingListEditAdapter(this, 2, mShoppingListId);
            // In mode 2 a blank entity stands in when the id is not found locally, and
            // mProductDetail then aliases its productList so that drops and deletes edit the
            // entity directly.
            mShoppingListEntity =
                    ShoppingData.Instance().getShoppingListDataFromLocalById(mShoppingListId);
            if (mShoppingListEntity == null) {
                mShoppingListEntity = new ShoppingListEntity();
            }
            mProductDetail = mShoppingListEntity.productList;
            mNameText.setText(mShoppingListEntity.rename);
            // The cursor is placed after the last character of the seeded name.
            mNameText.setSelection(mShoppingListEntity.rename.length());
        }
        mListView.setAdapter(mAdapter);

        // The screen starts with the OK layout visible and the delete layout hidden.
        showDeleteMenu(false);
    }

    /**
     * 显示删除按钮布局
     *
     * @param isDelete
     */
    public void showDeleteMenu(boolean isDelete) {
        // The OK and delete layouts are mutually exclusive: showing one always hides the other.
        if (isDelete) {
            mOkLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.VISIBLE);
        } else {
            mOkLayout.setVisibility(View.VISIBLE);
            mDeleteLayout.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Analytics session tracking is paired with the onPause call below.
        MobclickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgentUtil.onPause(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // References and listeners are released before super.onDestroy, and the popup is hidden
        // first if it is still showing. This relies on initView having created every view touched
        // here.
        mSelf = null;

        if (mPopDialog != null && mPopDialog.isShow()) {
            mPopDialog.hide();
        }

        mPopDialog = null;
        if (mDialogView != null) {
            mDialogView.setTitle(null);
            mDialogView.setOnItemClickListener(null);
            mDialogView.removeAllViews();
        }
        mDialogView = null;
        mProductDetail = null;
        mShoppingList = null;
        mShoppingListEntity = null;
        mProductCategory.setOnClickListener(null);
        mProductCategory = null;
        mAdapter.setDeletePosition(AdapterView.INVALID_POSITION);
        mAdapter.setAdapter(null);
        mAdapter = null;
        // The watcher is detached before the field is dropped, so no text change can reach
        // mNameDeleteIcon after it is nulled.
        mNameText.removeTextChangedListener(mNameTextWatcher);
        mNameText = null;
        mNameDeleteIcon.setOnClickListener(null);
        mNameDeleteIcon = null;
        mOkBtn.setOnClickListener(null);
        mOkBtn = null;
        mShoppingListEditTitle = null;
        mProductEditTitle.removeAllViews();
        mProductEditTitle = null;
        mDeleteLayout.removeAllViews();
        mDeleteLayout = null;
        mOkLayout.removeAllViews();
        mOkLayout = null;

        // 去绑定acitivity中的监听器
        mListView.setDropListener(null);
        mListView.setRemoveListener(null);

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back while a row is marked for deletion cancels the mark and consumes the key instead of
        // leaving the screen. The check ignores the key action, so both the down and the up event
        // are consumed.
        boolean result = false;
        // 是否点击了删除按钮，并列表的状态也是删除状态
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && mAdapter.getDeletePosition() != AdapterView.INVALID_POSITION) {
            // 删除状态下的返回
            mAdapter.setDeletePosition(AdapterView.INVALID_POSITION);
            // 重新刷新Adapter
            mAdapter.notifyDataSetChanged();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * 商品标签选择对话框
     *
     * @param position
     */
    private void initSequenceChoiceDialog(int position) {

        // The popup and its view are created once and reused, while the content list is rebuilt on
        // every call.
        if (mPopDialog == null) {
            mPopDialog = new PopupDialog();
            mDialogView = new VerticalListDialogView(mSelf, mPopDialog);
            mPopDialog.createPopupDialog(
                    mSelf.getWindowManager(),
                    mDialogView,
                    mDialogView.getDialogWidth(),
                    mDialogView.getDialogHeight());
        }
        mListContent = new ArrayList<Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        // The dialog always offers a single hard-coded entry.
        data.put("name", "商品分类排序1");
        mListContent.add(data);

        mDialogView.setTitle(getResources().getString(
                R.string.userinfo_store_dialog_title));
        mDialogView.setChoicePosition(position);
        mDialogView
                .setData(mListContent)
                .setChoicePosition(position)
                .setChoiceIconId(R.drawable.vertical_list_dialog_list_item_icon);

        // 设置对话框监听事件
        mDialogView.setOnItemClickListener(new View.OnClickListener() {
            // Choosing the entry hides the popup, starts InventoryListActivity with request code
            // 100, and closes this screen.
            @Override
            public void onClick(View v) {
                mPopDialog.hide();
                Intent intent = new Intent(ShoppingListEditActivity.this, InventoryListActivity.class);
                startActivityForResult(intent, 100);
                finish();
            }
        });

        mPopDialog.show();
    }

    /**
     * 购物清单被删除或更新的推送到来时的处理
     */
    @Override
    protected void onNewPushCome(Intent pushIntent) {
        // The base class handles the push first, then this screen checks whether the push concerns
        // its own list.
        super.onNewPushCome(pushIntent);
        parserNewPushCome(pushIntent);
    }

    /**
     * 购物清单被删除或更新的推送到来时的处理
     *
     * @param pushIntent
     */
    private void parserNewPushCome(Intent pushIntent) {
        // Only mode 2 reacts, and only when the id of the parsed push matches the open list.
        // messageType "10" closes the screen, "11" opens the retain/discard dialog, and other
        // types are ignored.
        if (mEditTpye == 2) {
            PushMessageEntity tempSyncEntity = (PushMessageEntity) pushIntent.getSerializableExtra("PushEntity");
            ShoppingListEntity tempShoppingEntity = PushMessageData.parseSyncMessageEntity(tempSyncEntity);

            if (tempShoppingEntity.id.equals(mShoppingListEntity.id)) {
                if (tempSyncEntity.messageType.equals("10")) {
                    finish();
                } else if (tempSyncEntity.messageType.equals("11")) {
                    showDelSyncedShoppingDialog();
                }
            }
        }

    }

    /**
     * 初始化删除已同步购物清单时的提示框。
     */
    public void initDelSyncedShoppingDialog() {
        // The builder is kept and reused: each show() on it builds a new dialog with the message
        // set just before, and setCancelable(false) forces the user to pick a button.
        mDelDialog =
                new AlertDialog.Builder(this);
        mDelDialog.setTitle(R.string.del_shopping_dialog_title)

                .setPositiveButton(
                        R.string.del_shopping_dialog_synced_retain,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                // Keeping the list sets cancelOrDelete to 41, marks it not synced
                                // with listMode "update", sends feedback "2", and leaves the
                                // screen open.
                                mShoppingListEntity.cancelOrDelete = 41;
                                mShoppingListEntity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
                                mShoppingListEntity.listMode = "update";
                                mIsDelDialogShow = false;
                                dialog.dismiss();
                                ShoppingData.Instance().deleteSyncedShoppingFeedback("2", mShoppingListEntity.id);

                            }
                        }
                )
                .setNegativeButton(
                        R.string.del_shopping_dialog_synced_noretain,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                // Discarding the list marks it to-delete with listMode "delete",
                                // sends feedback "1", and then closes the screen.
                                mShoppingListEntity.status = ShoppingListEntity.LIST_STATUS_TO_DELETE;
                                mShoppingListEntity.listMode = "delete";
                                mIsDelDialogShow = false;
                                dialog.dismiss();
                                ShoppingData.Instance().deleteSyncedShoppingFeedback("1", mShoppingListEntity.id);
                                finish();
                            }
                        }
                )
                .setCancelable(false)
                .create();
    }

    /**
     * 此方法在删除了一条sync的购物清单时进行显示
     */
    private void showDelSyncedShoppingDialog() {
        // The flag stops repeated pushes from stacking dialogs, and it is cleared only by one of
        // the two buttons. A non-empty targetShareName selects the share-name message, otherwise
        // the default message is used, and both end with the second comment string.
        if (!mIsDelDialogShow) {
            if (mShoppingListEntity.targetShareName != null && !mShoppingListEntity.targetShareName.equals("")) {
                mDelDialog.setMessage(String.format(getString(R.string.del_shopping_dialog_synced_comment1),
                        mShoppingListEntity.targetShareName) +
                        getString(R.string.del_shopping_dialog_synced_comment2));
            } else {
                mDelDialog.setMessage(String.format(getString(R.string.del_shopping_dialog_synced_deault),
                        mShoppingListEntity.targetShareName) +
                        getString(R.string.del_shopping_dialog_synced_comment2));
            }

            mDelDialog.show();
            mIsDelDialogShow = true;
        }

    }


    /**
     * 序列后刷新本地列表对象
     *
     * @param listArray
     */
    public void updateShoppingListArrayFromLocal(ArrayList<ShoppingListEntity> listArray) {
        // Pulls each given list to the front of the local lists in the given order. For each index
        // i, the local entry with the same id is removed and the given object is inserted at i.
        // For example, local [A,B,C] and given [C,A] become [C,A,B] after i=0, and stay that way
        // after i=1, so unlisted lists keep their relative order after the given ones.
        if (listArray == null || listArray.size() == 0)
            return;

        ArrayList<ShoppingListEntity> shoppingLists =
                ShoppingData.Instance().getShoppingListsDataFromLocal();

        for (int i = 0; i < listArray.size(); i++) {
            for (int j = 0; j < shoppingLists.size(); j++) {
                if (shoppingLists.get(j).id.equals(listArray.get(i).id)) {
                    shoppingLists.remove(j);
                    shoppingLists.add(i, listArray.get(i));
                    break;
                }
            }
        }
    }

    @Override
    protected void onNetworkChanged() {
        // After the base handling, the bottom menu icons are refreshed so their state follows the
        // new network status.
        super.onNetworkChanged();
        // 刷新底部按钮状态
        mInventoryButtomLayout.updateMenuIcon();
    }

}
