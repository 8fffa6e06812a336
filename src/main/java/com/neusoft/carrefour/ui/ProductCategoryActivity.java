/*
 * Shows two category lists for the DM whose id and title arrive in the launching intent: sale
 * categories from GetDmCategoryLogic and product categories from GetProductCategoryLogic. onCreate
 * shows a progress dialog and calls initView, which binds the views and starts both requests at
 * once. Each request's onPostExecute stores its list in a field, builds that list's adapter and
 * wires its tab button. The tab handlers later read those fields to choose between a list and the
 * shared empty view. onResume attaches the bottom menu and onPause detaches it, so the two calls
 * must stay paired.
 */
package com.neusoft.carrefour.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.DMCategoryEntity;
import com.neusoft.carrefour.entity.DMEntity;
import com.neusoft.carrefour.entity.ProductCategoryEntity;
import com.neusoft.carrefour.logic.GetDmCategoryLogic;
import com.neusoft.carrefour.logic.GetProductCategoryLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.adapter.ProductCategoryAdapter;
import com.neusoft.carrefour.ui.adapter.ProductListViewAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.MenuView;
import com.neusoft.carrefour.ui.view.MyListView;
import com.neusoft.carrefour.ui.view.PushNotificationView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;

import java.util.ArrayList;

public class ProductCategoryActivity extends BaseActivity
{
    /**
     * Gates the Log.i calls in addBottomMenu and in the DM category callback.
     */
    private boolean LOG = true;

    private String TAG = "DMBrowserActivity";

    /********** UI ***********/

    private MyListView mSaleCateforyListView;

    /**
     * Product category list; it stays INVISIBLE after loading until its tab button is pressed.
     */
    private ListView mProductCateforyListView;

    /**
     * Holds the bottom menu view, which is added on every resume and removed on every pause.
     */
    private FrameLayout mFrameLayout;

    /**
     * The menu view that is currently attached; removeView detaches exactly this instance.
     */
    private View view;

    /**
     * Created once by addBottomMenu and reused on later resumes; onNetworkChanged refreshes its
     * icons.
     */
    private MenuView menuview;

    private Title mTitle;

    /**
     * One empty view shared by both tabs; initEmptyView toggles it against whichever list is
     * selected.
     */
    private TextView mEmptyView;

    /**
     * Inflated footer kept INVISIBLE, added to both lists when their adapters are set.
     */
    private View mEmptyFootView;

    private PushNotificationView mPushNotificationView;

    private Button mSaleCateforyBtn;

    private Button mProductCateforyBtn;

    /********** UI ***********/

    /********** intent ***********/

    private Intent mIntent;

    /***************************/

    /********* data **********/

    ArrayList<DMEntity> data;

    /**
     * Null until the DM category callback runs; set to an empty list if reading the result throws.
     */
    private ArrayList<DMCategoryEntity> mDMCategoryList = null;

    /**
     * Null until the product category callback runs; set to an empty list if reading the result
     * throws.
     */
    private ArrayList<ProductCategoryEntity> mProductCategoryList = null;

    /*********************/
    /******** param ********/

    private String mCurrentDmId = null;

    /**
     * Intent "title" extra, shown as the title bar text.
     */
    private String mDmTitle = null;

    private int mPosition = 0;

    /**
     * Shown in onCreate, closed by the DM category callback, and cancelled again in onDestroy.
     */
    private CarrefourProgressDialog mProceeDialog = null;

    /*********************/
    private final static int SALE_CATEFORY_LIST = 0;
    
    /**
     * Type tags for initEmptyView: 0 selects the sale list and 1 selects the product list.
     */
    private final static int PRODUCT_CATEFORY_LIST = 1;

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog is shown before the layout is set, so it covers the time until the DM
        // categories arrive.
        mProceeDialog = new CarrefourProgressDialog(this);
        mProceeDialog.showProgressDialog(getString(R.string.loadding));
        mIntent = getIntent();
        // The dmId extra is passed to both requests and to both adapters.
        mCurrentDmId = mIntent.getStringExtra("dmId");
        mDmTitle = mIntent.getStringExtra("title");
        // Defaults to 0 when the launching intent has no "position" extra.
        mPosition = mIntent.getIntExtra("position", 0);

