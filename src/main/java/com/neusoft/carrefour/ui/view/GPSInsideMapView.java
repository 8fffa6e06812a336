/*
 * Shows an in-store floor map in a scrollable frame and draws the user's position, a target place,
 * a route line and labelled zones on top of it. It also handles floor switching, zooming and
 * step-by-step navigation. Background requests (map list, zone list, my place, navigation info)
 * each end in a callback that updates shared string fields such as the points, the line and
 * mFloor. The callback then calls displayMapView, which loads the floor image, works out
 * pixel-per-unit factors and passes everything to the GPSView overlay. One Handler schedules the
 * request runnables, their delayed retries and the zoom animation frames. initView must run first;
 * onPause and onResume gate polling, and onDestroy nulls mContext, which callbacks and runnables
 * test before acting.
 */
package com.neusoft.carrefour.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.ShoppingData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.GPSPlacePropEntity;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.entity.ShoppingListProductEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.logic.GetMapByShopIdLogic;
import com.neusoft.carrefour.logic.GetMyPlaceLogic;
import com.neusoft.carrefour.logic.GetNavigationInfoForIOSLogic;
import com.neusoft.carrefour.logic.GetShopAreaLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MySettingSharePreferences;
import com.neusoft.carrefour.ui.BaseActivity;
import com.neusoft.carrefour.ui.GPSCompassActivity;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.dialog.ZoneButtonBarDialogView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;
import com.neusoft.carrefour.util.ScreenWakeUtils;
import com.neusoft.carrefour.util.VibrateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The host activity calls initView with a listener, a Parameter and a shop id. It then forwards
 * onPause, onResume, onDestroy and back presses (doBackAction) to this view. Child views and
 * runnables are looked up or created in initView, so those fields stay null until then.
 */
public class GPSInsideMapView extends FrameLayout
{
    /**
     * Also used as ZoomRunnable.ZOOM_STEPS, the number of frames one zoom animation takes between
     * scale factors 1 and 2.
     */
    public static final int MAP_SCALE = 10;
    
    private static final String TAG = "GPSInsideMapView";

    private static final boolean NO_SHOW_TOAST = false;

    private static final boolean SHOW_TOAST = true;

    private static final boolean NON_SMOOTH_SCROLL = false;

    private static final boolean SMOOTH_SCROLL = true;

    /**
     * Extra attempts after a failed map, zone or my-place request. With 2, a request is sent at
     * most three times before the failure handler gives up.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * Results of getBubbleDetailViewAlign. ALIGN_NONE means the detail bubble fits neither above
     * nor below the tapped rectangle, and it is then not shown.
     */
    private static final int ALIGN_NONE = -1;

    private static final int ALIGN_TOP = 0;

    private static final int ALIGN_BOTTOM = 1;

    /**
     * Compared with the code field of a navigation response. PLACE_REACH ends navigation with a
     * beep, a vibration and a toast. PLACE_FLOOR shows the alert and, during background polling,
     * is the only code that refreshes the drawn route.
     */
    private static final String PLACE_UNREACH = "0";

    private static final String PLACE_REACH = "1";

    private static final String PLACE_FLOOR = "2";

    /**
     * Milliseconds before the next navigation poll while the user stays on the shown floor. The
     * other three delays space the retries of the map, zone and my-place requests, and their
     * reposting while paused.
     */
    private static final int GET_LOCATION_DELAY = 7000;

    private static final int GET_MAP_DELAY = 1000;

    private static final int GET_ZONE_DELAY = 1000;

    private static final int GET_MY_PLACE_DELAY = 1000;

    private static final boolean LOG = false;

    /**
     * Passed as both left and right volume to MediaPlayer.setVolume, whose scale runs from 0 to 1.
     */
    private static final float BEEP_VOLUME = 0.1f;

    private static final boolean SHOW_FAVOURABLE_ICON = false;

    private static final boolean SHOW_SHOPPINGLIST_ICON = false;

    /**
     * Keys of each entry in mBubbleViewLists. displayBubbleViews fills only MAP_BUBBLE_CHAR.
     * relayoutBubbleViews and removeBubbleViews tolerate the other two keys being absent.
     */
    private static final String MAP_BUBBLE_CHAR = "char";

    private static final String MAP_BUBBLE_FAVOURABLE = "favourable";

    private static final String MAP_BUBBLE_SHOPLIST = "shoplist";

    /**
     * Selects what displayBubbleViews, relayoutBubbleViews and removeBubbleViews act on. MyPlace
     * is the position marker, Zone covers the zone name labels, and Both covers the two together.
     */
    private static enum BubbleViewType
    {
        MyPlace, Zone, Both;
    }

    /**
     * Tells clearPatterns which of the zone list, route line, my-place point and target point to
     * reset before it redraws.
     */
    private static enum ViewPatternType
    {
        None, All, Path, Place, Zone, Path_Place, Path_TPlace, Zone_Path_TPlace;
    }

    private Context mContext = null;

    private Activity mActivity = null;

    /**
     * Host callback that shows and hides the progress dialog. It is copied into a local before use
     * and cleared in onDestroy.
     */
    private IGPSInsideMapViewListener m_oGPSInsideMapViewListener = null;

    /**
     * Image view holding the floor bitmap. mGPSView is the overlay given the same size, and it
     * receives points, line and zones. mGpsLayout parents both of them plus every bubble view, and
     * mGpsScroller scrolls mGpsLayout.
     */
    private ImageView mGpsMapView = null;

    private GPSView mGPSView = null;

    private FrameLayout mGpsLayout = null;

    private MyScrollView mGpsScroller = null;

    /**
     * Popup shown on a zone double tap. The arrow button of its view sets that zone as the
     * navigation target.
     */
    private PopupDialog m_oPopZoneDialog = null;

    private ZoneButtonBarDialogView m_oZoneDialogView = null;

    private WindowManager mWindowManager = null;

    /**
     * Retries left for whichever request is current. doMap, doZone and doMyPlace set it to
     * RETRY_COUNT and doNavigate sets it to 10. Starting any request therefore resets the count
     * for all of them.
     */
    private int mRetry = 0;

    /**
     * Pixel size of the decoded floor bitmap before the scale factor is applied. It is zero while
     * no map is displayed.
     */
    private int mMapWidth = 0;

    private int mMapHeight = 0;

    /**
     * Viewport size taken from Parameter. It is used to center points, and a map file counts as
     * too large when it exceeds twice either side.
     */
    private int mViewWidth = 0;

    private int mViewHeight = 0;

    /**
     * Pixels per tenth of a map unit at the current display size, so map x becomes pixel x * 10 *
     * mWidthUnits. Example: displayed width 1000 px and the floor's "x" value 200 give 1000 * 0.1
     * / 200 = 0.5, so x = 50 lands at 250 px.
     */
    private float mWidthUnits = 0.0f;

    private float mHeightUnits = 0.0f;

    /**
     * Set to 0.1, rounded to six places, in displayMapView. The factor 10 applied to coordinates
     * cancels it, so a point's pixel is coordinate / extent * displayed size.
     */
    private float mWidthPercent = 0.0f;

    private float mHeightPercent = 0.0f;

    /**
     * Widths used to place the favourable and shopping-list icons beside a zone label in
     * relayoutBubbleViews.
     */
    private int mFavorableWidth = 0;

    private int mShopListIconWidth = 0;

    /**
     * 1 shows the map bitmap at its decoded size, 2 shows it doubled. Floor changes reset it to 2,
     * and the zoom listeners switch between the two values.
     */
    private int mScaleFactor = 2;

    /**
     * Remembers the side the detail bubble was last shown on, so removeBubbleDetailView plays the
     * matching fade-out.
     */
    private int mAnimationAlgin = ALIGN_TOP;

    private boolean mInited = false;

    /**
     * While true, the request runnables repost themselves after a delay instead of sending
     * requests.
     */
    private boolean mPaused = false;

    /**
     * Whether zone labels are attached. removeBubbleViews detaches them only when this is true.
     */
    private boolean mHasBubbleView = false;

    /**
     * True once the shown floor's image file is known to exist and decode. While false,
     * displayMapView blanks the layout to zero size, and zoom, marker taps, zone double taps and
     * touch-down handling are ignored.
     */
    private boolean mMapInited = false;

    /**
     * False for the first navigation request of a run: that request shows the progress dialog and
     * retries up to mRetry times. After the first successful response it becomes true, and polling
     * continues without a dialog, retrying failures every second with no limit.
     */
    private boolean mBkNavigate = false;

    /**
     * Whether location polling should continue. It is cleared on request failure, on reaching the
     * target, on cancelling, and when the shown floor is neither the user's floor nor the target
     * floor.
     */
    private boolean mNavigating = false;

    /**
     * Navigation layout is active, with the re-navigate and return buttons. The return button and
     * doBackAction cancel it instead of leaving the screen.
     */
    private boolean mNavigateMode = false;

    /**
     * Taken from Parameter only when the network is available. It marks the user as outside shop
     * and floor, hides the my-place marker, and keeps the target floor's route in mSavedLinePoints
     * while other floors are viewed.
     */
    private boolean mOutsideMode = false;

    /**
     * Simple mode hides the my-place and re-navigate buttons and disables zone double taps. Reach
     * mode starts navigation toward the Parameter's map, area and category, and makes back finish
     * the activity.
     */
    private boolean mSimpleMode = false;

    private boolean mReachMode = false;

    /**
     * False when the device has no orientation sensor or the compass setting is off. It decides
     * whether zone navigation opens GPSCompassActivity or runs on this map.
     */
    private boolean mSensorEnable = true;

    /**
     * Set while a map, zone or my-place load runs. The my-place and re-navigate buttons do nothing
     * while it is set.
     */
    private boolean mConnecting = false;

    /**
     * Set when a zoom starts and cleared by the last ZoomRunnable frame, so zoom requests during
     * an animation are dropped.
     */
    private boolean mZooming = false;

    /**
     * Whether the user's position belongs to this shop and to the floor shown. They decide whether
     * the marker is drawn and whether navigation starts from a fresh position fetch.
     */
    private boolean mInMyShop = true;

    private boolean mInMyFloor = true;

    /**
     * 0 after initView and 2 after navigating from a zone without the compass. It only chooses
     * which event code the re-navigate button and the reach handler report.
     */
    private int mNavagationType = - 1;

    /**
     * Map id from Parameter in reach mode. dealGetMapByShopId uses it once to find the target
     * floor and then clears it.
     */
    private String mMapId = "";

    private String mShop = "";

    private String mShopName = "";

    /**
     * Floor currently shown. An empty string means none has been chosen yet, and cancelling the
     * progress dialog then finishes the activity. "-999" makes dealGetMapByShopId pick the entry
     * flagged isdefault "1", or else the first entry.
     */
    private String mFloor = "";

    /**
     * Floor of the navigation target, used to restore the saved route and to decide whether
     * polling continues after a floor switch.
     */
    private String mTargetFloor = "";

    /**
     * One-shot floor whose map id the next navigation request sends, cleared once used. mNavTarget
     * is the area id being navigated to.
     */
    private String mNavFloor = "";

    private String mNavTarget = "";

    /**
     * Sent with every navigation request. Re-navigate works when either this or mNavTarget is
     * non-empty.
     */
    private String mCategoryId = "";

    /**
     * Route line, my-place point and target point strings as passed to GPSView.initPoint. Point
     * strings are split on commas: fields 0 and 1 are parsed as float coordinates and field 2 is
     * compared with floor names. An empty string means nothing to draw.
     */
    private String mLinePoints = "";

    private String mMPlacePoint = "";

    private String mTPlacePoint = "";

    /**
     * Last known user position and the saved target-floor route. They survive floor switches so
     * the marker and the line can be restored.
     */
    private String mSavedMPlacePoint = "";

    private String mSavedLinePoints = "";

    /**
     * Zone maps for the shown floor, read by the keys id, areaname, charxy and region. mMapData
     * below holds one map per floor with the keys id, floor, path, localPath, x, y and isdefault,
     * filled by the map request.
     */
    private List<Map<String, Object>> mZoneLists = null;

    private List<Map<String, String>> mMapData = new ArrayList<Map<String, String>>();

    private BaseActivity.Parameter mParameter = null;

    /**
     * One entry per zone label, in mZoneLists order, holding that label's views keyed by the
     * MAP_BUBBLE_* constants.
     */
    private List<Map<String, View>> mBubbleViewLists = null;

    /**
     * Zone last double tapped. The dialog arrow reads its id and name to start navigation.
     */
    private GPSPlacePropEntity mPropEntity = null;

    /**
     * Lock held while the detail bubble is built or hidden.
     */
    private Object mSyncObj = new Object();

    /**
     * Created once in initView, so removeCallbacks can cancel pending posts by identity.
     */
    private GetLocationRunnable mGetLocationRun = null;

    private GetMyPlaceRunnable mGetMyPlaceRun = null;

    private GetMapRunnable mGetMapRun = null;

    private GetZoneRunnable mGetZoneRun = null;

    private ZoomRunnable mZoomRun = null;

    /**
     * Area ids that hold products of the current shopping list. m_sShoppingListID is the list id
     * taken from the first product.
     */
    private HashSet<String> m_oHasProductZoneSet = new HashSet<String>();

    private String m_sShoppingListID = null;

    private ShoppingListEntity m_oShoppingListEntity = null;

    /**
     * Id of the zone last double tapped, tested against m_oHasProductZoneSet when navigation
     * starts.
     */
    private String mAreaId = "";

    // Zone lists already loaded, keyed by "shop,floor"
    private HashMap<String, List<Map<String, Object>>> m_oCurrentZones = new HashMap<String, List<Map<String, Object>>>();

    /**
     * Schedules the request runnables, their retries and the zoom frames. ScaleBitmapThread also
     * posts its redraw through it.
     */
    private Handler mHandler = null;

    private Toast mToast = null;

    /**
     * Bitmap currently set on mGpsMapView. It is recycled before a replacement is loaded, when the
     * map is blanked, and in onDestroy.
     */
    private Bitmap mNBitmap = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Position marker added to mGpsLayout. displayBubbleViews creates a new one on each call.
     */
    private ImageView mMyPlaceView = null;

    private ImageView mMyPlaceIv = null;

    private ImageView mReNavIv = null;

    private LinearLayout m_oZoomButtonLayout = null;

    private ImageView m_oZoomBigButtonIV = null;

    private ImageView m_oZoomSmallButtonIV = null;

    private ImageView m_oReturnButtonIV = null;


