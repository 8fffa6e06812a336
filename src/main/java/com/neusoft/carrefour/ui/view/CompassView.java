/*
 * Shows an arrow that guides a shopper toward a target area and switches it to elevator, arrival
 * or shopping icons as the route changes. The owning activity calls initView, then doShowCompass,
 * which posts GetCompassRunnable on a Handler. Each run calls getCompass, which sends one
 * asynchronous position request. The response stores two angle offsets (N and L) and reschedules
 * the next run, while sensor callbacks rotate the arrow from those offsets and the live heading. A
 * session counter, bumped by doShowCompass, cancelShowCompass and onDestroy, makes responses to
 * earlier requests be ignored. The constructor casts its context to GPSCompassActivity, so any
 * other context throws ClassCastException.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.logic.GetCenterCoorLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.preferences.MySettingSharePreferences;
import com.neusoft.carrefour.ui.BaseActivity;
import com.neusoft.carrefour.ui.GPSCompassActivity;
import com.neusoft.carrefour.util.VibrateUtils;

import java.io.IOException;

public class CompassView extends FrameLayout {
    private static final String TAG = "CompassView";
    private static final boolean LOG = false;
    // 取得当前指南针转向信息的时间间隔
    public static final int GET_COMPASS_DELAY = 1000;

    /**
     * Retries allowed after a failed response before any success. doShowCompass sets mRetry to 2,
     * so the request is sent up to three times, 1000 ms apart, before the no-signal tip is shown.
     */
    public static final int RETRY_COUNT = 2;

    /**
     * These three values are compared with the code field of the position response. PLACE_REACH
     * and PLACE_UNREACH are also sent as the navigator flag.
     */
    public static final String PLACE_REACH = "1";// 区域到达
    public static final String PLACE_UNREACH = "0";// 区域未到达
    public static final String PLACE_FLOOR = "2";// 电梯
    
    private Context mContext;
    private GPSCompassActivity mActivity;
    
    /**
     * While true, sensor updates are ignored, so the elevator icon stays upright.
     */
    private boolean mElevatorLoad = false;// 标识是否在电梯圖標
    
    private MediaPlayer mediaPlayer;// 音频播放器
    // 播放声音的音量
    public static final float BEEP_VOLUME = 0.1F;
    // 指南针
    private ImageView mCompassView;
    // 指南针相对布局
    private RelativeLayout mCompassLayout;

    private Handler mHandler;// 用于实时计算转向角度

    private GetCompassRunnable mGetCompassRun;// 实时计算角度任务

    private SensorDetect mSensorDetect;// 传感器监听器

    /**
     * Rotation last applied to the arrow. Each new RotateAnimation starts from it, so the image
     * continues from its current pose.
     */
    private int mCurrentDegree = 0; // 当前指南针指向

    /**
     * Heading offset taken from the response angle, truncated to an int.
     */
    private int mOffsetNDegree = 0; // n角度差

    /**
     * Bearing from the current position to the target, as computed by calculateLDegree; range 180
     * to 540.
     */
    private int mOffsetLDegree = 0;// L角度计算值

    private boolean mPaused = false;// 当前页面是否已挂起

    private String mNavTarget = "";
    
    private String mCategoryId = "";
    
    private String mTargetName = "";

    /**
     * False until the first successful response of a navigation. While false, requests show the
     * progress dialog and failures use the limited retry count; once true, failures poll without
     * limit.
     */
    private boolean mBkNavigate = false;
    
    /**
     * True from doShowCompass until arrival, cancel or exhausted retries. A stale response closes
     * the progress dialog only when this is false, so it does not close the dialog of a newer
     * navigation.
     */
    private boolean mNavigating = false; // 是否已经开始复合导航

    private int mRetry = 0;
    
    private String mShoppingListType = "";

    private BaseActivity.Parameter mParameter;

    /**
     * Counts doShowCompass calls. The calibration tip shows when the count is 1 or a multiple of
     * 5, which is the 1st, 5th, 10th call and so on.
     */
    private int mCompassCount = 1;
    
    /**
     * Gates both the arrow's rotation from sensor data and the rescheduling of polling after a
     * success.
     */
    private boolean mCompassing = false;
    
    /**
     * Read once at construction and sent with every position request.
     */
    public String shopId;
    
    private CompassReachListener mCompassReachListener = null;
    
    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
        mActivity = (GPSCompassActivity)context;
        
        // Inflates the layout into this view itself, so findViewById in initView finds its
        // children.
        LayoutInflater.from(mContext).inflate(R.layout.gps_compass_view, this);
        
        shopId = UserData.getShopId();
    }

    /**
     * Must run before doShowCompass, cancelShowCompass or any response, because it creates
     * mHandler, mGetCompassRun and the view references those methods use. Sensor listening starts
     * here, but the arrow does not turn until the first successful response sets mCompassing.
     */
    public void initView(BaseActivity.Parameter parameter) {
        mParameter = parameter;
        mNavTarget = mParameter.areaId;
        mCategoryId = mParameter.categoryId;
        mTargetName = mParameter.productName;

        mCompassLayout = (RelativeLayout) findViewById(R.id.gps_compass);
        mCompassView = (ImageView) findViewById(R.id.compass);

        // initBeepSound relies on mActivity, which the constructor has already set.
        initBeepSound();

        // 实时计算转向角度
        mHandler = new Handler();
        mGetCompassRun = new GetCompassRunnable();

        mSensorDetect = new SensorDetect(mContext);

        mSensorDetect.setSensorListener(new SensorDetect.SensorListener() {

            @Override
            public void onSensorPeriod(String angle, String distance) {
                // 传感器周期被检索到后实时计算角度
                if (!CompassView.this.mCompassing || CompassView.this.mElevatorLoad) {
                    return;
                }
                // The sensor angle string must parse as an integer, or parseInt throws
                // NumberFormatException.
                CompassView.this.rotateCompass(Integer.parseInt(angle));
            }

        });
        mSensorDetect.onResume();
    }
    
    public void setReachListener(CompassReachListener listener) {
    	mCompassReachListener = listener;
    }

    /**
     * Combines the heading with both offsets. For example, N=30, heading 90 and L=200 give
     * importAngle 300 and total (200+300)%360 = 140, so the arrow turns from mCurrentDegree to
     * 140.
     */
    private void rotateCompass(int degree) {
        // 计算相对角度
        double importAngle = mOffsetNDegree + 360 - degree;// N角度计算值
        double totalAngle = (mOffsetLDegree + importAngle) % 360;

        // 指南针旋转
        Animation anim = new RotateAnimation(mCurrentDegree, (int) totalAngle, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mCurrentDegree = (int) totalAngle;

        // Zero duration with fillAfter makes the rotation take effect at once and stay after the
        // animation ends.
        anim.setDuration(0);
        anim.setFillAfter(true);
        mCompassView.startAnimation(anim);
    }

    // 取得现在位置信息方法
    private void getCompass() {
        // 如果结束地址没有传值，则返回
        if ((mNavTarget == null || mNavTarget.equals("")) && (mCategoryId == null || "".equals(mCategoryId))) {
            // Returning here schedules no further run, so polling stops when there is neither an
            // area nor a category.
            return;
        }
        // 在未返回前显示进度框
        if (!mBkNavigate) {
            // The progress dialog appears only for the first request of each navigation, not for
            // background polls.
            showProgressDialog();
        }

        GetCenterCoorLogic oGetCenterCoorLogic = new GetCenterCoorLogic();

        oGetCenterCoorLogic.setAreaId(mNavTarget);
        oGetCenterCoorLogic.setShopId(shopId);
        // isNavigator starts as PLACE_REACH and is set to PLACE_UNREACH when any response arrives.
        // Requests sent before the first response carry "1"; every later request carries "0".
        oGetCenterCoorLogic.setNavigator(isNavigator);
        oGetCenterCoorLogic.setCategoryId(mCategoryId);

        // Captures the session at send time so the handler can tell whether the request has been
        // superseded.
        final int session = mCompassSession;
        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
            	
            	isNavigator = PLACE_UNREACH;
            	
            	// The session changed after this request was sent, so its result is dropped.
            	if (session != mCompassSession) {
            	    if (!mNavigating) {
            	        closeProgressDialog();
            	    }
            	    return;
            	}
            	
                GetCenterCoorLogic oGetCenterCoorLogicTmp = (GetCenterCoorLogic) result;
                // Success needs HTTP-style status "200" and a parsed body; anything else falls
                // through to the retry logic.
                if ("200".equals(oGetCenterCoorLogicTmp.getResponseStatus())
                        && oGetCenterCoorLogicTmp.isResponseParseOk()) {
                    // 本地坐标点
                	String mPlace;
                    String tPlace;
                    String angle;
                    String code;
                    // Any exception while reading the result leaves empty positions, which closes
                    // the dialog and returns below without rescheduling, ending the polling.
                    try {
                    	mPlace = oGetCenterCoorLogicTmp.getResultData().getCurrentPosition();
                    	tPlace = oGetCenterCoorLogicTmp.getResultData().getTargetPosition();
                    	angle = oGetCenterCoorLogicTmp.getResultData().getAngle();
                    	code = oGetCenterCoorLogicTmp.getResultData().getCode();
                    	oGetCenterCoorLogicTmp.getResultData().getAlertMsg();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlace = "";
                        tPlace = "";
                        angle = "0";
                        code = "";
                    }
                    // 坐标点没有取到则返回
                    if (mPlace.equals("") || tPlace.equals("")) {
                        closeProgressDialog();
                        return;
                    }
                    // n角度计算
                    mOffsetNDegree = (int) Float.parseFloat(angle);

                    // 如果是第一次调用则关闭进度对话框并设置为后台处理
                    if (!mBkNavigate || PLACE_REACH.equals(code)) {
                        // 第一次取角度数据结束处理，使显示出第一个数据
                        if (!mBkNavigate) {
                            mBkNavigate = true;
                        }

                        if (!mCompassing) {
                            mCompassing = true;
                        }

                        // 到达目的地
                        if (PLACE_REACH.equals(code)) {
                            mNavigating = false;
                            mBkNavigate = false;
                        }
                    }

                    Log.d("dxf", "code = " + code);
                    if (PLACE_REACH.equals(code)) {
                    	MySettingSharePreferences.load(mContext, 0);
                        playBeepSound();
                        vibrate();
                        
                        if (mCompassReachListener != null) {
                        	mCompassReachListener.reach(mNavTarget, mCategoryId, mTargetName);
                        }
                    }
                    // 如果未到达电梯或是终点则取L角度计算值
                    if (!PLACE_REACH.equals(code)) {
                        // 当前位置坐标取得
                        String[] mPoint = mPlace.split(",");
                        // Positions are comma-separated as x,y,floor, for example "12.5,30,2".
                        // Only x and y feed the bearing; the third field is the floor.
                        float px1 = Float.parseFloat(mPoint[0]);
                        float py1 = Float.parseFloat(mPoint[1]);

                        // 目标位置坐标取得
                        String[] tPoint = tPlace.split(",");
                        float px2 = Float.parseFloat(tPoint[0]);
                        float py2 = Float.parseFloat(tPoint[1]);

                        String placeTips = "";
                        String producetips = "";
                        // Elevator case: floors are compared as floats. If they differ, the up or
                        // down text is inserted into the enter-floor tip.
                        if (PLACE_FLOOR.equals(code)) {
                        	Log.d("dxf", "elevator");
                        	float mFloor = Float.parseFloat(mPoint[2]);
                            float tFloor = Float.parseFloat(tPoint[2]);
                        	
                            mCompassView.setImageResource(R.drawable.elevator);
                            
                            if (mFloor != tFloor) {
                            	placeTips = mContext.getString(R.string.enter_floor_tips);
                            	String upDownTips = "";
                            	if (mFloor < tFloor) {
		                            upDownTips = mContext.getString(R.string.enter_floor_up_tips);
		                            placeTips = String.format(placeTips,upDownTips);
                            	} else {
                            		upDownTips = mContext.getString(R.string.enter_floor_down_tips);
                            		placeTips = String.format(placeTips,upDownTips);
                            	}
                            	showCompassTips(placeTips, producetips);
                            	if (CompassView.this.mParameter.shoppingListGPSMode
                                        && CompassView.this.mActivity instanceof GPSCompassActivity) {
                                    CompassView.this.mActivity.changeListViewText(placeTips);
                                }
                            }
                            
                            // 设置指南针旋转角度
                            if (!mElevatorLoad) {
                                // On the first elevator response only, the rotation is reset to 0
                                // and the flag is set. Later elevator responses just keep the
                                // icon.
                                Animation anim = new RotateAnimation(mCurrentDegree, 0, Animation.RELATIVE_TO_SELF,
                                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                mCurrentDegree = 0;

                                anim.setDuration(0);
                                anim.setFillAfter(true);
                                mCompassView.startAnimation(anim);

                                mCompassView.setImageResource(R.drawable.elevator);
                                mElevatorLoad = true;
                            }
                        } else {
                        	Log.d("dxf", "compass");
                        	String name = mTargetName;
                        	String goTips = mContext.getString(R.string.compass_go_tips);
                            goTips = String.format(goTips, name);
                            if (mParameter.productNameForGPS != null && !mParameter.productNameForGPS.equals("")) {
                                String goProTips = mContext.getString(R.string.compass_go_producetips);
                                goProTips = String.format(goProTips, mParameter.productNameForGPS);
                                producetips = goProTips;
                            }
                            
                            // 当前显示电梯图标
                            if (mElevatorLoad) {
                                // Floor fields are compared as strings here. Reaching the target
                                // floor after an elevator restores the compass icon, resets
                                // rotation, clears the flag and shows the go tip.
                                if (mPoint[2].equals(tPoint[2])) {
                                    mCompassView.setImageResource(R.drawable.compass);
                                    mCurrentDegree = 0;
                                    // 按角度旋转一直显示
                                    Animation anim = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);

                                    anim.setDuration(0);
                                    anim.setFillAfter(true);
                                    mCompassView.startAnimation(anim);

                                    mElevatorLoad = false;
                                    
                                    placeTips = goTips;
                                    showCompassTips(placeTips, producetips);
                                    if (CompassView.this.mParameter.shoppingListGPSMode
                                            && CompassView.this.mActivity instanceof GPSCompassActivity) {
                                        CompassView.this.mActivity
                                                .changeListViewText("ProArea");
                                    }
                                } else {
                                    mCompassView.setImageResource(R.drawable.elevator);
                                }
                            } else {
                                mCompassView.setImageResource(R.drawable.compass);
                                if (mPoint[2].equals(tPoint[2])) {
                                    placeTips = goTips;
                                    showCompassTips(placeTips, producetips);
                                    if (CompassView.this.mParameter.shoppingListGPSMode
                                            && CompassView.this.mActivity instanceof GPSCompassActivity) {
                                        CompassView.this.mActivity
                                                .changeListViewText("ProArea");
                                    }
                                } else {
                                    // Not in an elevator and on another floor: the tip names the
                                    // target floor and the product tip is left empty.
                                    placeTips = mContext.getString(R.string.compass_floor_tips);
                                    placeTips = String.format(placeTips, tPoint[2]);
                                    showCompassTips(placeTips, "");
                                    if (CompassView.this.mParameter.shoppingListGPSMode
                                            && CompassView.this.mActivity instanceof GPSCompassActivity) {
                                        CompassView.this.mActivity
                                                .changeListViewText(placeTips);
                                    }
                                }
                            }
                        }

                        // L角度计算部分代码调用
                        int mLangle = calculateLDegree(px1, py1, px2, py2);

                        // L角度初始化
                        mOffsetLDegree = mLangle;

                        // 一定时间后再次调用该方法
                        if (mCompassing) {
                            // The next poll runs after a fixed 2000 ms, and only while compassing;
                            // retries after failures use GET_COMPASS_DELAY instead.
                            mHandler.postDelayed(mGetCompassRun, 2000);
                        }
                    } else {
                        // Arrival: pending polls are removed and mCompassing is cleared, so no
                        // reschedule or sensor rotation follows. The arrow is reset to 0 before
                        // the icon changes.
                        mHandler.removeCallbacks(mGetCompassRun);

                        mCompassing = false;
                        Animation anim = new RotateAnimation(mCurrentDegree, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        mCurrentDegree = 0;
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        mCompassView.startAnimation(anim);

                        // In shopping-list mode the arrival icon appears only once the activity
                        // reports every product done; otherwise the shopping icon is shown.
                        if (mParameter.shoppingListGPSMode) {
                            if (CompassView.this.mActivity.productListAllFinished()) {
                                mCompassView.setImageResource(R.drawable.arrive_icon);
                            } else {
                                mCompassView.setImageResource(R.drawable.shopping);
                            }
                        } else {
                            mCompassView.setImageResource(R.drawable.arrive_icon);
                        }
                        
                        String name = mTargetName;
                        String entTips = mContext.getString(R.string.compass_reach_tips);
                        entTips = String.format(entTips, name);
                        String producetips = "";
                        if (mParameter.productNameForGPS != null && !mParameter.productNameForGPS.equals("")) {
                            String goProTips = mContext.getString(R.string.compass_go_producetips);
                            goProTips = String.format(goProTips, mParameter.productNameForGPS);
                            producetips = goProTips;
                        }

                        // showCompassTips does nothing in shopping-list mode, so that mode clears
                        // the list text directly.
                        if (mParameter.shoppingListGPSMode) {
                            if (entTips != null && !entTips.equals("") && CompassView.this.mActivity instanceof GPSCompassActivity) {
                                CompassView.this.mActivity.changeListViewText("");
                            }
                        } else {
                            showCompassTips(entTips, producetips);
                        }
                    }
                    closeProgressDialog();
                } else {
                    // Before any success, up to mRetry retries are posted 1000 ms apart, then a
                    // no-signal tip ends the attempt. After a success, failures show no-signal and
                    // keep polling every 1000 ms with no limit.
                    if (!mBkNavigate) {
                        if (mRetry <= 0) {
                        	mNavigating = false;
                            // 没有数据则显示
                            closeProgressDialog();
                            showCompassTips(mContext.getString(R.string.compass_no_singal), "");
                        } else {
                            mRetry--;
                            mHandler.postDelayed(mGetCompassRun, GET_COMPASS_DELAY);
                        }
                    } else {
                      showCompassTips(mContext.getString(R.string.compass_no_singal), "");
                      mHandler.postDelayed(mGetCompassRun, GET_COMPASS_DELAY);
                    }
                }
            }
        };

        CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
        oExecutor.execute(oCarrefourAsyncTask, oGetCenterCoorLogic);
    }
    
    /**
     * Navigator flag sent with each request; see its use in getCompass.
     */
    private String isNavigator = PLACE_REACH;

    // 当前导航请求的序号，取消、重新开始或销毁时递增，旧请求的返回结果将被忽略
    private int mCompassSession = 0;

    // 执行取得指南针转向信息
    public void doShowCompass() {
    	
    	Toast.makeText(mContext, R.string.navitage_first_notification, 2000).show();
    	Toast.makeText(mContext, R.string.navitage_note_notification, 2000).show();
    	
    	// mCompassCount is read before the increment, so the first call also shows the tip.
    	if (mCompassCount == 1 || mCompassCount % 5 == 0) {
    		Toast.makeText(mContext, mContext.getString(R.string.product_detail_gps_adjust_tips), Toast.LENGTH_LONG).show();
    	}
    	mCompassCount++;
    	
    	// Resets per-navigation state. mCompassing stays false until the first response arrives,
    	// so the arrow holds at 0 meanwhile.
    	mCompassing = false;
    	mNavigating = true;
        mBkNavigate = false;
        mElevatorLoad = false;
        mRetry = RETRY_COUNT;
        
        showCompassTips("","");
        mCompassView.setImageResource(R.drawable.compass);
        mCurrentDegree = 0;
        Animation anim = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(0);
        anim.setFillAfter(true);
        mCompassView.startAnimation(anim);
        
        // 计算当前角度
        mCompassSession++;
        // Removing pending runs before posting keeps a single polling chain. The session increment
        // above makes any in-flight response be ignored.
        mHandler.removeCallbacks(mGetCompassRun);
        mHandler.post(mGetCompassRun);
    }

    /**
     * 取消导航
     */
    public void cancelShowCompass(){
    	mCompassing = false; 
    	mNavigating = false;
    	mBkNavigate = false;
    	
        // Hides the whole compass layout. The session increment makes any response still in flight
        // be ignored.
        mCompassLayout.setVisibility(View.GONE);

        mCompassSession++;

        mHandler.removeCallbacks(mGetCompassRun);
    }
    
    private void showCompassTips(String tips1, String tips2) {
        // Tips go to the activity only outside shopping-list mode.
        if (!mParameter.shoppingListGPSMode && mActivity instanceof GPSCompassActivity) {
            mActivity.changeListViewText(tips1, tips2);
        }
    }

    // 计算L角度
    private int calculateLDegree(float px1, float py1, float px2, float py2) {
        /* 计算L的角度 */
        double a1 = py2 - py1;
        double b1 = px2 - px1;

        // 目标方向与纵轴的夹角（弧度）
        double radians = Math.acos(Math.abs(a1 / Math.sqrt(b1 * b1 + a1 * a1)));
        // Converts radians to degrees: 180/(π/r) equals r·180/π. The angle to the y axis lies
        // between 0 and 90. For example, from (0,0) to (1,1), acos(1/√2) gives 45. Identical
        // points give 0/0, which is NaN, and the int cast at the end turns NaN into 0.
        double lAngle = 180 / (Math.PI / radians);

        // Quadrant correction that turns the 0–90 angle into a full-circle bearing. For (0,0) to
        // (−1,1), b1 ≤ 0 and a1 ≥ 0 give 360 − 45 = 315. On an axis (b1 or a1 zero), the first
        // matching branch wins.
        if (b1 <= 0 && a1 >= 0) {
            lAngle = 360 - lAngle;
        } else if (b1 <= 0 && a1 <= 0) {
            lAngle += 180;
        } else if (b1 >= 0 && a1 <= 0) {
            lAngle = 180 - lAngle;
        }

        // Returns 180 − lAngle + 360, which lies between 180 and 540. The (1,1) example gives 495
        // and the (−1,1) example gives 225; rotateCompass reduces the total modulo 360.
        return (int) (180 - lAngle + 360);
    }

    private void showProgressDialog() {
        // 在未返回前显示进度框
        if (!mPaused) {
            mActivity.showProgressDialog(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
    }

    protected void closeProgressDialog() {
        if(null!=mActivity){
        	mActivity.closeProgressDialog();
        }
    }

    /**
     * Stops sensor updates. mPaused also makes GetCompassRunnable repost itself every 1000 ms
     * instead of requesting.
     */
    public void onPause() {
        mPaused = true;
        // 挂起期间停止传感器监听
        if (mSensorDetect != null) {
            mSensorDetect.onPause();
        }
    }

    /**
     * Restarts sensor updates; the next runnable tick resumes requests.
     */
    public void onResume() {
        mPaused = false;
        if (mSensorDetect != null) {
            mSensorDetect.onResume();
        }
    }

    /**
     * Bumping the session discards any response still in flight, and pending runs are removed.
     */
    public void onDestroy() {
        mCompassSession++;
        closeProgressDialog();
        if (mHandler != null) {
            mHandler.removeCallbacks(mGetCompassRun);
        }
    }

    /**
     * 实时计算角度任务
     * */
    private class GetCompassRunnable implements Runnable {
        /**
         * Each run sends at most one request. Later runs are scheduled only by doShowCompass, the
         * response handler or the paused branch.
         */
        @Override
        public void run() {
            // 挂起期间延迟后再次尝试
            if (!mPaused) {
                getCompass();
            } else {
                mHandler.postDelayed(this, GET_COMPASS_DELAY);
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * The player is created once. On an IOException it is reset to null, which makes playBeepSound
     * do nothing. prepare is called synchronously, so start can be called directly later.
     */
    private void initBeepSound() {
        if (mediaPlayer == null) {
            // Play on the music stream.
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.reach_zone_tips);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSound() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void vibrate() {
        // Vibrates for 1000 ms on arrival.
        VibrateUtils.vibrate(mContext, 1000L);
    }
    
    /**
     * Called on arrival with the current target's area id, category id and name.
     */
    public interface CompassReachListener {
    	void reach(String areaId, String categoryId, String targetName);
    }
}