        initView();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mPushNotificationView != null)
        {
            mPushNotificationView.destroy();
        }
        mPushNotificationView = null;
        // Cancels the dialog on teardown even when the DM category callback never ran to close it.
        mProceeDialog.cancelProgressDialog();
    }

    @Override
    public void registerNetworkListener()
    {
        super.registerNetworkListener();

    }

    @Override
    protected void onNetworkChanged()
    {
        super.onNetworkChanged();
        // Refreshes the bottom menu icons so they match the new network state.
        menuview.updateMenuIcon();
    }

    private void initDMChoiceDialog(int position)
    {
    }

    private void showDMTitle(ArrayList<DMEntity> data)
    {
    }

    private void initTitle()
    {
        mTitle = (Title) findViewById(R.id.product_category_title);
        mTitle.setTitle(mDmTitle);
        mTitle.setBackButtonImage(R.drawable.return_bg);
        mTitle.setBackButtonListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The back button simply finishes this activity.
                finish();
            }

        });
    }

    /**
     * Fills the product category list and sets up its tab button.
     * 
     * @param DMCategoryList
     *            product categories returned by the api.
     */
    private void initProductCateforyListView(ArrayList<ProductCategoryEntity> DMCategoryList)
    {
        ProductCategoryAdapter productCateforyAdapter = new ProductCategoryAdapter(this, DMCategoryList, mCurrentDmId,false);
        mProductCateforyListView.addFooterView(mEmptyFootView);
        mProductCateforyListView.setAdapter(productCateforyAdapter);
        // Hidden at load so the sale tab, which starts selected, is the one on screen.
        mProductCateforyListView.setVisibility(View.INVISIBLE);
        mProductCateforyBtn.setBackgroundResource(R.drawable.tab_right_n);
        mProductCateforyBtn.setTextColor(getResources().getColor(R.color.list_text_color));
        mProductCateforyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { 
                mSaleCateforyBtn.setBackgroundResource(R.drawable.tab_left_n);
                mSaleCateforyBtn.setTextColor(getResources().getColor(R.color.list_text_color));
                mProductCateforyBtn.setBackgroundResource(R.drawable.tab_right_p);
                mProductCateforyBtn.setTextColor(getResources().getColor(R.color.white));
                // Emptiness is judged from the field at click time, so a null or empty result
                // shows the empty view instead of the list.
                if (mProductCategoryList != null && mProductCategoryList.size()!= 0 ){
                    initEmptyView(false,PRODUCT_CATEFORY_LIST);
                }else{
                    initEmptyView(true,PRODUCT_CATEFORY_LIST);
                }
                // Only the other list is hidden here; initEmptyView sets this tab's list and the
                // empty view.
                mSaleCateforyListView.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Fills the sale category list and sets up its tab button.
     * 
     * @param DMCategoryList
     *            dm categories returned by the api.
     */
    private void initSaleCateforyListView(ArrayList<DMCategoryEntity> DMCategoryList)
    {
        ProductListViewAdapter saleCateforyAdapter = new ProductListViewAdapter(this, DMCategoryList, mCurrentDmId);
        mSaleCateforyListView.addFooterView(mEmptyFootView);
        mSaleCateforyListView.setAdapter(saleCateforyAdapter);
        mSaleCateforyListView.removeFootView();
        // The sale tab starts in its pressed style with white text, which marks it as the default
        // tab.
        mSaleCateforyBtn.setBackgroundResource(R.drawable.tab_left_p);
        mSaleCateforyBtn.setTextColor(getResources().getColor(R.color.white));
        mSaleCateforyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { 
                mProductCateforyBtn.setBackgroundResource(R.drawable.tab_right_n);
                mProductCateforyBtn.setTextColor(getResources().getColor(R.color.list_text_color));
                mSaleCateforyBtn.setBackgroundResource(R.drawable.tab_left_p);
                mSaleCateforyBtn.setTextColor(getResources().getColor(R.color.white));
                // Same check as the product tab: a null or empty mDMCategoryList shows the shared
                // empty view.
                if (mDMCategoryList != null && mDMCategoryList.size()!= 0 ){
                    initEmptyView(false,SALE_CATEFORY_LIST);
                }else{
                    initEmptyView(true,SALE_CATEFORY_LIST);
                }
                mProductCateforyListView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Will add a custom bottom bar ,so that use can visit other page.
     */
    private void addBottomMenu()
    {
        // Lazy creation means one MenuView serves every resume; only its view is re-added.
        if (this.menuview == null)
        {
            menuview = new MenuView(this);
        }
        view = menuview.getMenuView();

        if (LOG)
        {
            Log.i(TAG, "initBottomMenu");
        }
        // Paired with removeView in onPause; without that removal, each resume would add the view
        // to the frame again.
        mFrameLayout.addView(view);
    }

    private void initView()
    {
        setContentView(R.layout.product_category_activity);
        mEmptyView = (TextView) findViewById(R.id.product_category_empty);
        initTitle();

        mPushNotificationView = (PushNotificationView) findViewById(R.id.push_view);
        mPushNotificationView.create();

        mFrameLayout = (FrameLayout) findViewById(R.id.product_category_framelayout);
        mProductCateforyListView = (ListView) findViewById(R.id.product_category_list_left);
        mProductCateforyBtn = (Button) findViewById(R.id.product_category_btn_right);
        mSaleCateforyListView = (MyListView) findViewById(R.id.product_category_list_right);
        mSaleCateforyBtn = (Button) findViewById(R.id.product_category_btn_left);
        // Inflated with a null parent because it is only ever attached as a list footer.
        mEmptyFootView = LayoutInflater.from(this).inflate(R.layout.all_prodcut_category_child_item, null);
        mEmptyFootView.setVisibility(View.INVISIBLE);

        // Both requests run independently, so either callback may finish first; each touches only
        // its own list and button.
        this.getCategoryList();
        this.getProductCategory();

    }

    /*********************************** http request methods ******************************************/
    private void getCategoryList()
    {
        GetDmCategoryLogic oGDCL = new GetDmCategoryLogic();
        oGDCL.setDmId(mCurrentDmId);
        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                // Closed before the result is read, so the dialog goes away even when parsing
                // fails; the product callback never closes it.
                mProceeDialog.closeProgressDialog();
                GetDmCategoryLogic oGDCL = (GetDmCategoryLogic) result;
                try
                {
                    // Any exception here, including a NullPointerException from null result data,
                    // falls back to an empty list.
                    mDMCategoryList = oGDCL.getResultData().getDmCategoryList();
                }
                catch (Exception e)
                {
                    mDMCategoryList = new ArrayList<DMCategoryEntity>();
                    e.printStackTrace();
                }
                if (LOG)
                {
                    // A null list returned without an exception is logged as null, and the check
                    // below then shows the empty view.
                    Log.i(TAG, "mDMCategoryList = " + (mDMCategoryList == null ? "null" : mDMCategoryList.size()));
                }
                // The adapter and tab listener are set up even for an empty list, so the sale tab
                // still responds to clicks.
                initSaleCateforyListView(mDMCategoryList);
                // Show the empty view when there are no categories
                if ( mDMCategoryList == null || mDMCategoryList.size() == 0)
                {
                    mSaleCateforyListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        // The executor runs the logic object, and its result comes back as the
        // CarrefourAsyncTaskData passed to onPostExecute.
        oExecutor.execute(oTask, oGDCL);
    }

    private void getProductCategory()
    {
        GetProductCategoryLogic oGPCL = new GetProductCategoryLogic();
        oGPCL.setCurrentDmId(mCurrentDmId);
        // Unlike the DM request, this logic is given the activity as its context.
        oGPCL.setContext(this);
        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                GetProductCategoryLogic oGPCL = (GetProductCategoryLogic) result;
                try
                {
                    mProductCategoryList = oGPCL.getResultData().getProductCategoryList();
                }
                catch (Exception e)
                {
                    mProductCategoryList = new ArrayList<ProductCategoryEntity>();
                    e.printStackTrace();
                }
                // Called even for an empty list so the product tab button gets its click listener.
                initProductCateforyListView(mProductCategoryList);
                // Hide the list when there are no categories
                if (mProductCategoryList == null || mProductCategoryList.size() == 0)
                {
                    // Only the list is hidden here; the empty view for this tab appears later,
                    // when its button is clicked.
                    mProductCateforyListView.setVisibility(View.GONE);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oGPCL);
    }

    
    /***********************************http request methods ******************************************/

    private void removeView()
    {
        // Removes the instance saved by the last addBottomMenu call.
        mFrameLayout.removeView(view);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        removeView();
        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        addBottomMenu();
        if (mPushNotificationView != null)
        {
            // Refreshed on each resume so pushes that arrived while paused are shown.
            mPushNotificationView.refrashPushView();
        }
        MobclickAgentUtil.onResume(this);
    }

    @Override
    protected void onNewPushCome(Intent intent)
    {
        // A push arriving while the activity is open refreshes the view in place.
        if (mPushNotificationView != null)
        {
            mPushNotificationView.refrashPushView();
        }
    }

    /**
     * Updates the list for the given type and the shared empty view; the other list is left as it
     * is. Example: isEmpty true with type 1 makes the product list GONE and the empty view
     * VISIBLE, while isEmpty false with type 0 makes the sale list VISIBLE and the empty view
     * GONE.
     */
    private void initEmptyView(boolean isEmpty, int type)
    {
        if (isEmpty)
        {
            if (type == SALE_CATEFORY_LIST)
            {
                mSaleCateforyListView.setVisibility(View.GONE);
            }
            else if (type == PRODUCT_CATEFORY_LIST)
            {
                mProductCateforyListView.setVisibility(View.GONE);
            }
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (type == SALE_CATEFORY_LIST)
            {
                mSaleCateforyListView.setVisibility(View.VISIBLE);
            }
            else if (type == PRODUCT_CATEFORY_LIST)
            {
                mProductCateforyListView.setVisibility(View.VISIBLE);
            }
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