    /**
     * Arrow and detail view of the bubble shown when a self or target marker is tapped. Both are
     * created on first use and afterwards hidden rather than removed.
     */
    private ImageView mBubbleDetailArrow = null;

    private GPSBubbleDetailView mBubbleDetailView = null;

    /**
     * Floor selector. mFloorTv shows the current floor and toggles mFloorListLayout, whose list
     * holds the other floors between top and bottom decoration images.
     */
    private TextView mFloorTv = null;

    private ImageView mFloorListTop = null;

    private ImageView mFloorListBottom = null;

    private ListView mFloorListView = null;

    private LinearLayout mFloorTvLayout = null;

    private LinearLayout mFloorListLayout = null;

    /**
     * Hidden first, then made visible on every start path of initView.
     */
    private RelativeLayout mNonCompassLayout = null;

    /**
     * Only inflates the layout into this frame. Child lookups and listeners wait for initView.
     */
    public GPSInsideMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        Log.e(TAG, "create|this=" + this);

        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.gps_inside_map_view, this);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        
        Log.e(TAG, "finalize|this=" + this);
    }

    /**
     * Rounds to the nearest pixel. 50 dp at density 1.5 gives 75 + 0.5, truncated to 75; 3 dp
     * gives 4.5 + 0.5 = 5.
     */
    public static int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Mode flags come first, from Parameter, sensor and network state. Then the children and
     * listeners are wired, then the zone dialog and the runnables, and only then is the first load
     * posted. The zone dialog must exist before any zone double tap, and the runnables before any
     * post.
     */
    public void initView(Activity activity,
                         IGPSInsideMapViewListener listener,
                         BaseActivity.Parameter parameter, String shopId)
    {
        mActivity = activity;
        m_oGPSInsideMapViewListener = listener;
        mParameter = parameter;

        // The progress dialog is shown before any request. The callback chain started below closes
        // it.
        showProgressDialog();
        mNavagationType = 0;
        initBeepSound();

        SensorManager sms = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        MySettingSharePreferences.load(mContext,0);
        // Preferences are loaded before the compass setting is read. Either a missing orientation
        // sensor or a disabled setting turns sensor use off.
        if (null == sms.getDefaultSensor(Sensor.TYPE_ORIENTATION) ||!MySettingSharePreferences.getSettingCompass())
        {
            mSensorEnable = false;
        }

        mSimpleMode = mParameter.simpleMode;
        mReachMode = mParameter.reachMode;
        // Reach mode starts in navigation toward the Parameter target, with mInMyFloor false until
        // a position fetch reports the floor.
        if (mReachMode)
        {
            mNavigateMode = true;
            mMapId = mParameter.mapId;
            mNavTarget = mParameter.areaId;
            mCategoryId = mParameter.categoryId;
            m_sShoppingListID = mParameter.shoppingListID;
            mInMyShop = true;
            mInMyFloor = false;
        }
        boolean bNetworkNotAvailable = false;
        if (!NetworkStatus.isNetworkAvailable(mContext))
        {
            bNetworkNotAvailable = true;
        }
        // Outside mode from Parameter applies only online. Offline, navigation is switched off and
        // the user counts as outside both shop and floor.
        if (false == bNetworkNotAvailable)
        {
            mOutsideMode = mParameter.outsideMode;
            if (mOutsideMode)
            {
                mInMyShop = false;
                mInMyFloor = false;
            }
        }
        else
        {
            mNavigateMode = false;
            mInMyShop = false;
            mInMyFloor = false;
        }

        mNonCompassLayout = (RelativeLayout) findViewById(R.id.non_gps_compass);
        mNonCompassLayout.setVisibility(View.GONE);

        mFloorTv = (TextView) findViewById(R.id.floor_tv);
        mFloorListTop = (ImageView) findViewById(R.id.floor_list_top);
        mFloorListBottom = (ImageView) findViewById(R.id.floor_list_bottom);
        mFloorListView = (ListView) findViewById(R.id.floor_lv);
        mFloorTvLayout = (LinearLayout) findViewById(R.id.floor_tv_layout);
        mFloorListLayout = (LinearLayout) findViewById(R.id.floor_lv_layout);

        mFloorListView.setAdapter(new GPSInsideMapViewFloorAdapter());
        mFloorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mFloorListLayout.setVisibility(View.GONE);

                // The row's tag is its floor map, set in the adapter's getView. Picking the floor
                // already shown does nothing.
                Map<String, String> data = (Map<String, String>) view.getTag();

                if (null != data)
                {
                    if (! mFloor.equals(data.get("floor")))
                    {
                        mInMyFloor = false;
    
                        // If the last known position lies on the picked floor, the marker is
                        // restored from it. Example: saved "12.5,30,2" and picked floor "2" set
                        // mInMyFloor true.
                        if (mSavedMPlacePoint != null && ! mSavedMPlacePoint.equals(""))
                        {
                            String[] sPoint = mSavedMPlacePoint.split(",");
                            if (sPoint[2].equals(data.get("floor")))
                            {
                                mInMyFloor = true;
                                mMPlacePoint = mSavedMPlacePoint;
                            }
                        }
    
                        // In navigation mode, the new floor's zone load restarts navigation
                        // through dealGetShopArea.
                        if (mNavigateMode)
                        {
                            mNavigating = true;
                        }
    
                        doChangeFloor(data.get("floor"));
                    }
                }
            }
        });

        mMyPlaceIv = (ImageView) findViewById(R.id.my_place);
        mMyPlaceIv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobclickAgentUtil.onEvent(mContext, "b4");

                // Works only inside the shop and ignores taps while a load is running. It closes
                // the floor list and the detail bubble first.
                if (isInShop(SHOW_TOAST))
                {
                    mFloorListLayout.setVisibility(View.GONE);
                    removeBubbleDetailView();

                    if (! mConnecting)
                    {
                        doMyPlace();
                    }
                }
            }
        });

        mReNavIv = (ImageView) findViewById(R.id.re_nav);
        mReNavIv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The reported event code depends on mNavagationType; other values report nothing.
                switch (mNavagationType)
                {
                    case 0:
                        MobclickAgentUtil.onEvent(mContext, "d5");
                        break;
                    case 2:
                        MobclickAgentUtil.onEvent(mContext, "d3");
                        break;
                }

                // Needs the shop, a target area or category, and no load running. Inside the shop
                // it refreshes the position first, and dealGetMyPlace then reaches doNavigate;
                // otherwise it navigates at once.
                if (isInShop(SHOW_TOAST) && (! mNavTarget.equals("") || ! "".equals(mCategoryId))
                    && ! mConnecting)
                {
                    mNavigating = true;
                    if (mInMyShop)
                    {
                        doMyPlace();
                    }
                    else
                    {
                        doNavigate();
                    }
                }
            }
        });

        m_oZoomButtonLayout = (LinearLayout) findViewById(R.id.gps_zoom_buttonbar_layout);
        m_oZoomBigButtonIV = (ImageView) findViewById(R.id.gps_zoom_big_button);
        m_oZoomBigButtonIV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The big button does nothing when the factor is already 2, and the small one does
                // nothing when it is already 1. Otherwise each asks the overlay to zoom.
                if (2 != mScaleFactor)
                {
                    mGPSView.doZoomOut();
                }
            }
        });
        m_oZoomSmallButtonIV = (ImageView) findViewById(R.id.gps_zoom_small_button);
        m_oZoomSmallButtonIV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (1 != mScaleFactor)
                {
                    mGPSView.doZoomIn();
                }
            }
        });
        m_oReturnButtonIV = (ImageView) findViewById(R.id.return_button);
        m_oReturnButtonIV.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Leaves navigation first if it is active, otherwise finishes the activity.
                // setReturnButtonOnClickListener can replace this handler.
                if (mNavigateMode)
                {
                    cancelNavigate();
                }
                else
                {
                    mActivity.finish();
                }
            }
        });

        mGpsScroller = (MyScrollView) findViewById(R.id.gps_scroller);
        mGpsLayout = (FrameLayout) findViewById(R.id.gps_content_layout);
        mGpsMapView = (ImageView) findViewById(R.id.gps_image);

        mGPSView = (GPSView) findViewById(R.id.gps_view);
        mGPSView.setOutsideMode(mOutsideMode);
        // The overlay's sensor use is switched off here whatever mSensorEnable holds.
        mGPSView.setSensorEnable(false);
        mGPSView.setOnZoomListener(new GPSView.OnZoomListener()
        {
            // Each listener sets the target factor and calls displayMapView with smooth rescale,
            // which posts a ZoomRunnable. Setting mZooming here blocks overlapping zooms until the
            // last frame clears it.
            public void onZoomIn()
            {
                if (mMapInited && ! mZooming)
                {
                    mZooming = true;
                    mScaleFactor = 1;
                    displayMapView(
                                   false,
                                   SMOOTH_SCROLL,
                                   mMPlacePoint,
                                   mTPlacePoint,
                                   mLinePoints,
                                   mZoneLists);
                }
            }

            public void onZoomOut()
            {
                if (mMapInited && ! mZooming)
                {
                    mZooming = true;
                    mScaleFactor = 2;
                    displayMapView(
                                   false,
                                   SMOOTH_SCROLL,
                                   mMPlacePoint,
                                   mTPlacePoint,
                                   mLinePoints,
                                   mZoneLists);
                }
            }
        });
        mGPSView.setOnActionDownListener(new GPSView.OnActionDownListener()
        {
            public void onActionDown()
            {
                // Any touch down on a ready map closes the floor list and the detail bubble.
                if (mMapInited)
                {
                    mFloorListLayout.setVisibility(View.GONE);
                    removeBubbleDetailView();
                }
            }
        });
        mGPSView.setOnPlaceClickListener(new GPSView.OnPlaceClickListener()
        {
            public void onPlaceClick(String type, Rect rect)
            {
                if (isInShop(SHOW_TOAST))
                {
                    mFloorListLayout.setVisibility(View.GONE);
    
                    // Only taps on the self or target marker open a detail bubble. A repeat tap on
                    // the marker whose bubble is open is ignored, because the bubble's tag id
                    // still equals the type; removeBubbleDetailView resets that id to "gone".
                    if (mMapInited
                        && (type.equals("self") || type.equals("target")))
                    {
                        if (null == mBubbleDetailView
                            || ! ((GPSPlacePropEntity) mBubbleDetailView.getTag()).id.equals(type))
                        {
                            // Scrolls the marker's center to the middle of the viewport. Example:
                            // rect from 400 to 440 in x and a 720-wide view give scroll x 420 -
                            // 360 = 60. The bubble then overlaps the marker by the 20 px margin.
                            mGpsScroller.scrollTo(
                                                  rect.left + rect.width() / 2 - mViewWidth / 2,
                                                  rect.top + rect.height() / 2 - mViewHeight / 2);

                            GPSPlacePropEntity en = new GPSPlacePropEntity();
                            en.id = type;
                            en.coordX = rect.left;
                            en.coordY = rect.top;
                            en.rect = rect;
                            
                            if ("self".equals(type))
                            {
                                en.detail = mContext.getString(R.string.my_place);
                            }
                            else
                            {
                                en.detail = mContext.getString(R.string.target_place);
                            }
                            
                            popupBubbleDetailView(en, 20);
                        }
                    }
                }
            }
        });
        mGPSView.setOnZoneDblClickListener(new GPSView.OnZoneDblClickListener()
        {
            public void onZoneDblClick(Map<String, Object> data)
            {
                // Reported with the zone name before any checks, so blocked double taps are
                // counted too.
                MobclickAgentUtil.onEvent(mContext, "b1", (String) data.get("areaname"));
                // Opens the zone dialog unless in simple mode, outside the shop, before the map is
                // ready, or while the dialog already shows.
                if (! mSimpleMode && isInShop(SHOW_TOAST) && mMapInited)
                {
                    if (! m_oPopZoneDialog.isShow())
                    {
                        if (null == mPropEntity)
                        {
                            mPropEntity = new GPSPlacePropEntity();
                        }
    
                        mFloorListLayout.setVisibility(View.GONE);
                        removeBubbleDetailView();
    
                        mTargetFloor = mFloor;
                        mPropEntity.id = (String) data.get("id");
                        mPropEntity.name = (String) data.get("areaname");
                        mAreaId = mPropEntity.id;
    
                        m_oZoneDialogView.setHuiVisibility(View.INVISIBLE);
    
                        // Centers on the zone's region bounds lifted by 50 dp, so the zone center
                        // appears that far below the viewport center. Example: bounds 100..300 by
                        // 400..600 center on (200, 500 - 50 dp). bCheckMyFloor is false, so this
                        // works on any floor.
                        Region oRegion = (Region) data.get("region");
                        if (oRegion != null)
                        {
                            Rect oRect = oRegion.getBounds();
                            Float[] fFloats = new Float[2];
                            if ((oRect != null) && (fFloats != null))
                            {
                                fFloats[0] = (oRect.left + oRect.right) / 2.0f;
                                fFloats[1] = (float) ((oRect.top + oRect.bottom) / 2);
                                fFloats[1] -= dip2px(mContext, 50);
                                centerPlace(false, fFloats, false);
                            }
    
                        }
    
                        m_oZoneDialogView.setNameText(mPropEntity.name);
    
                        m_oPopZoneDialog.show();
                    }
                }
            }
        });

        mWindowManager = mActivity.getWindowManager();
        m_oPopZoneDialog = new PopupDialog();
        m_oZoneDialogView = new ZoneButtonBarDialogView(mContext, m_oPopZoneDialog);
        m_oZoneDialogView.setArrowOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobclickAgentUtil.onEvent(mContext, "b2");

                MobclickAgentUtil.onEvent(mContext, "d3");

                // Without the compass, this navigation is counted under type 2 for later event
                // codes.
                if (! mSensorEnable)
                {
                    mNavagationType = 2;
                }

                m_oPopZoneDialog.hide();

                if (isInShop(SHOW_TOAST))
                {
                    // The tapped zone becomes the target. Nothing more happens without network or
                    // in outside mode.
                    mNavTarget = mPropEntity.id;

                    if (NetworkStatus.isNetworkAvailable(mContext))
                    {
                        if (false == mOutsideMode)
                        {
                            // With the compass, navigation moves to GPSCompassActivity. It passes
                            // type 1 with the shopping list when the zone holds list products, and
                            // otherwise type 2 with the area id and zone name.
                            if (mSensorEnable)
                            {
                                if ((mAreaId != null)
                                    &&
                                    m_oHasProductZoneSet.contains(mAreaId))
                                {
                                    Intent i = new Intent(mContext, GPSCompassActivity.class);
                                    i.putExtra("navigationType", 1);
                                    i.putExtra("productListNavigationEntity", m_oShoppingListEntity);
                                    mContext.startActivity(i);
                                }
                                else
                                {
                                    Intent i = new Intent(mContext, GPSCompassActivity.class);
                                    i.putExtra("areaid", mAreaId);
                                    i.putExtra("name", mPropEntity.name);
                                    i.putExtra("navigationType", 2);
                                    mContext.startActivity(i);
                                }
                            }
                            else
                            {
                                // Without the compass, navigation runs on this map. The first
                                // time, the navigation buttons are set up only if the zone holds
                                // no list products and no list id is set.
                                if (! mNavigateMode)
                                {
                                    mNavigateMode = true;
    
									if ((mAreaId == null || false == m_oHasProductZoneSet
											.contains(mAreaId))
											&& (m_sShoppingListID == null
													|| m_sShoppingListID
															.equals("")))
										initNavigateComponent();
                                }
    
                                mNavigating = true;
                                // On the user's own floor inside the shop, a fresh position is
                                // fetched first. Otherwise the request uses the floor of the saved
                                // position through mNavFloor.
                                if (mInMyShop && mInMyFloor)
                                {
                                    doMyPlace();
                                }
                                else
                                {
                                    if (! mSavedMPlacePoint.equals(""))
                                    {
                                        String[] sPoint = mSavedMPlacePoint.split(",");
                                        mNavFloor = sPoint[2];
                                    }
    
                                    doNavigate();
                                }
                            }
                        }
                    }
                }
            }
        });
        // The popup is sized by its view and closes on touches outside it.
        m_oPopZoneDialog.createPopupDialog(
                                           mWindowManager,
                                           m_oZoneDialogView,
                                           m_oZoneDialogView.getDialogWidth(),
                                           m_oZoneDialogView.getDialogHeight());
        m_oPopZoneDialog.setCanceledOnTouchOutside(true);

        mHandler = new Handler();
        mBubbleViewLists = new ArrayList<Map<String, View>>();

        mGetLocationRun = new GetLocationRunnable();
        mGetMyPlaceRun = new GetMyPlaceRunnable();
        mGetMapRun = new GetMapRunnable();
        mGetZoneRun = new GetZoneRunnable();

        // The viewport size must be set before the first display or centering below.
        mViewWidth = mParameter.viewWidth;
        mViewHeight = mParameter.viewHeight;

        mShop = shopId;

        // Applied after the network check, so shopping-list GPS mode turns navigation on even
        // offline.
        if (mParameter.shoppingListGPSMode)
        {
            mNavigateMode = true;
        }

        if (! bNetworkNotAvailable)
        {
            // Online and navigating inside the shop: fetch the position. Online otherwise: load
            // the default floor via "-999". Offline and not navigating: also load the default
            // floor. Offline and navigating: load with mFloor empty, so only a map matching mMapId
            // is chosen.
            if (mNavigateMode && isInShop(NO_SHOW_TOAST))
            {
                mNonCompassLayout.setVisibility(View.VISIBLE);

                if (mNavigateMode)
                {
                    mNavigating = true;
                }

                doMyPlace();
            }
            else
            {
                mNonCompassLayout.setVisibility(View.VISIBLE);

                mFloor = "-999";
                doMap();
            }
        }
        else if (! mNavigateMode)
        {
            mNonCompassLayout.setVisibility(View.VISIBLE);

            mFloor = "-999";
            doMap();
        }
        else
        {
            mNonCompassLayout.setVisibility(View.VISIBLE);

            if (mNavigateMode)
            {
                mNavigating = true;
            }

            mFloor = "";
            doMap();
        }
        // Marks that children, listeners and runnables exist.
        mInited = true;
    }

    /**
     * Both setters do nothing before initView, because the button is only found there.
     */
    public void setReturnButtonVisibility(int iVisibility)
    {
        if (null != m_oReturnButtonIV)
        {
            m_oReturnButtonIV.setVisibility(iVisibility);
        }
    }


    public void setReturnButtonOnClickListener(View.OnClickListener listener)
    {
        if (null != m_oReturnButtonIV)
        {
            m_oReturnButtonIV.setOnClickListener(listener);
        }
    }

    public boolean isInited()
    {
        return mInited;
    }

    /**
     * Skipped while paused. Cancelling the dialog before any floor is chosen (mFloor empty)
     * finishes the activity.
     */
    private void showProgressDialog()
    {
    	IGPSInsideMapViewListener oGPSInsideMapViewListener = m_oGPSInsideMapViewListener;
    	
        if (! mPaused && null != oGPSInsideMapViewListener)
        {
        	oGPSInsideMapViewListener.OnGPSInsideMapViewShowProgressDialog(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (mFloor.equals(""))
                    {
                        mActivity.finish();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no listener is set, for example after onDestroy.
     */
    protected void closeProgressDialog()
    {
    	IGPSInsideMapViewListener oGPSInsideMapViewListener = m_oGPSInsideMapViewListener;
    	
        if (null != oGPSInsideMapViewListener)
        {
        	oGPSInsideMapViewListener.OnGPSInsideMapViewHideProgressDialog();
        }
    }

    /**
     * Stops the dialog, the pending runnables and the toast, and undoes ScreenWakeUtils.force. It
     * then releases the player, the overlay and the bitmap, and nulls the fields. With mContext
     * null, the runnables, request callbacks and beep listener return without acting.
     */
    public void onDestroy()
    {
        closeProgressDialog();
        removeRunnable();
        cancelToast();
        ScreenWakeUtils.unforce();

        if (mediaPlayer != null)
        {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
        }

        if (null != mGPSView)
        {
            mGPSView.onDestroy();
        }

        if (mNBitmap != null && !mNBitmap.isRecycled())
        {
            mNBitmap.recycle();
        }

        if (null != m_oReturnButtonIV)
        {
            m_oReturnButtonIV.setOnClickListener(null);
        }

        mContext = null;
        mActivity = null;
        m_oGPSInsideMapViewListener = null;

        mGpsMapView = null;
        mGPSView = null;
        mGpsLayout = null;
        mGpsScroller = null;

        m_oPopZoneDialog = null;
        m_oZoneDialogView = null;
        mWindowManager = null;

        mRetry = 0;
        mMapWidth = 0;
        mMapHeight = 0;
        mViewWidth = 0;
        mViewHeight = 0;
        mWidthUnits = 0.0f;
        mHeightUnits = 0.0f;
        mWidthPercent = 0.0f;
        mHeightPercent = 0.0f;
        mFavorableWidth = 0;
        mShopListIconWidth = 0;
        mScaleFactor = 2;
        mAnimationAlgin = ALIGN_TOP;

        mInited = false;
        mPaused = false;
        mHasBubbleView = false;
        mMapInited = false;
        mBkNavigate = false;
        mNavigating = false;
        mNavigateMode = false;
        mOutsideMode = false;
        mSimpleMode = false;
        mReachMode = false;
        mSensorEnable = true;
        mConnecting = false;
        mZooming = false;

        mInMyShop = true;
        mInMyFloor = true;

        mMapId = null;
        mShop = null;
        mShopName = null;
        mFloor = null;
        mTargetFloor = null;
        mNavFloor = null;
        mNavTarget = null;

        mLinePoints = null;
        mMPlacePoint = null;
        mTPlacePoint = null;

        mSavedMPlacePoint = null;
        mSavedLinePoints = null;

        mParameter = null;
        mZoneLists = null;

        mMapData = null;
        mBubbleViewLists = null;
        mPropEntity = null;
        mSyncObj = null;

        mGetLocationRun = null;
        mGetMyPlaceRun = null;
        mGetMapRun = null;
        mGetZoneRun = null;
        mZoomRun = null;
        m_oHasProductZoneSet = null;
        m_sShoppingListID = null;

        mHandler = null;
        mToast = null;
        mNBitmap = null;
        mediaPlayer = null;
        mMyPlaceView = null;

        mMyPlaceIv = null;
        mReNavIv = null;

        m_oZoomButtonLayout = null;
        m_oZoomBigButtonIV = null;
        m_oZoomSmallButtonIV = null;
        m_oReturnButtonIV = null;

        mBubbleDetailArrow = null;
        mBubbleDetailView = null;

        mFloorTv = null;
        mFloorListTop = null;
        mFloorListBottom = null;
        mFloorListView = null;
        mFloorTvLayout = null;
        mFloorListLayout = null;

        mNonCompassLayout = null;
        mAreaId = null;
    }

    /**
     * Keeps the navigation state but undoes the screen-wake force. onResume recreates the toast
     * and reapplies the force while navigating.
     */
    public void onPause()
    {
        mPaused = true;

        cancelToast();

        if (mNavigating)
        {
            ScreenWakeUtils.unforce();
        }
    }

    public void onResume()
    {
        mPaused = false;

        initToast();

        if (mNavigating)
        {
            ScreenWakeUtils.force();
        }
    }

    /**
     * Builds the floor picker from every floor except the current one, in reverse mMapData order.
     * Example: floors [1,2,3] with current 2 give [3,1]. Nothing is set up when the current floor
     * is not in mMapData.
     */
    private void initFloorComponent()
    {
        mFloorTvLayout.setVisibility(View.VISIBLE);

        int index = getMapIndexByFloor(mFloor);

        if ((mMapData.size() > 0) && index != - 1)
        {
            List<Map<String, String>> newDatas = new ArrayList<Map<String, String>>();
            if (mMapData.size() > 1)
            {
                for (int i = mMapData.size() - 1; i >= 0; i--)
                {
                    Map<String, String> data = mMapData.get(i);
                    if (! data.get("floor").equals(mFloor))
                    {
                        newDatas.add(data);
                    }
                }
            }

            final GPSInsideMapViewFloorAdapter adapter = (GPSInsideMapViewFloorAdapter) mFloorListView.getAdapter();
            adapter.setData(newDatas);

            mFloorTv.setText(mContext.getString(R.string.f) + mFloor);
            // Press shows the pressed background; release restores it and toggles the list.
            mFloorTvLayout.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            mFloorTv.setBackgroundResource(R.drawable.floor_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            mFloorTv.setBackgroundResource(R.drawable.floor_n);
                            if (mFloorListLayout.getVisibility() == View.VISIBLE)
                            {
                                mFloorListLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                // An empty list is never opened. setSelection with the count
                                // scrolls to the end, and row height is measured from the first
                                // row.
                                if (adapter.getCount() != 0)
                                {
                                    mFloorListView.setSelection(adapter.getCount());
                                    int listHeight = 0;
                                    View listItem = adapter.getView(0, null, mFloorListView);
                                    listItem.measure(0, 0);
                                    int itemHeight = listItem.getMeasuredHeight();
                                    // At most three floors are visible without scrolling
                                    int visiableNum = adapter.getCount() <= 3 ? adapter.getCount() : 3;
                                    listHeight = itemHeight * visiableNum;

                                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mFloorListView.getLayoutParams();
                                    llp.height = listHeight;
                                    mFloorListView.setLayoutParams(llp);

                                    // One floor: height minus 3 px and no end images. More floors:
                                    // add 9 times ScreenUtils.getDensity() for the end images.
                                    // Example: 60 px rows, 4 floors and density 2 give a 180 px
                                    // list in a 198 px layout.
                                    if (adapter.getCount() == 1)
                                    {
                                        listHeight -= 3;
                                        mFloorListTop.setVisibility(View.GONE);
                                        mFloorListBottom.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        listHeight += 9 * ScreenUtils.getDensity();
                                        mFloorListTop.setVisibility(View.VISIBLE);
                                        mFloorListBottom.setVisibility(View.VISIBLE);
                                    }

                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mFloorListLayout.getLayoutParams();
                                    rlp.height = listHeight;
                                    mFloorListLayout.setLayoutParams(rlp);

                                    mFloorListLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mFloorTv.setBackgroundResource(R.drawable.floor_n);
                            break;
                    }

                    return true;
                }
            });
        }
    }

    /**
     * The zoom bar is shown in all modes. Navigation shows re-navigate and return. Browse mode
     * shows my-place only inside the shop or when Parameter locateSts is 2. Simple mode then hides
     * my-place and re-navigate.
     */
    private void initNavigateComponent()
    {
        m_oZoomButtonLayout.setVisibility(View.VISIBLE);
        if (mNavigateMode)
        {
            mMyPlaceIv.setVisibility(View.GONE);
            mReNavIv.setVisibility(View.VISIBLE);
            m_oReturnButtonIV.setVisibility(View.VISIBLE);
        }
        else
        {
            if (! mInMyShop && ! (mParameter.locateSts == 2))
            {
                mMyPlaceIv.setVisibility(View.GONE);
            }
            else
            {
                mMyPlaceIv.setVisibility(View.VISIBLE);
            }
            mReNavIv.setVisibility(View.GONE);
            m_oReturnButtonIV.setVisibility(View.VISIBLE);
        }

        if (mSimpleMode)
        {
            mMyPlaceIv.setVisibility(View.GONE);
            mReNavIv.setVisibility(View.GONE);
            m_oReturnButtonIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All overloads call displayMapView without smooth rescale. Only the boolean one can reload
     * the bitmap.
     */
    private void redisplayMapView()
    {
        displayMapView(
                       false,
                       NON_SMOOTH_SCROLL,
                       mMPlacePoint,
                       mTPlacePoint,
                       mLinePoints,
                       mZoneLists);
    }

    private void redisplayMapView(boolean remap)
    {
        displayMapView(
                       remap,
                       NON_SMOOTH_SCROLL,
                       mMPlacePoint,
                       mTPlacePoint,
                       mLinePoints,
                       mZoneLists);
    }

    private void redisplayMapView(
                                  String mPlace,
                                  String tPlace,
                                  String line,
                                  List<Map<String, Object>> zones)
    {
        displayMapView(
                       false,
                       NON_SMOOTH_SCROLL,
                       mPlace,
                       tPlace,
                       line,
                       zones);
    }

    /**
     * Three paths. Map not ready: blank everything with zero sizes. remap: reload the bitmap from
     * localPath, apply the scale factor and recompute units and sizes. rescale without remap: post
     * a ZoomRunnable and return. The first two then update the marker and pass points to the
     * overlay.
     */
    private void displayMapView(
                                boolean remap,
                                boolean rescale,
                                String mPlace,
                                String tPlace,
                                String line,
                                List<Map<String, Object>> zones)
    {
        mFloorListLayout.setVisibility(View.GONE);
        removeBubbleDetailView();

        if (! mMapInited)
        {
            mMapWidth = 0;
            mMapHeight = 0;
            mWidthPercent = 0.0f;
            mHeightPercent = 0.0f;
            mWidthUnits = 0.0f;
            mHeightUnits = 0.0f;

            mGpsMapView.setImageBitmap(null);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGPSView.getLayoutParams();
            lp.width = mMapWidth;
            lp.height = mMapHeight;
            mGPSView.setLayoutParams(lp);

            mGPSView.setViewDimension(mMapWidth, mMapHeight, mWidthUnits, mHeightUnits);

            mGpsScroller.scrollTo(0, 0);

            if (mNBitmap != null && !mNBitmap.isRecycled())
            {
                mNBitmap.recycle();
                mNBitmap = null;
            }
        }
        else
        {
            if (remap)
            {
                Map<String, String> mapData = getMapDataByFloor(mFloor);

                // Returns with the layout unchanged when the floor has no local file.
                if (null == mapData
                    || null == mapData.get("localPath")
                    || mapData.get("localPath")
                        .equals("")
                    || ! new File(mapData.get("localPath")).exists())
                {
                    return;
                }

                // A bounds-only decode reads the size without allocating pixels. Example: for a
                // 720x1280 view, a 2000x1000 map is wider than 1440, so ScaleBitmapThread rewrites
                // the file smaller and then calls back here.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mapData.get("localPath"), opts);

                // Oversized maps are downsampled on a worker thread first
                if (opts.outWidth > mViewWidth * 2
                    || opts.outHeight > mViewHeight * 2)
                {
                    new ScaleBitmapThread(mapData.get("localPath")).start();
                    return;
                }

                FileInputStream fis = null;
                Bitmap oriBitmap = null;
                try
                {
                    fis = new FileInputStream(new File(mapData.get("localPath")));
                    oriBitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    fis = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                if (oriBitmap == null)
                {
                    return;
                }

                mGpsMapView.setImageBitmap(null);

                if (mNBitmap != null && !mNBitmap.isRecycled())
                {
                    mNBitmap.recycle();
                    mNBitmap = null;
                }

                // Sizes come from the unscaled bitmap. The percentages are the fixed 0.1 described
                // on the field.
                mMapWidth = oriBitmap.getWidth();
                mMapHeight = oriBitmap.getHeight();
                BigDecimal widthScale = new BigDecimal(0.1f);
                mWidthPercent = widthScale.setScale(6, BigDecimal.ROUND_HALF_UP)
                    .floatValue();
                BigDecimal heightScale = new BigDecimal(0.1f);
                mHeightPercent = heightScale.setScale(6, BigDecimal.ROUND_HALF_UP)
                    .floatValue();

                int mapWidth = mMapWidth;
                int mapHeight = mMapHeight;

                mNBitmap = oriBitmap;
                // Factor 2 builds a filtered copy at twice the size, so the overlay size and the
                // units use doubled dimensions.
                if (mScaleFactor == 2)
                {
                    Matrix matrix = new Matrix();
                    matrix.postScale(2.0f, 2.0f);
                    try
                    {
                        mNBitmap = Bitmap.createBitmap(
                                                       oriBitmap,
                                                       0,
                                                       0,
                                                       oriBitmap.getWidth(),
                                                       oriBitmap.getHeight(),
                                                       matrix,
                                                       true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    mapWidth = mMapWidth * 2;
                    mapHeight = mMapHeight * 2;
                }

                mGpsMapView.setImageBitmap(mNBitmap);

                // Units relate the displayed size to the floor's x and y extents; see the example
                // on mWidthUnits.
                mWidthUnits = (float) mapWidth * mWidthPercent / Float.parseFloat(mapData.get("x"));
                mHeightUnits = (float) mapHeight * mHeightPercent / Float.parseFloat(mapData.get("y"));

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGPSView.getLayoutParams();
                lp.width = mapWidth;
                lp.height = mapHeight;
                mGPSView.setLayoutParams(lp);

                mGPSView.setViewDimension(mapWidth, mapHeight, mWidthUnits, mHeightUnits);

                mGpsScroller.scrollTo(0, 0);

                // The original is recycled only when a scaled copy replaced it.
                if (! oriBitmap.equals(mNBitmap) && !oriBitmap.isRecycled())
                {
                    oriBitmap.recycle();
                }
            }
            else
            {
                if (rescale)
                {
                    mZoomRun = new ZoomRunnable(mScaleFactor, mPlace, tPlace, line, zones);
                    mHandler.post(mZoomRun);
                    return;
                }
            }

            // The marker is shown when the user is on this floor and a point exists, and removed
            // when off floor or the point is empty.
            if (mInMyFloor
                && (mPlace != null && ! mPlace.equals("")))
            {
                displayBubbleViews(BubbleViewType.MyPlace);
            }
            else if ( ! mInMyFloor || mPlace.equals(""))
            {
                removeBubbleViews(BubbleViewType.MyPlace);
            }
            mGPSView.initPoint(mPlace, tPlace, line, zones);
        }
    }

    /**
     * Removes views of the same type first, so repeated calls never stack duplicates.
     */
    private void displayBubbleViews(BubbleViewType type)
    {
        removeBubbleViews(type);

        // The marker is created fresh because removeBubbleViews just nulled it. In outside mode it
        // is laid out but invisible.
        if (type == BubbleViewType.MyPlace
            || (type == BubbleViewType.Both && ! mMPlacePoint.equals("")))
        {
            if (mMyPlaceView == null)
            {
                mMyPlaceView = new ImageView(mContext);
                mMyPlaceView.setImageResource(R.drawable.place_flick_0);
            }

            if (! mOutsideMode)
            {
                mMyPlaceView.setVisibility(View.VISIBLE);
            }
            else
            {
                mMyPlaceView.setVisibility(View.INVISIBLE);
            }

            mGpsLayout.addView(mMyPlaceView);
            mMyPlaceView.measure(0, 0);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMyPlaceView.getLayoutParams();
            lp.width = mMyPlaceView.getMeasuredWidth();
            lp.height = mMyPlaceView.getMeasuredHeight();

            String[] sPoint = mMPlacePoint.split(",");
            float coordX = Float.parseFloat(sPoint[0]);
            float coordY = Float.parseFloat(sPoint[1]);

            // Let p be the point's pixel x and w the marker width. If p - w < 0 the margin is 0.
            // If p + w passes the displayed width (mMapWidth times factor) the right edge is
            // pinned. Otherwise the marker is centered. Example with w 40 and width 1000: p 20
            // gives 0, p 990 gives 960, p 500 gives 480.
            int leftMargin = (int) (coordX * 10 * mWidthUnits - lp.width);
            if(leftMargin<0){
                leftMargin = 0;
            }else{
                leftMargin = (int) (coordX * 10 * mWidthUnits + lp.width);
                if(leftMargin > mMapWidth * mScaleFactor){
                    leftMargin = mMapWidth * mScaleFactor - lp.width;
                }else{
                    leftMargin = (int) (coordX * 10 * mWidthUnits - (double)lp.width/2);
                }
            }
            lp.leftMargin = leftMargin;
            // The same rule applies vertically against mMapHeight times the factor.
            int topMargin = (int) (coordY * 10 * mHeightUnits - lp.height);
            if(topMargin<0){
                topMargin = 0;
            }else{
                topMargin = (int) (coordY * 10 * mHeightUnits + lp.height);
                if(topMargin > mMapHeight * mScaleFactor){
                    topMargin = mMapHeight * mScaleFactor - lp.height;
                }else{
                    topMargin = (int) (coordY * 10 * mHeightUnits - (double)lp.height/2);
                }
            }
            lp.topMargin = topMargin;
            
            lp.gravity = Gravity.LEFT | Gravity.TOP;

            mMyPlaceView.setLayoutParams(lp);

            // The overlay receives the marker's layout params object.
            mGPSView.setMyPlaceLayoutParameter(lp);
        }

        if (type == BubbleViewType.Zone || type == BubbleViewType.Both)
        {
            // One label per zone, centered on charxy and clamped at zero. Zones without charxy end
            // up at the top-left corner.
            for (int i = 0; i < mZoneLists.size(); i ++ )
            {
                Map<String, Object> zone = mZoneLists.get(i);

                Map<String, View> bubbleView = new HashMap<String, View>();
                mBubbleViewLists.add(bubbleView);

                GPSPlacePropEntity en = new GPSPlacePropEntity();
                en.id = (String) zone.get("id");
                en.name = (String) zone.get("areaname");
                if (zone.get("charxy") != null)
                {
                    String[] sPoint = ((String) zone.get("charxy")).split(",");
                    en.coordX = Float.parseFloat(sPoint[0]);
                    en.coordY = Float.parseFloat(sPoint[1]);
                }
                else
                {
                    en.coordX = 0.0f;
                    en.coordY = 0.0f;
                }

                TextView tv = (TextView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.gps_bubble_view, null);
                tv.setTag(en);
                tv.setText(en.name);
                bubbleView.put(MAP_BUBBLE_CHAR, tv);

                mGpsLayout.addView(tv);

                tv.measure(0, 0);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                lp.width = tv.getMeasuredWidth();
                lp.height = tv.getMeasuredHeight();
                lp.leftMargin = (int) (en.coordX * 10 * mWidthUnits - lp.width / 2.0);
                if (lp.leftMargin < 0)
                {
                    lp.leftMargin = 0;
                }
                lp.topMargin = (int) (en.coordY * 10 * mHeightUnits - lp.height / 2.0);
                if (lp.topMargin < 0)
                {
                    lp.topMargin = 0;
                }
                lp.gravity = Gravity.LEFT | Gravity.TOP;

                tv.setLayoutParams(lp);
            }
        }

        // Set for every type, including MyPlace alone.
        mHasBubbleView = true;
    }

    /**
     * Moves existing views after a size change, such as zoom frames, without recreating them. The
     * marker and labels are centered and clamped only at zero, unlike displayBubbleViews.
     */
    private void relayoutBubbleViews(BubbleViewType type)
    {
        if ( (type == BubbleViewType.MyPlace || (type == BubbleViewType.Both && ! mMPlacePoint.equals("")))
            && mMyPlaceView != null)
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMyPlaceView.getLayoutParams();

            String[] sPoint = mMPlacePoint.split(",");
            float coordX = Float.parseFloat(sPoint[0]);
            float coordY = Float.parseFloat(sPoint[1]);

            lp.leftMargin = (int) (coordX * 10 * mWidthUnits - mMyPlaceView.getMeasuredWidth() / 2.0);
            if (lp.leftMargin < 0)
            {
                lp.leftMargin = 0;
            }
            lp.topMargin = (int) (coordY * 10 * mHeightUnits - mMyPlaceView.getMeasuredHeight() / 2.0);
            if (lp.topMargin < 0)
            {
                lp.topMargin = 0;
            }
            mMyPlaceView.setLayoutParams(lp);
        }

        if (type == BubbleViewType.Zone || type == BubbleViewType.Both)
        {
            for (int i = 0; i < mBubbleViewLists.size(); i ++ )
            {
                Map<String, View> bubbleView = mBubbleViewLists.get(i);

                TextView tv = (TextView) bubbleView.get(MAP_BUBBLE_CHAR);
                GPSPlacePropEntity en = (GPSPlacePropEntity) tv.getTag();

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();

                lp.leftMargin = (int) (en.coordX * 10 * mWidthUnits - tv.getMeasuredWidth() / 2.0);
                if (lp.leftMargin < 0)
                {
                    lp.leftMargin = 0;
                }
                lp.topMargin = (int) (en.coordY * 10 * mHeightUnits - tv.getMeasuredHeight() / 2.0);
                if (lp.topMargin < 0)
                {
                    lp.topMargin = 0;
                }
                tv.setLayoutParams(lp);

                ImageView iv = (ImageView) bubbleView.get(MAP_BUBBLE_FAVOURABLE);
                if (iv != null)
                {
                    // The favourable icon sits 3 px left of the label, or 3 px past the label's
                    // right edge when the left position is not positive. Vertically it is centered
                    // on the label.
                    en.favorableX = lp.leftMargin - mFavorableWidth - 3;
                    if (en.favorableX <= 0 || en.favorableX + mFavorableWidth >= lp.leftMargin)
                    {
                        en.favorableX = lp.leftMargin + lp.width + 3;
                    }
                    en.favorableY = lp.topMargin + lp.height / 2 - mFavorableWidth / 2;

                    FrameLayout.LayoutParams ivlp = (FrameLayout.LayoutParams) iv.getLayoutParams();

                    ivlp.leftMargin = (int) en.favorableX;
                    if (ivlp.leftMargin < 0)
                    {
                        ivlp.leftMargin = 0;
                    }
                    ivlp.topMargin = (int) en.favorableY;
                    if (ivlp.topMargin < 0)
                    {
                        ivlp.topMargin = 0;
                    }
                    iv.setLayoutParams(ivlp);

                }

                ImageView oShopListIV = (ImageView) bubbleView.get(MAP_BUBBLE_SHOPLIST);
                if (null != oShopListIV)
                {
                	// The shopping-list icon sits 3 px left of the favourable icon when that icon
                	// has positive coordinates. Otherwise it follows the label rule above.
                	if ((0.0f < en.favorableX) && (0.0f < en.favorableY))
                	{
                		en.shoplistX = en.favorableX - mShopListIconWidth - 3.0f;
                		en.shoplistY = en.favorableY;
                	}
                	else
                	{
                        en.shoplistX = lp.leftMargin - mShopListIconWidth - 3;
                        if (en.shoplistX <= 0 || en.shoplistX + mShopListIconWidth >= lp.leftMargin)
                        {
                        	en.shoplistX = lp.leftMargin + lp.width + 3;
                        }
                        en.shoplistY = lp.topMargin + lp.height / 2 - mShopListIconWidth / 2;
                	}
                	
                    FrameLayout.LayoutParams oIVLP = (FrameLayout.LayoutParams) oShopListIV.getLayoutParams();
                    
                    if (null != oIVLP)
                    {
                        oIVLP.leftMargin = (int) en.shoplistX;
                        if (oIVLP.leftMargin < 0)
                        {
                        	oIVLP.leftMargin = 0;
                        }
                        oIVLP.topMargin = (int) en.shoplistY;
                        if (oIVLP.topMargin < 0)
                        {
                        	oIVLP.topMargin = 0;
                        }
                        oShopListIV.setLayoutParams(oIVLP);
                    }
                }
            }
        }
    }

    /**
     * The marker is removed and nulled for MyPlace or Both. Labels are removed only while
     * mHasBubbleView is set, and the list is cleared afterwards.
     */
    private void removeBubbleViews(BubbleViewType type)
    {
        if (type == BubbleViewType.MyPlace || type == BubbleViewType.Both)
        {
            if (mMyPlaceView != null)
            {
                removeCustomView(mMyPlaceView);
                mMyPlaceView = null;
            }
        }

        if (type == BubbleViewType.Zone || type == BubbleViewType.Both)
        {
            if (mHasBubbleView)
            {
                mHasBubbleView = false;

                if (mBubbleViewLists != null && mBubbleViewLists.size() > 0)
                {
                    for (int i = 0; i < mBubbleViewLists.size(); i ++ )
                    {
                        removeCustomView(mBubbleViewLists.get(i)
                            .get(MAP_BUBBLE_CHAR));
                        removeCustomView(mBubbleViewLists.get(i)
                            .get(MAP_BUBBLE_FAVOURABLE));
                        removeCustomView(mBubbleViewLists.get(i)
                            .get(MAP_BUBBLE_SHOPLIST));
                    }
                    mBubbleViewLists.clear();
                }
            }
        }
    }

    /**
     * Prefers room above, then below within the unscaled map height. Example with height 250: top
     * 300 gives TOP. Top 100, bottom 140 and map 800 give BOTTOM. Top 100 and bottom 700 give
     * NONE.
     */
    private int getBubbleDetailViewAlign(
                                         Rect rect, int viewHeight)
    {
        int align = ALIGN_NONE;

        if (rect.top >= viewHeight)
        {
            align = ALIGN_TOP;
        }
        else if (mMapHeight - rect.bottom >= viewHeight)
        {
            align = ALIGN_BOTTOM;
        }

        return align;
    }

    /**
     * Reuses one arrow and one detail view, repositions them for the tapped rectangle and fades
     * them in. Exceptions are only logged.
     */
    private void popupBubbleDetailView(GPSPlacePropEntity en,
                                       int margin)
    {
        removeBubbleDetailView();

        try
        {
            synchronized (mSyncObj)
            {
                // Decoded only to read the arrow's size. It is recycled after a shown bubble is
                // laid out.
                Bitmap arrow = BitmapFactory.decodeResource(
                                                            mContext.getResources(),
                                                            R.drawable.bubble_arrow_top);

                // The arrow and detail view are created and added to mGpsLayout on first use only;
                // later calls reposition them.
                if (mBubbleDetailArrow == null)
                {
                    mBubbleDetailArrow = new ImageView(mContext);
                    mBubbleDetailArrow.setImageResource(R.drawable.bubble_arrow_top);
                    mBubbleDetailArrow.measure(0, 0);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                                                               FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                               FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    mBubbleDetailArrow.setLayoutParams(lp);

                    mGpsLayout.addView(mBubbleDetailArrow);
                }

                if (mBubbleDetailView == null)
                {
                    mBubbleDetailView = (GPSBubbleDetailView) LayoutInflater.from(mContext)
                        .inflate(R.layout.gps_bubble_detail_layout, null);
                    mBubbleDetailView.initView();
                    mBubbleDetailView.measure(0, 0);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                                                               FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                               FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    mBubbleDetailView.setLayoutParams(lp);

                    mGpsLayout.addView(mBubbleDetailView);

                    GPSPlacePropEntity ben = new GPSPlacePropEntity();
                    mBubbleDetailView.setTag(ben);
                }

                // The tag entity copies en. Its id is what onPlaceClick compares against.
                GPSPlacePropEntity ben = (GPSPlacePropEntity) mBubbleDetailView.getTag();
                ben.id = en.id;
                ben.coordX = en.coordX;
                ben.coordY = en.coordY;
                ben.rect = en.rect;
                ben.detail = en.detail;
                ben.title = en.title;
                
                mBubbleDetailView.setTitle(ben.title);
                mBubbleDetailView.setContent(ben.detail);
                mBubbleDetailView.setGoButton(null);
                mBubbleDetailView.measure(0, 0);

                // Arrow height plus bubble height. Without an arrow bitmap it stays 0, so any
                // rectangle with top at or above 0 gets ALIGN_TOP.
                int totalHeight = 0;
                if (arrow != null)
                {
                    totalHeight = arrow.getHeight() + mBubbleDetailView.getMeasuredHeight();
                }
                int align = getBubbleDetailViewAlign(ben.rect, totalHeight);
                if (align != ALIGN_NONE)
                {
                    Animation animation = null;

                    if (align == ALIGN_TOP)
                    {
                        mAnimationAlgin = ALIGN_TOP;
                        animation = AnimationUtils.loadAnimation(
                                                                 mContext,
                                                                 R.anim.bubble_fadein);

                        mBubbleDetailArrow.setImageResource(R.drawable.bubble_arrow_top);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBubbleDetailArrow.getLayoutParams();
                        lp.leftMargin = ben.rect.left + ben.rect.width() / 2 - arrow.getWidth() / 2;
                        if (lp.leftMargin < 0)
                        {
                            lp.leftMargin = 0;
                        }
                        // The arrow overlaps the rectangle by the margin and the bubble sits on
                        // top of the arrow. Example: top 300, arrow 30 high, margin 20 put the
                        // arrow at 290 and a 200-high bubble at 90.
                        lp.topMargin = ben.rect.top - arrow.getHeight() + margin;
                        if (lp.topMargin < 0)
                        {
                            lp.topMargin = 0;
                        }

                        int arrowTop = lp.topMargin;
                        lp.gravity = Gravity.LEFT | Gravity.TOP;
                        mBubbleDetailArrow.setLayoutParams(lp);

                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mBubbleDetailView.getLayoutParams();
                        lp1.leftMargin = ben.rect.left + ben.rect.width() / 2 - mBubbleDetailView.getMeasuredWidth() / 2;
                        if (lp1.leftMargin < 0)
                        {
                            lp1.leftMargin = 0;
                        }
                        lp1.topMargin = arrowTop - mBubbleDetailView.getMeasuredHeight();
                        if (lp1.topMargin < 0)
                        {
                            lp1.topMargin = 0;
                        }
                        lp1.gravity = Gravity.LEFT | Gravity.TOP;
                        mBubbleDetailView.setLayoutParams(lp1);
                    }
                    else if (align == ALIGN_BOTTOM)
                    {
                        mAnimationAlgin = ALIGN_BOTTOM;
                        animation = AnimationUtils.loadAnimation(
                                                                 mContext,
                                                                 R.anim.bubble_fadein_bottom);

                        mBubbleDetailArrow.setImageResource(R.drawable.bubble_arrow_bottom);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBubbleDetailArrow.getLayoutParams();
                        lp.leftMargin = ben.rect.left + ben.rect.width() / 2 - arrow.getWidth() / 2;
                        if (lp.leftMargin < 0)
                        {
                            lp.leftMargin = 0;
                        }
                        // The arrow starts margin px above the rectangle's bottom, and the bubble
                        // sits just under the arrow.
                        lp.topMargin = ben.rect.bottom - margin;
                        if (lp.topMargin < 0)
                        {
                            lp.topMargin = 0;
                        }

                        int arrowBottom = lp.topMargin + arrow.getHeight();
                        lp.gravity = Gravity.LEFT | Gravity.TOP;
                        mBubbleDetailArrow.setLayoutParams(lp);

                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mBubbleDetailView.getLayoutParams();
                        lp1.leftMargin = ben.rect.left + ben.rect.width() / 2 - mBubbleDetailView.getMeasuredWidth() / 2;
                        if (lp1.leftMargin < 0)
                        {
                            lp1.leftMargin = 0;
                        }
                        lp1.topMargin = arrowBottom;
                        if (lp1.topMargin < 0)
                        {
                            lp1.topMargin = 0;
                        }
                        lp1.gravity = Gravity.LEFT | Gravity.TOP;
                        mBubbleDetailView.setLayoutParams(lp1);
                    }

                    mBubbleDetailArrow.setVisibility(View.VISIBLE);
                    mBubbleDetailView.setVisibility(View.VISIBLE);

                    mBubbleDetailArrow.startAnimation(animation);
                    mBubbleDetailView.startAnimation(animation);

                    if (arrow !=null && !arrow.isRecycled())
                    {
                        arrow.recycle();
                    }
                }
            }
        }catch (RuntimeException e) {
            Log.e(TAG, "popupBubbleDetailView failed!");
                        
        }catch(Exception e)
        {
            Log.e(TAG, "popupBubbleDetailView failed!");
        }
    }

    /**
     * Hides the views instead of detaching them and marks the tag id "gone". The fade-out follows
     * the last alignment and runs on views already set to GONE.
     */
    private void removeBubbleDetailView()
    {
        synchronized (mSyncObj)
        {
        	try {
            	if (mBubbleDetailView != null)
                {
                    ((GPSPlacePropEntity) mBubbleDetailView.getTag()).id = "gone";
    
                    if (mBubbleDetailView.getVisibility() == View.VISIBLE)
                    {
                        Animation animation = null;
                        
                        if (mAnimationAlgin == ALIGN_TOP)
                        {
                            animation = AnimationUtils.loadAnimation(
                                                               mContext,
                                                               R.anim.bubble_fadeout);
                        }
                        else
                        {
                            animation = AnimationUtils.loadAnimation(
                                                               mContext,
                                                               R.anim.bubble_fadeout_bottom);
                        }
    
                        mBubbleDetailView.setVisibility(View.GONE);
                        mBubbleDetailArrow.setVisibility(View.GONE);
                        
                        mBubbleDetailView.startAnimation(animation);
                        mBubbleDetailArrow.startAnimation(animation);
                    }
                }
            	
			} catch (Exception e) {
				 Log.e(TAG, "removeBubbleDetailView failed!");
				  
			}
        }
    }

    /**
     * Removes v only if it is a direct child of mGpsLayout. Errors are printed, not thrown.
     */
    private void removeCustomView(View v)
    {
        if (v != null)
        {
            try
            {
                int views = mGpsLayout.getChildCount();
                for (int i = 0; i < views; i ++ )
                {
                    if (mGpsLayout.getChildAt(i).equals(v))
                    {
                        mGpsLayout.removeView(v);
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the position the overlay holds. Off the user's floor, centerPlace falls back to its
     * fixed scroll.
     */
    private void centerMyPlace(boolean smooth)
    {
        Float[] fFloat = mGPSView.getMyPlace();
        centerPlace(smooth, fFloat, true);
    }

    /**
     * Screen_X and Screen_Y stay 0, so points are compared directly with the viewport size.
     * Padding is reset first so earlier padding does not accumulate, and added padding lets points
     * near edges still reach the viewport center.
     */
    private void centerPlace(boolean smooth, Float[] fFloat, boolean bCheckMyFloor)
    {
        if (( ! bCheckMyFloor || mInMyFloor) && fFloat != null)
        {
            mGpsLayout.setPadding(0, 0, 0, 0);

            float Screen_X = (float) 0;
            float Screen_Y = (float) 0;
            float myPlaceX = fFloat[0];
            float myPlaceY = fFloat[1];

            int paddingLeft = 0;
            int paddingRight = 0;
            int paddingTop = 0;
            int paddingBottom = 0;

            int scrollX = 0;
            int scrollY = 0;

            // A point in the left half, or at or before 0, gets left padding that moves it to the
            // center with scroll 0. A point in the right half or beyond gets half-width right
            // padding and scrolls by x minus half. Example for width 720: x 200 gives padding 160
            // and scroll 0; x 1500 gives scroll 1140.
            if ( (myPlaceX <= Screen_X) || (myPlaceX >= mViewWidth + Screen_X))
            {
                if (myPlaceX <= Screen_X)
                {
                    if (myPlaceX < mViewWidth / 2)
                    {
                        paddingLeft = (int) (mViewWidth / 2 + Screen_X - myPlaceX);
                        myPlaceX += paddingLeft;
                    }
                    scrollX = (int) (Screen_X - myPlaceX + mViewWidth / 2);
                }
                if (myPlaceX >= mViewWidth + Screen_X)
                {
                    paddingRight = mViewWidth / 2;
                    int moveRight = (int) (myPlaceX - Screen_X - mViewWidth / 2);
                    scrollX = moveRight;
                }
            }
            else
            {
                if ( (myPlaceX - Screen_X) < (mViewWidth / 2))
                {
                    if (Screen_X < mViewWidth / 2)
                    {
                        paddingLeft = (int) (mViewWidth / 2 - (myPlaceX - Screen_X));
                        myPlaceX += paddingLeft;
                    }
                    scrollX = (int) (mViewWidth / 2 - (myPlaceX - Screen_X));
                }
                else if ( (myPlaceX - Screen_X) > (mViewWidth / 2))
                {
                    paddingRight = mViewWidth / 2;
                    scrollX = (int) (myPlaceX - Screen_X - mViewWidth / 2);
                }
                else
                {
                    scrollX = 0;
                }
            }

            // Same rule vertically, using the viewport height.
            if ( (myPlaceY <= Screen_Y) || (myPlaceY >= mViewHeight + Screen_Y))
            {
                if (myPlaceY <= Screen_Y)
                {
                    if (myPlaceY < mViewHeight / 2)
                    {
                        paddingTop = (int) (mViewHeight / 2 + Screen_Y - myPlaceY);
                        myPlaceY += paddingTop;
                    }
                    scrollY = (int) (Screen_Y - myPlaceY + mViewHeight / 2);
                }
                if (myPlaceY >= mViewHeight + Screen_Y)
                {
                    paddingBottom = mViewHeight / 2;
                    int moveDown = (int) (myPlaceY - Screen_Y - mViewHeight / 2);
                    scrollY = moveDown;
                }
            }
            else
            {
                if ( (myPlaceY - Screen_Y) < (mViewHeight / 2))
                {
                    if (Screen_Y < mViewHeight / 2)
                    {
                        paddingTop = (int) (mViewHeight / 2 - (myPlaceY - Screen_Y));
                        myPlaceY += paddingTop;
                    }
                    scrollY = (int) (mViewHeight / 2 - (myPlaceY - Screen_Y));
                }
                else if ((myPlaceY - Screen_Y) > (mViewHeight / 2))
                {
                    paddingBottom = mViewHeight / 2;
                    scrollY = (int) (myPlaceY - Screen_Y - mViewHeight / 2);
                }
                else
                {
                    scrollY = 0;
                }
            }

            mGpsLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            if (smooth)
            {
                mGpsScroller.smoothScrollTo(scrollX, scrollY);
            }
            else
            {
                mGpsScroller.scrollTo(scrollX, scrollY);
            }
        }
        else
        {
            // When no point is given, or it is off the user's floor, this scrolls to half the
            // viewport in each direction.
            mGpsScroller.scrollTo(
                                  (int) (mViewWidth / 2.0),
                                  (int) (mViewHeight / 2.0));
        }
    }

    /**
     * Returns the first entry whose floor equals the argument, or null when none matches or the
     * list is empty.
     */
    private Map<String, String> getMapDataByFloor(String floor)
    {
        Map<String, String> data = null;

        if (mMapData.size() > 0)
        {
            for (Map<String, String> d:
                 mMapData)
            {
                if (d.get("floor").equals(floor))
                {
                    data = d;
                    break;
                }
            }
        }

        return data;
    }

    /**
     * Returns the index of the first entry whose floor equals mFloor, or -1.
     */
    private int getMapIndexByFloor(String floor)
    {
        int index = - 1;

        if (mMapData.size() > 0)
        {
            for (int i = 0; i < mMapData.size(); i ++ )
            {
                if (mMapData.get(i) != null)
                {
                    if (mMapData.get(i).get("floor") != null)
                    {
                        if (mFloor != null && mFloor.equals(mMapData.get(i)
                            .get("floor")))
                        {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }

        return index;
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    private Map<String, String> getMapDataByIndex(int index)
    {
        Map<String, String> data = null;

        if (mMapData.size() > 0 && index >= 0 && index < mMapData.size())
        {
            data = mMapData.get(index);
        }

        return data;
    }

    /**
     * Clears path and places, then polls immediately with up to 10 foreground retries. The
     * runnable is removed before posting, so only one poll is pending. The screen is forced awake.
     */
    private void doNavigate()
    {
        clearPatterns(ViewPatternType.Path_Place);

        mNavigating = true;
        mBkNavigate = false;
        mRetry = 10;
        mHandler.removeCallbacks(mGetLocationRun);
        mHandler.post(mGetLocationRun);
        ScreenWakeUtils.force();
    }

    /**
     * Clears route and target, leaves navigation, restores the browse buttons and stops polling
     * and the screen-wake force.
     */
    private void cancelNavigate()
    {
        clearPatterns(ViewPatternType.Path_TPlace);

        mConnecting = false;

        mNavigateMode = false;
        mNavigating = false;
        mBkNavigate = false;

        initNavigateComponent();

        mHandler.removeCallbacks(mGetLocationRun);
        ScreenWakeUtils.unforce();
    }

    /**
     * Cancels a pending navigation poll so it does not overlap the position fetch.
     */
    private void doMyPlace()
    {
        if (mNavigating)
        {
            mHandler.removeCallbacks(mGetLocationRun);
        }

        mConnecting = true;

        mRetry = RETRY_COUNT;
        mHandler.post(mGetMyPlaceRun);
    }

    /**
     * mMapInited false makes displays blank until the map callback marks the file ready.
     */
    private void doMap()
    {
        mConnecting = true;
        mMapInited = false;
        mRetry = RETRY_COUNT;
        mHandler.post(mGetMapRun);
    }

    private void doZone()
    {
        mConnecting = true;
        mRetry = RETRY_COUNT;
        mHandler.post(mGetZoneRun);
    }

    /**
     * Switches floors without a network load. It succeeds only when the map file exists and zones
     * for "shop,floor" were cached by dealGetShopArea; the file is not decode-checked. On false
     * the caller runs doChangeFloor, which repeats the setup.
     */
    private boolean doChangeFloorSimple(String floor)
    {
        boolean bRet = false;

        // In outside mode, the route is saved before leaving the target floor and put back on
        // return.
        if (mOutsideMode && (null != mTargetFloor) && !mTargetFloor.equals(""))
        {
            if (mTargetFloor.equals(mFloor))
            {
                mSavedLinePoints = mLinePoints;
            }
        }

        mFloor = floor;
        mMapInited = false;

        mFloorTv.setText(mContext.getString(R.string.f) + mFloor);

        mScaleFactor = 2;
        mGPSView.setZoomFactor(mScaleFactor);

        removeRunnable();

        initFloorComponent();
        removeBubbleViews(BubbleViewType.Both);

        if (mNavigateMode)
        {
            boolean inTargetFloor = false;
            if (mTargetFloor != null && ! mTargetFloor.equals(""))
            {
                if (mTargetFloor.equals(mFloor))
                {
                    inTargetFloor = true;
                    if (mOutsideMode)
                    {
                        mLinePoints = mSavedLinePoints;
                    }
                }
            }
            // Polling stops once the shown floor is neither the user's nor the target's.
            if ( ! mInMyFloor && ! inTargetFloor)
            {
                mNavigating = false;
            }
        }

        String path = getMapDataByFloor(floor).get("localPath");
        File f = new File(path);
        List<Map<String, Object>> oZones = m_oCurrentZones.get(mShop + "," + mFloor);
        // Only switch without a reload when both the map image and its zones are cached
        if (f.exists() && (null != oZones))
        {
            mMapInited = true;
            mZoneLists = oZones;
            redisplayMapView(true);
            displayBubbleViews(BubbleViewType.Both);
            centerMyPlace(false);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Full floor switch. It resets zoom and runnables, rebuilds the picker, clears overlays, and
     * then either uses a valid local file or downloads the map. Both lead to doZone.
     */
    private void doChangeFloor(String floor)
    {
        if (mOutsideMode && (null != mTargetFloor) && !mTargetFloor.equals(""))
        {
            if (mTargetFloor.equals(mFloor))
            {
                mSavedLinePoints = mLinePoints;
            }
        }

        mFloor = floor;
        mConnecting = true;
        mMapInited = false;

        mFloorTv.setText(mContext.getString(R.string.f) + mFloor);

        mScaleFactor = 2;
        mGPSView.setZoomFactor(mScaleFactor);

        removeRunnable();

        initFloorComponent();
        removeBubbleViews(BubbleViewType.Both);

        // On the user's floor the marker is kept and zones, path and target are cleared. Off the
        // user's floor everything is cleared.
        if (mInMyFloor)
        {
            clearPatterns(ViewPatternType.Zone_Path_TPlace);
        }
        else
        {
            clearPatterns(ViewPatternType.All);
        }

        if (mNavigateMode)
        {
            boolean inTargetFloor = false;
            if (mTargetFloor != null && ! mTargetFloor.equals(""))
            {
                if (mTargetFloor.equals(mFloor))
                {
                    inTargetFloor = true;
                    if (mOutsideMode)
                    {
                        mLinePoints = mSavedLinePoints;
                    }
                }
            }
            if ( ! mInMyFloor && ! inTargetFloor)
            {
                mNavigating = false;
            }
        }

        String url = getMapDataByFloor(floor).get("path");
        String path = getMapDataByFloor(floor).get("localPath");

        boolean isExist = false;

        File f = new File(path);

        // The file is tested by a full decode. A corrupt file is deleted and the download helper's
        // record for the url is removed, so a new download can be made.
        if (f.exists())
        {
            if (IsMapFileValid(f))
            {
                isExist = true;
            }
            else
            {
                isExist = false;
                f.delete();
                CarrefourImageDownloadLogic.remove(url);
            }
        }

        if (isExist)
        {
            mMapInited = true;
            clearMap(ViewPatternType.Zone_Path_TPlace);
            doZone();
        }
        else
        {
            // Offline with no valid file, the dialog closes and mConnecting is cleared. Online, a
            // download starts unless the helper already reports the url.
            if (NetworkStatus.isNetworkAvailable(mContext))
            {
                showProgressDialog();
                if (! CarrefourImageDownloadLogic.isExist(url))
                {
                    CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener()
                    {

                        @Override
                        public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData)
                        {
                            if (oData.isResultOk())
                            {
                                dealMapImage();
                            }
                            else
                            {
                                closeProgressDialog();
                            }
                        }
                    };
                    CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
                    oData.setUrl(url);
                    oData.setFile(f);

                    CarrefourImageTask.execute(oData, oTmpListener);
                }
            }
            else
            {
                closeProgressDialog();
                mConnecting = false;
            }
        }
    }

    /**
     * The fall-throughs are intended as the existing comment says. Every case ends by redisplaying
     * with the cleared fields.
     */
    private void clearPatterns(ViewPatternType patternType)
    {
        // All falls through to Path_Place, Zone_Path_TPlace falls through to Zone
        switch (patternType)
        {
            case All:
                if (mZoneLists != null)
                {
                    mZoneLists = new ArrayList<Map<String, Object>>();
                }
            case Path_Place:
                mLinePoints = "";
                mMPlacePoint = "";
                mTPlacePoint = "";
                break;
            case Path:
                mLinePoints = "";
                break;
            case Place:
                mMPlacePoint = "";
                mTPlacePoint = "";
                break;
            case Zone_Path_TPlace:
                mLinePoints = "";
                mTPlacePoint = "";
            case Zone:
                if (mZoneLists != null)
                {
                    mZoneLists = new ArrayList<Map<String, Object>>();
                }
                break;
            case Path_TPlace:
                mLinePoints = "";
                mTPlacePoint = "";
                break;
            default:
                break;
        }

        redisplayMapView();
    }

    /**
     * Also removes all labels and reloads the bitmap, which the plain clearPatterns redisplay does
     * not do.
     */
    private void clearMap(ViewPatternType patternType)
    {
        clearPatterns(patternType);

        removeBubbleViews(BubbleViewType.Both);

        displayMapView(
                       true,
                       NON_SMOOTH_SCROLL,
                       mMPlacePoint,
                       mTPlacePoint,
                       mLinePoints,
                       mZoneLists);
    }

    /**
     * Cancels pending posts of the four request runnables; a running zoom is not touched.
     */
    private void removeRunnable()
    {
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mGetLocationRun);
            mHandler.removeCallbacks(mGetMyPlaceRun);
            mHandler.removeCallbacks(mGetMapRun);
            mHandler.removeCallbacks(mGetZoneRun);
        }
    }

    /**
     * Returns true when the press was handled: reach mode finishes the activity, other navigation
     * is cancelled. Outside navigation it returns false for the host to handle.
     */
    public boolean doBackAction()
    {
        boolean bRet = false;
        
        if (mNavigateMode)
        {
            if (mReachMode)
            {
                mActivity.finish();
            }
            else
            {
                cancelNavigate();
            }
            
            bRet = true;
        }
        
        return bRet;
    }

    /**
     * Rewinds after playback so the next start plays from the beginning. This is skipped after
     * onDestroy.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            if (null != mContext)
            {
                mediaPlayer.seekTo(0);
            }
        }
    };

    /**
     * Prepares the raw tip sound once on the music stream at BEEP_VOLUME. On an IOException the
     * player is dropped and playBeepSound does nothing.
     */
    private void initBeepSound()
    {
        if (mediaPlayer == null)
        {
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.reach_zone_tips);
            try
            {
                mediaPlayer.setDataSource(
                                          file.getFileDescriptor(),
                                          file.getStartOffset(),
                                          file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSound()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }
    }

    private void vibrate()
    {
        VibrateUtils.vibrate(mContext, 1000L);
    }

    /**
     * Success needs status "200" and a parsed response. Anything else goes to the retry handler.
     */
    private void getMap(boolean update)
    {
        showProgressDialog();

        GetMapByShopIdLogic oGMBSIL = new GetMapByShopIdLogic();
        oGMBSIL.setContext(mActivity);
        oGMBSIL.setForceUpdate(update);
        oGMBSIL.setShopId(mShop);

        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                GetMapByShopIdLogic oGMBSIL = (GetMapByShopIdLogic) result;

                if ("200".equals(oGMBSIL.getResponseStatus())
                    && oGMBSIL.isResponseParseOk())
                {
                    dealGetMapByShopId(oGMBSIL);
                }
                else
                {
                    dealGetMapByShopIdFail(oGMBSIL);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oGMBSIL);
    }

    /**
     * Stores the floor list and shop name, then picks the floor. A reach-mode map id wins; else
     * "-999" becomes the default floor. The picker and buttons are built, and the chosen floor's
     * image is validated or downloaded before zones load.
     */
    private void dealGetMapByShopId(GetMapByShopIdLogic oGMBSIL)
    {
        if (null != mContext)
        {
            try
            {
                mMapData = oGMBSIL.getResultData()
                    .getMapData();
                mShopName = oGMBSIL.getResultData()
                    .getShopName();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The target floor comes from the map whose id matches, and is also shown when no
            // floor was chosen. mMapId is cleared, so later reloads skip this.
            if (mMapId != null && ! mMapId.equals("") && mMapData.size() > 0)
            {
                for (int i = 0; i < mMapData.size(); i ++ )
                {
                    if (mMapId.equals(mMapData.get(i).get("id")))
                    {
                        mTargetFloor = mMapData.get(i).get("floor");

                        if (mFloor.equals(""))
                        {
                            mFloor = mTargetFloor;
                        }

                        break;
                    }
                }

                mMapId = "";
            }

            // Picks the entry with isdefault "1". If none exists, the first entry is used.
            if ("-999".equals(mFloor) && mMapData.size() > 0)
            {
                for (int i = 0; i < mMapData.size(); i ++ )
                {
                    Map<String, String> oMapDataItem = mMapData.get(i);
                    if (null != oMapDataItem)
                    {
                        if ("1".equals(oMapDataItem.get("isdefault")))
                        {
                            mFloor = oMapDataItem.get("floor");
                            break;
                        }
                    }
                }

                if ("-999".equals(mFloor))
                {
                    mFloor = mMapData.get(0)
                        .get("floor");
                }
            }

            initFloorComponent();
            initNavigateComponent();

            boolean bMatch = false;
            if (mFloor != null && ! mFloor.equals("")
                && mMapData.size() > 0)
            {
                for (int i = 0; i < mMapData.size(); i ++ )
                {
                    if (mFloor.equals(mMapData.get(i)
                        .get("floor")))
                    {
                        String url = mMapData.get(i)
                            .get("path");
                        String path = mMapData.get(i)
                            .get("localPath");

                        boolean isExist = false;

                        File f = new File(path);

                        // Same validation as in doChangeFloor: a corrupt file is deleted and its
                        // download record removed.
                        if (f.exists())
                        {
                            if (IsMapFileValid(f))
                            {
                                isExist = true;
                            }
                            else
                            {
                                isExist = false;
                                f.delete();
                                CarrefourImageDownloadLogic.remove(url);
                            }
                        }

                        if (isExist)
                        {
                            mMapInited = true;
                            clearMap(ViewPatternType.Zone_Path_TPlace);
                            doZone();
                        }
                        else
                        {
                            if (NetworkStatus.isNetworkAvailable(mContext))
                            {
                                if (! CarrefourImageDownloadLogic.isExist(url))
                                {

                                    CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener()
                                    {

                                        @Override
                                        public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData)
                                        {
                                            if (oData.isResultOk())
                                            {
                                                dealMapImage();
                                            }
                                            else
                                            {
                                                mConnecting = false;
                                                mNavigating = false;
                                                closeProgressDialog();
                                            }
                                        }
                                    };
                                    CarrefourImageDownloadLogic oData = new CarrefourImageDownloadLogic();
                                    oData.setUrl(url);
                                    oData.setFile(f);

                                    CarrefourImageTask.execute(oData, oTmpListener);
                                }
                            }
                            else
                            {
                                // Offline without a valid file, breaking leaves bMatch false, so
                                // the code below ends the load.
                                break;
                            }
                        }
                        bMatch = true;
                        break;
                    }
                }
            }
            // No matching floor or offline: loading stops, navigation ends and the dialog closes.
            if ( ! bMatch)
            {
                mConnecting = false;
                mNavigating = false;
                closeProgressDialog();
            }
        }
    }

    /**
     * Reposts the map runnable after GET_MAP_DELAY while retries remain. After that it stops
     * loading and navigation.
     */
    private void dealGetMapByShopIdFail(GetMapByShopIdLogic oGMBSIL)
    {
        if (null != mContext)
        {
            if (mRetry <= 0)
            {
                mConnecting = false;
                mNavigating = false;
                closeProgressDialog();
            }
            else
            {
                mRetry -- ;
                mHandler.postDelayed(mGetMapRun, GET_MAP_DELAY);
            }
        }
    }

    /**
     * Runs after a successful download: marks the map ready, loads the bitmap and requests zones.
     */
    public void dealMapImage()
    {
        if (null != mContext)
        {
            mConnecting = false;
            mMapInited = true;
            clearMap(ViewPatternType.Zone_Path_TPlace);
            doZone();
        }
    }

    /**
     * Sends floor, shop and the floor's map id; the map id is null when the floor is unknown.
     */
    private void getZone()
    {
        showProgressDialog();

        String sMapDataID = null;
        Map<String, String> oMapData = getMapDataByFloor(mFloor);
        if (null != oMapData)
        {
            sMapDataID = oMapData.get("id");
        }

        GetShopAreaLogic oGSAL = new GetShopAreaLogic();
        oGSAL.setFloor(mFloor);
        oGSAL.setMapID(sMapDataID);
        oGSAL.setShopID(mShop);

        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                GetShopAreaLogic oGSAL = (GetShopAreaLogic) result;
                if ("200".equals(oGSAL.getResponseStatus())
                    && oGSAL.isResponseParseOk())
                {
                    dealGetShopArea(oGSAL);
                }
                else
                {
                    dealGetShopAreaFail(oGSAL);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oGSAL);
    }

    /**
     * Caches the list under the request's own "shop,floor", so a reply for a floor left meanwhile
     * is filed correctly. It then draws labels, clears route and target, and centers on the user.
     * Navigation resumes when active and online, otherwise the dialog closes.
     */
    private void dealGetShopArea(GetShopAreaLogic oGSAL)
    {
        if (null != mContext)
        {
            mConnecting = false;
            
            String sShop = oGSAL.getShopID();
            String sFloor = oGSAL.getFloor();
            
            mZoneLists = oGSAL.getResultData().getAreaList();
            if (null != sShop && null != sFloor && null != mZoneLists)
            {
                m_oCurrentZones.put(sShop + "," + sFloor, mZoneLists);
            }

            displayBubbleViews(BubbleViewType.Both);

            clearPatterns(ViewPatternType.Path_TPlace);

            centerMyPlace(false);

            if (mNavigating && NetworkStatus.isNetworkAvailable(mContext))
            {
                doNavigate();
            }
            else
            {
                closeProgressDialog();
            }
        }
    }

    /**
     * Same retry scheme as the map request, with GET_ZONE_DELAY between attempts.
     */
    private void dealGetShopAreaFail(GetShopAreaLogic oGSAL)
    {
        if (null != mContext)
        {
            if (mRetry <= 0)
            {
                mConnecting = false;
                mNavigating = false;
                closeProgressDialog();
            }
            else
            {
                mRetry -- ;
                mHandler.postDelayed(mGetZoneRun, GET_ZONE_DELAY);
            }
        }
    }

    /**
     * Only the force-update flag is set; the request carries no shop or floor.
     */
    private void getMyPlace(boolean update)
    {
        showProgressDialog();

        GetMyPlaceLogic oGSAL = new GetMyPlaceLogic();
        oGSAL.setForceUpdate(update);

        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                GetMyPlaceLogic oGMPL = (GetMyPlaceLogic) result;
                if ("200".equals(oGMPL.getResponseStatus())
                    && oGMPL.isResponseParseOk())
                {
                    dealGetMyPlace(oGMPL);
                }
                else
                {
                    dealGetMyPlaceFail(oGMPL);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oGSAL);

    }

    /**
     * Stores the position as current and saved. Same floor: redraw and center, or continue
     * navigation. Another known floor: switch to it with the marker on. Unknown floor: reload the
     * map list for that floor.
     */
    private void dealGetMyPlace(GetMyPlaceLogic oGMPL)
    {
        if (null != mContext)
        {
            closeProgressDialog();

            if (oGMPL.getResultData() != null)
            {
                String point = oGMPL.getResultData().getPoint();
                String floor = oGMPL.getResultData().getFloor();

                mConnecting = false;
                mMPlacePoint = point;

                mSavedMPlacePoint = point;

                if (getMapDataByFloor(floor) != null)
                {
                    if (floor.equals(mFloor))
                    {
                        if (! mNavigating)
                        {
                            redisplayMapView(
                            		mMPlacePoint, null, null, null);
                            
                            centerMyPlace(true);
                            closeProgressDialog();
                        }
                        else
                        {
                            doNavigate();
                        }
                    }
                    else
                    {
                        mInMyFloor = true;
                        doChangeFloor(floor);
                    }
                }
                else
                {
                    mFloor = floor;
                    doMap();
                }

                closeProgressDialog();
            }
        }
    }

    /**
     * After the retries, with no floor chosen yet, it falls back to loading the default floor.
     * Otherwise it stops and shows the "enter the shop" toast.
     */
    private void dealGetMyPlaceFail(GetMyPlaceLogic oGMPL)
    {
        if (null != mContext)
        {
            if (mRetry <= 0)
            {
                if (mFloor.equals(""))
                {
                    mNavigating = false;

                    mFloor = "-999";
                    doMap();
                }
                else
                {
                    mConnecting = false;
                    mNavigating = false;
                    closeProgressDialog();
                    showToast(
                              mContext.getString(R.string.please_entrance_shop),
                              Toast.LENGTH_SHORT);
                }
            }
            else
            {
                mRetry -- ;
                mHandler.postDelayed(mGetMyPlaceRun, GET_MY_PLACE_DELAY);
            }
        }
    }

    /**
     * The dialog shows only for the first request of a run. The map id comes from mNavFloor when
     * set, which is then cleared, else from the shown floor.
     */
    private void getNavigationInfo()
    {
        if ( ! mBkNavigate)
        {
            showProgressDialog();
        }

        GetNavigationInfoForIOSLogic oGNIFIL = new GetNavigationInfoForIOSLogic();
        oGNIFIL.setAreaid(mNavTarget);
        oGNIFIL.setCategoryId(mCategoryId);

        if (mNavFloor.equals(""))
        {
            if ( ! mFloor.equals(""))
            {
                oGNIFIL.setMapid(getMapDataByFloor(mFloor).get("id"));
            }
        }
        else
        {
            oGNIFIL.setMapid(getMapDataByFloor(mNavFloor).get("id"));
            mNavFloor = "";
        }

        oGNIFIL.setOutsideMode(mOutsideMode);

        CarrefourAsyncTask oTask = new CarrefourAsyncTask()
        {
            protected void onPostExecute(CarrefourAsyncTaskData result)
            {
                GetNavigationInfoForIOSLogic oGNIFIL = (GetNavigationInfoForIOSLogic) result;
                if ("200".equals(oGNIFIL.getResponseStatus())
                    && oGNIFIL.isResponseParseOk())
                {
                    dealGetNavigationInfo(oGNIFIL);
                }
                else
                {
                    dealGetNavigationInfoFail(oGNIFIL);
                }
            }
        };
        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oTask, oGNIFIL);
    }

    /**
     * Acts only in navigation mode. Reaching the target beeps, vibrates and reports an event.
     * Background responses redraw only on PLACE_FLOOR. The first response, or a reach, updates
     * target and route and may switch floors. The next poll is then scheduled, or navigation ends
     * outside the shop.
     */
    private void dealGetNavigationInfo(GetNavigationInfoForIOSLogic oGNIL)
    {
        if (null != mContext)
        {
            if (mNavigateMode)
            {
            	String mPlace = null,tPlace = null,line = null,code = "",alertMsg;

            	try {
    				mPlace = oGNIL.getResultData().getCurrentPlace();
    				tPlace = oGNIL.getResultData().getTargetPlace();
    				line = oGNIL.getResultData().getPositionLine();
    				code = oGNIL.getResultData().getCode();
    				oGNIL.getResultData().getCirclescope();
    				alertMsg = oGNIL.getResultData().getAlertMsg();

    				if (code.equals(PLACE_REACH))
                    {
                        MySettingSharePreferences.load(mContext,0);
                        playBeepSound();
                        vibrate();

                        switch (mNavagationType)
                        {
                            case 0:
                                MobclickAgentUtil.onEvent(mContext, "d6");
                                break;
                            case 2:
                                MobclickAgentUtil.onEvent(mContext, "d4");
                                break;
                        }

                        showToast(alertMsg, Toast.LENGTH_LONG);
                    }
                    else if (code.equals(PLACE_FLOOR))
                    {
                        showToast(alertMsg, Toast.LENGTH_LONG);
                    }
    			} catch (Exception e) {
    				 e.printStackTrace();
    				 mPlace = "";
    				 tPlace = "";
    				 line = "";
				}

                // During background polling only PLACE_FLOOR changes the drawing; other non-reach
                // codes leave it as is.
                if (mBkNavigate && ( ! code.equals(PLACE_REACH)))
                {
                    if (code.equals(PLACE_FLOOR))
                    {
                        mTPlacePoint = tPlace;
                        mLinePoints = line;
                        mMPlacePoint = mPlace;
                        mSavedMPlacePoint = mPlace;
                        redisplayMapView();
                        centerMyPlace(false);
                    }
                }
                else
                {
                    // The first response switches to background mode; a reach ends navigation. The
                    // target and route are stored in both cases.
                    if ( ! mBkNavigate)
                    {
                        mBkNavigate = true;
                    }

                    if (code.equals(PLACE_REACH))
                    {
                        mNavigating = false;
                        mBkNavigate = false;
                    }

                    mTPlacePoint = tPlace;
                    mLinePoints = line;

                    // A position on another floor switches floors, using cached data when
                    // possible; the marker stays on because mInMyFloor is set first.
                    if ( ! mPlace.equals(""))
                    {
                        String[] sPoint = mPlace.split(",");
                        if (sPoint[2].equals(mFloor))
                        {
                            mInMyFloor = true;
                            mMPlacePoint = mPlace;
                            mSavedMPlacePoint = mPlace;
                            redisplayMapView();
                            centerMyPlace(false);
                        }
                        else
                        {
                            mInMyFloor = true;
                            mMPlacePoint = mPlace;
                            mSavedMPlacePoint = mPlace;

                            if ( ! doChangeFloorSimple(sPoint[2]))
                            {
                                doChangeFloor(sPoint[2]);
                            }
                        }
                    }
                    else
                    {
                        redisplayMapView();
                        centerMyPlace(false);
                    }
                }

                // Inside the shop and not yet arrived, the next poll runs after GET_LOCATION_DELAY
                // on the same floor. A floor change instead leaves the dialog open for the new
                // floor's load. Outside the shop, navigation stops.
                boolean changeFloor = false;
                if (mInMyShop)
                {
                    if ( ! code.equals(PLACE_REACH))
                    {
                        String currFloor = "";
                        if ( ! mPlace.equals(""))
                        {
                            currFloor = mPlace.split(",")[2];
                        }

                        if (currFloor.equals("") || currFloor.equals(mFloor))
                        {
                            mHandler.postDelayed(mGetLocationRun, GET_LOCATION_DELAY);
                        }
                        else
                        {
                            if ( ! currFloor.equals(mFloor))
                            {
                                changeFloor = true;
                                mInMyFloor = true;
                                mMPlacePoint = mPlace;
                                mSavedMPlacePoint = mPlace;
                                doChangeFloor(currFloor);
                            }
                        }
                    }
                }
                else
                {
                    mNavigating = false;
                    mBkNavigate = false;
                }

                if ( ! changeFloor)
                {
                    closeProgressDialog();
                }
            }
        }
    }

    /**
     * Before the first success, failures use up mRetry at 1 s intervals and then stop. In
     * background mode they retry every second with no limit.
     */
    private void dealGetNavigationInfoFail(GetNavigationInfoForIOSLogic oGNIL)
    {
        if (null != mContext)
        {
            if ( ! mBkNavigate)
            {
                if (mRetry <= 0)
                {
                    mNavigating = false;
                    mNavFloor = "";
                    closeProgressDialog();
                }
                else
                {
                    mRetry -- ;
                    mHandler.postDelayed(mGetLocationRun, 1000);
                }
            }
            else
            {
                mHandler.postDelayed(mGetLocationRun, 1000);
            }
        }
    }

    /**
     * A single toast is reused so new messages replace shown ones.
     */
    private void initToast()
    {
        if (mToast == null)
        {
            mToast = Toast.makeText(
                                    mContext,
                                    "",
                                    Toast.LENGTH_SHORT);
        }
    }

    private void cancelToast()
    {
        if (mToast != null)
        {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Recreates the toast if onPause cancelled it, then shows msg for duration.
     */
    private void showToast(String msg, int duration)
    {
        initToast();

        if (mToast != null)
        {
            mToast.setDuration(duration);
            mToast.setText(msg);
            mToast.show();
        }
    }

    /**
     * Requests navigation info only when resumed, inside the shop and navigating. Otherwise, while
     * still navigating, it rechecks after GET_LOCATION_DELAY; once navigation ends it stops.
     */
    private class GetLocationRunnable implements Runnable
    {
        public void run()
        {
            if (null != mContext)
            {
                if ( ! mPaused && isInShop(NO_SHOW_TOAST) && mNavigating)
                {
                    getNavigationInfo();
                }
                else
                {
                    if (mNavigating)
                    {
                        mHandler.postDelayed(this, GET_LOCATION_DELAY);
                    }
                }
            }
        }
    }

    /**
     * Posted by doMap and its retries. While paused it keeps rechecking each GET_MAP_DELAY, and it
     * always forces a fresh map list.
     */
    private class GetMapRunnable implements Runnable
    {
        public void run()
        {
            if (null != mContext)
            {
                if ( ! mPaused)
                {
                    getMap(true);
                }
                else
                {
                    mHandler.postDelayed(this, GET_MAP_DELAY);
                }
            }
        }
    }

    /**
     * Posted by doZone and its retries, deferring the same way while paused.
     */
    private class GetZoneRunnable implements Runnable
    {
        public void run()
        {
            if (null != mContext)
            {
                if ( ! mPaused)
                {
                    getZone();
                }
                else
                {
                    mHandler.postDelayed(this, GET_ZONE_DELAY);
                }
            }
        }
    }

    /**
     * Posted by doMyPlace and its retries, deferring the same way while paused.
     */
    private class GetMyPlaceRunnable implements Runnable
    {
        public void run()
        {
            if (null != mContext)
            {
                if ( ! mPaused)
                {
                    getMyPlace(true);
                }
                else
                {
                    mHandler.postDelayed(this, GET_MY_PLACE_DELAY);
                }
            }
        }
    }

    /**
     * Animates between factors 1 and 2 over ZOOM_STEPS frames posted back to back. Each frame
     * resizes image and overlay, recomputes units, redraws points and moves labels; the last frame
     * clears mZooming.
     */
    private class ZoomRunnable implements Runnable
    {
        private static final int ZOOM_STEPS = MAP_SCALE;

        private int mZoom = 1;

        private float mStep = 1.0f;

        private String mMPlace = null;

        private String mTPlace = null;

        private String mLine = null;

        private List<Map<String, Object>> mZones = null;

        private int mZoomWidth = 0;

        private int mZoomHeight = 0;

        private float mDeltaWidth = 0.0f;

        private float mDeltaHeight = 0.0f;

        private float mZoomPercent = 1.0f;

        public ZoomRunnable(
                            int zoom,
                            String mPlace,
                            String tPlace,
                            String line,
                            List<Map<String, Object>> zones)
        {
            mZoom = zoom;
            mMPlace = mPlace;
            mTPlace = tPlace;
            mLine = line;
            mZones = zones;

            // Per-frame size change, a tenth of the unscaled map. Example: width 600 gives 60.
            mDeltaWidth = mMapWidth / (float) ZOOM_STEPS;
            mDeltaHeight = mMapHeight / (float) ZOOM_STEPS;
        }

        public void run()
        {
            if (null != mContext)
            {
                // Growing to factor 2: frame 1 gives 660 px at scale 1.1, frame 10 gives 1200 at
                // 2.0. Scrolling by half the delta keeps the view centered while content grows.
                if (mZoom == 2)
                {
                    mZoomWidth = (int) (mMapWidth + mDeltaWidth * mStep);
                    mZoomHeight = (int) (mMapHeight + mDeltaHeight * mStep);

                    if (mZoomWidth > mMapWidth * 2)
                    {
                        mZoomWidth = mMapWidth * 2;
                    }

                    if (mZoomHeight > mMapHeight * 2)
                    {
                        mZoomHeight = mMapHeight * 2;
                    }

                    mZoomPercent = 1.0f + mStep / (float) ZOOM_STEPS;
                    if (mZoomPercent > 2.0f)
                    {
                        mZoomPercent = 2.0f;
                    }

                    mGpsMapView.getImageMatrix()
                        .setScale(
                                  mZoomPercent,
                                  mZoomPercent);
                    mGpsScroller.smoothScrollBy(
                                                (int) mDeltaWidth / 2,
                                                (int) mDeltaHeight / 2);
                }
                else
                {
                    // Shrinking to factor 1 runs the same steps backwards: 1140 at 1.9 down to 600
                    // at 1.0, scrolling back by half the delta.
                    mZoomWidth = (int) (mMapWidth * 2 - mDeltaWidth * mStep);
                    mZoomHeight = (int) (mMapHeight * 2 - mDeltaHeight * mStep);

                    if (mZoomWidth < mMapWidth)
                    {
                        mZoomWidth = mMapWidth;
                    }

                    if (mZoomHeight < mMapHeight)
                    {
                        mZoomHeight = mMapHeight;
                    }

                    mZoomPercent = 2.0f - mStep / (float) ZOOM_STEPS;
                    if (mZoomPercent < 1.0f)
                    {
                        mZoomPercent = 1.0f;
                    }

                    mGpsMapView.getImageMatrix()
                        .setScale(
                                  mZoomPercent,
                                  mZoomPercent);
                    mGpsScroller.smoothScrollBy(
                                                (int) - mDeltaWidth / 2,
                                                (int) - mDeltaHeight / 2);
                }

                // Units follow the animated size so the overlay and labels stay aligned with the
                // image in each frame.
                mWidthUnits = (float) mZoomWidth * mWidthPercent / Float.parseFloat(getMapDataByFloor(mFloor)
                    .get("x"));
                mHeightUnits = (float) mZoomHeight * mHeightPercent / Float.parseFloat(getMapDataByFloor(mFloor)
                    .get("y"));

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGPSView.getLayoutParams();
                lp.width = mZoomWidth;
                lp.height = mZoomHeight;
                // The same params object goes on both views, so image and overlay always share a
                // size.
                mGpsMapView.setLayoutParams(lp);
                mGPSView.setLayoutParams(lp);

                mGPSView.setViewDimension(mZoomWidth, mZoomHeight, mWidthUnits, mHeightUnits);
                mGPSView.initPoint(mMPlace, mTPlace, mLine, mZones);

                relayoutBubbleViews(BubbleViewType.Both);

                // mStep runs from 1 to 10, one frame each, before mZooming is cleared.
                if (mStep < ZOOM_STEPS)
                {
                    mStep += 1.0f;
                    mHandler.post(this);
                }
                else
                {
                    mZooming = false;
                }
            }
        }
    }

    // Downsamples the map file in place, then redraws the map on the UI thread
    private class ScaleBitmapThread extends Thread
    {

        String mPath;

        public ScaleBitmapThread(String path)
        {
            super("GPSInsideMapView.ScaleBitmapThread");
            mPath = path;
        }

        /**
         * Downsamples to fit a budget of four times the viewport area and overwrites the file as
         * PNG. It then posts a remap. If the result is still over twice the view size, the remap
         * downsamples again.
         */
        public void run()
        {
            if (null != mContext)
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPath, opts);

                // Example for a 720x1280 view: budget 1440*2560 = 3686400 pixels. A 4000x3000 map
                // gives ceil(sqrt(12000000/3686400)) = 2, so it is decoded at 2000x1500. The temp
                // buffer is the budget rounded up to whole KiB.
                int pixel = mViewWidth * 2 * (mViewHeight * 2);
                opts.inSampleSize = Math.max(
                                             2,
                                             computeSampleSize(
                                                               opts,
                                                               - 1,
                                                               pixel));
                opts.inJustDecodeBounds = false;
                opts.inDither = false;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inTempStorage = new byte[(pixel / 1024 + 1) * 1024];
                // RGB_565 uses two bytes per pixel and no alpha.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bm = null;
                FileOutputStream fos = null;
                try
                {
                    bm = BitmapFactory.decodeFile(mPath, opts);

                    fos = new FileOutputStream(new File(mPath));
                    bm.compress(
                                Bitmap.CompressFormat.PNG,
                                100,
                                fos);
                    fos.flush();
                    fos.close();
                    fos = null;

                    bm.recycle();
                    bm = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (bm != null && !bm.isRecycled())
                    {
                        try
                        {
                            bm.recycle();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Redrawing goes back through mHandler so views are touched from the handler's
                // thread; errors are only printed.
                if (mHandler != null)
                {
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (null != mContext)
                                {
                                    displayMapView(
                                                   true,
                                                   NON_SMOOTH_SCROLL,
                                                   mMPlacePoint,
                                                   mTPlacePoint,
                                                   mLinePoints,
                                                   mZoneLists);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Rounds the initial size up: to a power of two when 8 or less, else to a multiple of 8.
     * Examples: 3 gives 4, 9 gives 16, 17 gives 24.
     */
    private int computeSampleSize(
                                  BitmapFactory.Options options,
                                  int minSideLength, int maxNumOfPixels)
    {

        int initialSize = computeInitialSampleSize(
                                                   options,
                                                   minSideLength,
                                                   maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8)
        {
            roundedSize = 1;
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        }
        else
        {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor meeting the pixel budget; upperBound comes from the
     * minimum side, or 128 when that is -1. This class passes -1 for the side, so the result is
     * lowerBound, or 1 with no budget.
     */
    private int computeInitialSampleSize(
                                         BitmapFactory.Options options,
                                         int minSideLength, int maxNumOfPixels)
    {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == - 1) ? 1 :
            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == - 1) ? 128 : (int) Math.min(
                                                                       Math.floor(w / minSideLength),
                                                                       Math.floor(h / minSideLength));
        if (upperBound < lowerBound)
        {
            return lowerBound;
        }
        if ((maxNumOfPixels == - 1) && (minSideLength == - 1))
        {
            return 1;
        }
        else if (minSideLength == - 1)
        {
            return lowerBound;
        }
        else
        {
            return upperBound;
        }
    }

    /**
     * True only when WifiConnectivityInfo reports terminal location 1 for the activity and the
     * user's shop id equals mShop. Optionally shows a toast otherwise.
     */
    private boolean isInShop(boolean showToast)
    {
    	boolean inShop = true;
    	
    	if (1 != WifiConnectivityInfo.instance()
    	    									     .getTerminalLocation(mActivity)
    	    || ! UserData.getShopId().equals(mShop))
        {
            inShop = false;

            if (showToast)
            {
                showToast(mActivity.getString(R.string.no_in_shop_connect_jlf), Toast.LENGTH_SHORT);
            }
        }
        
        return inShop;
    }

    /**
     * A null id clears the list data; otherwise the list is loaded from local shopping data by id.
     */
    public void setShoppingList(String sShoppingListID)
    {
        if (null != sShoppingListID)
        {
            setShoppingListEntity(ShoppingData.Instance()
                .getShoppingListDataFromLocalById(sShoppingListID));
        }
        else
        {
            setShoppingListEntity(null);
        }
    }

    public void setShoppingListEntity(ShoppingListEntity oShoppingListEntity)
    {
        m_oShoppingListEntity = oShoppingListEntity;

        setShoppingListProductEntitys(null != oShoppingListEntity ? oShoppingListEntity.productList : null);
    }

    /**
     * The list id comes from the first non-null product. Only non-empty area ids enter the zone
     * set, which zone navigation tests to choose the shopping-list route.
     */
    private void setShoppingListProductEntitys(ArrayList<ShoppingListProductEntity> oProductList)
    {
        m_sShoppingListID = null;
        m_oHasProductZoneSet.clear();

        if (null != oProductList)
        {
            int iProductListSize = oProductList.size();

            for (int i = 0; i < iProductListSize; i ++ )
            {
                ShoppingListProductEntity oProductEntity = oProductList.get(i);
                if (null != oProductEntity)
                {
                    if (null == m_sShoppingListID)
                    {
                        m_sShoppingListID = oProductEntity.listId;
                    }

                    if (null != oProductEntity.areaId)
                    {
                        if (1 <= oProductEntity.areaId.length())
                        {
                            m_oHasProductZoneSet.add(oProductEntity.areaId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds its own copy of the floors to list. It is separate from the outer mMapData, which it
     * shadows.
     */
    public class GPSInsideMapViewFloorAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;

        private List<Map<String, String>> mMapData = new ArrayList<Map<String, String>>();

        public GPSInsideMapViewFloorAdapter()
        {
            mInflater = LayoutInflater.from(mActivity);
        }

        /**
         * Copies the given entries so later changes to the caller's list do not affect the rows.
         */
        public void setData(List<Map<String, String>> mapData)
        {
            mMapData.clear();
            mMapData.addAll(mapData);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mMapData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mMapData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Inflates a new row each call and tags it with its floor map for the click listener. Rows
         * show the f string resource followed by the floor, with a different background when only
         * one floor is listed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item = mInflater.inflate(R.layout.floor_spinner_item_layout, null);
            Map<String, String> data = mMapData.get(position);
            item.setTag(data);
            TextView floor = (TextView) item.findViewById(R.id.mfloor);
            floor.setText(mContext.getString(R.string.f) + data.get("floor"));

            if (mMapData.size() > 1)
            {
                floor.setBackgroundResource(R.drawable.floor_bg);
            }
            else
            {
                floor.setBackgroundResource(R.drawable.one_floor_bg);
            }

            return item;
        }
    }

    public void displayBubbleViewsAll()
    {
        displayBubbleViews(BubbleViewType.Both);
    }

    /**
     * Decodes the whole file just to confirm it is a readable image, then recycles the result.
     * Returns false on a null decode or any exception.
     */
    public boolean IsMapFileValid(
                                  File f)
    {
        boolean bRet = true;

        FileInputStream fis = null;
        Bitmap oriBitmap = null;
        try
        {
            fis = new FileInputStream(f);
            oriBitmap = BitmapFactory.decodeStream(fis);
            if (oriBitmap == null)
            {
                bRet = false;
            }
            else
            {
            	if (!oriBitmap.isRecycled())
            	{
            		oriBitmap.recycle();
            	}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bRet = false;
        }

        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * Implemented by the host to show or hide a progress dialog. The cancel listener passed to the
     * show call finishes the activity when no floor was chosen.
     */
    public interface IGPSInsideMapViewListener
    {
        void OnGPSInsideMapViewShowProgressDialog(DialogInterface.OnCancelListener oPDOLCancelListener);

        void OnGPSInsideMapViewHideProgressDialog();
    }
}
