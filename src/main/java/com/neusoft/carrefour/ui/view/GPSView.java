/*
 * Draws a floor map overlay of coloured zones, a dashed route, a current-position marker and a
 * target marker, and turns touches on it into listener callbacks. Callers first give the map size
 * and scale through setViewDimension, then pass comma- and semicolon-separated coordinate strings
 * to initPoint, which converts them to pixel arrays stored in maps under "points" and requests a
 * redraw. Each onDraw rebuilds a Region for every drawn shape and stores it under "region" in the
 * same maps. onTouchEvent hit-tests a single-finger release against those regions. Two-finger
 * moves compare finger spacing with the spacing when the second finger landed, switching between
 * two zoom states.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.neusoft.carrefour.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * GPS位置视图
 *
 */
public class GPSView extends View
{

    private static final String TAG = "GPSView";
    
    private static final boolean LOG = false;

    /**
     * Map size in pixels; adjustTargetCoordinateX/Y keep the target bitmap inside it.
     */
    private float mMapWidth, mMapHeight;// 地图尺寸

    private Bitmap mTPlace; // 目标位置

    private Bitmap mMplaceZone; // 当前位置的区域图

    /**
     * Source rectangle of the zone bitmap; with mMPZoneZoomR it drives the scaling matrix in
     * onDraw.
     */
    private RectF mMPZoneOrigR; // 当前位置区域原始图

    private RectF mMPZoneZoomR; // 当前位置区域缩放后图

    /**
     * Target bitmap width and height, and the side in pixels of the square the current-position
     * bitmap is scaled into.
     */
    private int mTPSizeW, mTPSizeH, mMPZoneSize;

    /**
     * Taken from the fourth field of the current-position string, or else set to MY_PLACE_ZONE;
     * turned into pixels the same way as an X coordinate.
     */
    private float mMPZoneDiameter; // 当前位置区域直径

    /**
     * Every parsed coordinate is multiplied by 10 and then by one of these, so they must be set
     * before initPoint; while they are 0 every point lands at the origin.
     */
    private float mWidthUnits, mHeightUnits;// 像素与CM单位换算 (像素/CM单位)

    /**
     * While true, the current-position marker is neither drawn nor hit-tested on release.
     */
    private boolean mOutsideMode = false;// 出场模式标志

    /**
     * False while initPoint rebuilds the data and true once it is done; onDraw draws nothing while
     * it is false.
     */
    private boolean mReInited = false;

    /**
     * Set when a second finger goes down and cleared on the first finger down; while it is set, a
     * release does no tap handling.
     */
    private boolean mMulitPointFlg = false;

    /**
     * While true, onDraw skips both position markers; zones and the route are still drawn.
     */
    private boolean mSensorEnable = true;

    /**
     * Top-left corner of the target bitmap as last placed by onDraw.
     */
    private float mTargetX, mTargetY;

    /**
     * When set, the current-position marker is centred on this layout box instead of on the parsed
     * coordinate.
     */
    private FrameLayout.LayoutParams mMyPlaceLp;// 布局参数

    /**
     * Holds "id" ("self"), "points" (Float[4]: x px, y px, third field, radius field) and, after a
     * draw, "region".
     */
    private Map<String, Object> mMyPlace;

    /**
     * Holds "id" ("target"), "points" (Float[3]) and, after a draw, "region".
     */
    private Map<String, Object> mTargetPlace;

    /**
     * Route vertices in drawing order, each a map with a Float[2] under "points".
     */
    private List<Map<String, Object>> mLineLists;

    /**
     * The caller's own list: initPoint adds "points" to each zone map and onDraw adds "region", so
     * the caller's maps are changed.
     */
    private List<Map<String, Object>> mZoneLists;

    /**
     * Positions of all pointers at the latest second-finger down; the baseline for pinch
     * detection.
     */
    private List<HashMap<String, Float>> mDownPoints;

    /**
     * The finger spacing must change by more than this many pixels before a zoom fires.
     */
    private static final int ZOOM_DIFF = 5; // 手指之间的距离差分值

    private static final int MY_PLACE_ZONE = 3; // 当前位置区域扩展尺寸

    private static final int PATH_WIDTH = 6; // 路径线宽度

    /**
     * Only 1 lets a spread call doZoomOut, and only 2 lets a pinch call doZoomIn; each call, when
     * a zoom listener is set, flips it to the other value, so a continuing gesture does not fire
     * the same direction again.
     */
    private int mZoomFactor = 2;// 缩放因子 (1:放大，2：缩小)

    private OnZoomListener mZoomListener = null;

    private OnActionDownListener mActionDownListener = null;

    private OnPlaceClickListener mPlaceClickListener = null;

    private OnZoneDblClickListener mZoneDblClickListener = null;

    private OnMapTouchListener mMapTouchListener = null;

    /**
     * 构造函数
     */
    public GPSView(Context context, AttributeSet attrs)
    {

        super(context, attrs);

        Log.e(TAG, "create|this=" + this);

    }

    @Override
    protected void finalize() throws Throwable
    {

        super.finalize();

        Log.e(TAG, "finalize|this=" + this);

    }

    /**
     * 销毁API
     */
    public void onDestroy()
    {

        // Recycles both bitmaps and returns every field to its initial value; because the bitmap
        // fields become null, a later initPoint decodes them again.
        Log.e(TAG, "onDestroy|this=" + this);

        // 清除位图显存
        if (mTPlace != null && !mTPlace.isRecycled())
        {
            mTPlace.recycle();
        }
        if (mMplaceZone != null && !mMplaceZone.isRecycled())
        {
            mMplaceZone.recycle();
            mMplaceZone = null;
        }

        // 成员属性
        mTPlace = null;
        mMplaceZone = null;
        mMPZoneOrigR = null;
        mMPZoneZoomR = null;
        mTPSizeW = 0;
        mTPSizeH = 0;
        mMPZoneSize = 0;
        mMPZoneDiameter = 0;
        mWidthUnits = 0;
        mHeightUnits = 0;
        mMapWidth = 0;
        mMapHeight = 0;
        mTargetX = 0;
        mTargetY = 0;
        mMyPlaceLp = null;
        mMyPlace = null;
        mTargetPlace = null;
        mLineLists = null;
        mZoneLists = null;
        mDownPoints = null;
        mOutsideMode = false;
        mReInited = false;
        mMulitPointFlg = false;
        mSensorEnable = true;
        mZoomFactor = 2;

        // 监听
        mZoomListener = null;
        mActionDownListener = null;
        mPlaceClickListener = null;
        mZoneDblClickListener = null;
        mMapTouchListener = null;

    }

    /**
     * 初始化点位数据
     */
    public void initPoint(String mPlace, String tPlace, String line, List<Map<String, Object>> zoneLists){
    	// Same as the five-argument form with a zoom step of 0.
    	this.initPoint(mPlace, tPlace, line, zoneLists, 0);
    }
    
    /**
     * Each string argument follows one rule: null keeps the previous data, an empty string clears
     * it, and anything else replaces it. A null zone list keeps the previous list. Coordinates
     * become pixels as value × 10 × units, e.g. "12.5" with mWidthUnits 0.2 gives 25.
     */
    public void initPoint(String mPlace, String tPlace, String line,
                          List<Map<String, Object>> zoneLists, float zoomStep)
    {

        // Keeps onDraw from drawing while the data is being rebuilt; set back to true at the end.
        mReInited = false;

        // 本人当前位置点
        if (mPlace != null)
        {
            if (mMyPlace == null)
            {
                mMyPlace = new HashMap<String, Object>();
            }
            mMyPlace.clear();
            if (!mPlace.equals(""))
            {
                String[] sPoint = mPlace.split(",");
                // At least three fields are required; String.split drops trailing empty fields, so
                // "10,20," counts as two fields and is ignored.
                if (sPoint.length > 2)
                {
                    Float[] fPoint = new Float[4];
                    if (!sPoint[0].equals(""))
                    {
                        fPoint[0] = Float.parseFloat(sPoint[0]) * 10.0f * mWidthUnits;
                    }
                    if (!sPoint[1].equals(""))
                    {
                        fPoint[1] = Float.parseFloat(sPoint[1]) * 10.0f * mHeightUnits;
                    }
                    // The third field is kept only when there are exactly three fields; with four
                    // fields, index 2 stays null and the radius is read instead.
                    if (sPoint.length == 3)
                    {
                        if (!sPoint[2].equals(""))
                        {
                            fPoint[2] = Float.parseFloat(sPoint[2]);
                        }
                    }
                    // With four fields and an empty fourth, the previous diameter is kept; with
                    // three fields it is reset to MY_PLACE_ZONE.
                    if (sPoint.length == 4)
                    {
                        // 如果有半径值，则用
                        if (!sPoint[3].equals(""))
                        {
                            fPoint[3] = Float.parseFloat(sPoint[3]);
                            mMPZoneDiameter = fPoint[3];
                        }
                    }
                    else
                    {
                        // 没有，则固定值
                        mMPZoneDiameter = (float) MY_PLACE_ZONE;
                    }
                    mMyPlace.put("id", "self");
                    mMyPlace.put("points", fPoint);
                }
            }
        }

        // 目标点
        if (tPlace != null)
        {
            if (mTargetPlace == null)
            {
                mTargetPlace = new HashMap<String, Object>();
            }
            mTargetPlace.clear();
            if (!tPlace.equals(""))
            {
                String[] sPoint = tPlace.split(",");
                if (sPoint.length > 2)
                {
                    // X and Y are scaled to pixels; the third field is stored as parsed.
                    Float[] fPoint = new Float[3];
                    if (!sPoint[0].equals(""))
                    {
                        fPoint[0] = Float.parseFloat(sPoint[0]) * 10.0f * mWidthUnits;
                    }
                    if (!sPoint[1].equals(""))
                    {
                        fPoint[1] = Float.parseFloat(sPoint[1]) * 10.0f * mHeightUnits;
                    }
                    if (sPoint.length == 3)
                    {
                        if (!sPoint[2].equals(""))
                        {
                            fPoint[2] = Float.parseFloat(sPoint[2]);
                        }
                    }
                    mTargetPlace.put("id", "target");
                    mTargetPlace.put("points", fPoint);
                }
            }
        }

        // 区域
        if (zoneLists != null)
        {
            mZoneLists = zoneLists;
            for (int i = 0; i < mZoneLists.size(); i++)
            {
                if (mZoneLists.get(i).get("areaxy") != null)
                {
                    String[] sPoint = ((String) mZoneLists.get(i).get("areaxy")).split(";");
                    // One extra pair holds a copy of the first point, closing the polygon: for
                    // "0,0;10,0;10,10" the array has 8 slots, and slots 6 and 7 end up equal to
                    // slots 0 and 1.
                    Float[] fPoint = new Float[(sPoint.length + 1) * 2];
                    for (int j = 0; j < sPoint.length; j++)
                    {
                        String[] xyPoint = sPoint[j].split(",");
                        // A pair lacking a second value becomes (0, 0); a pair with an empty value
                        // leaves that slot null.
                        if (xyPoint != null && xyPoint.length >= 2)
                        {
                            if (xyPoint[0] != null && !xyPoint[0].equals(""))
                            {
                                fPoint[j * 2] = Float.parseFloat(xyPoint[0]) * 10.0f * mWidthUnits;
                            }
                            if (xyPoint[1] != null && !xyPoint[1].equals(""))
                            {
                                fPoint[j * 2 + 1] = Float.parseFloat(xyPoint[1]) * 10.0f
                                        * mHeightUnits;
                            }
                        }
                        else
                        {
                            fPoint[j * 2] = 0f;
                            fPoint[j * 2 + 1] = 0f;
                        }
                        // Each pass writes the first point into the slot after the current pair;
                        // the next pass overwrites it, so only the copy after the last pair
                        // remains.
                        fPoint[j * 2 + 2] = fPoint[0];
                        fPoint[j * 2 + 3] = fPoint[1];
                    }
                    mZoneLists.get(i).put("points", fPoint);
                }
            }
        }

        // 路径线
        if (line != null)
        {
            if (mLineLists == null)
            {
                mLineLists = new ArrayList<Map<String, Object>>();
            }
            mLineLists.clear();
            if (!line.equals(""))
            {
                // Points are separated by ";" and fields by ","; entries with fewer than two
                // fields are skipped.
                String[] points = line.split(";");
                for (int i = 0; i < points.length; i++)
                {
                    String[] sPoint = points[i].split(",");
                    if (sPoint.length >= 2)
                    {
                        Float[] fPoint = new Float[2];
                        if (!sPoint[0].equals(""))
                        {
                            fPoint[0] = Float.parseFloat(sPoint[0]) * 10.0f * mWidthUnits;
                        }
                        if (!sPoint[1].equals(""))
                        {
                            fPoint[1] = Float.parseFloat(sPoint[1]) * 10.0f * mHeightUnits;
                        }
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("points", fPoint);
                        mLineLists.add(data);
                    }
                }
                // 取得当前位置，设为起点
                if (mMyPlace != null && mMyPlace.containsKey("points"))
                {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("points", mMyPlace.get("points"));
                    // The current position becomes the route's first vertex and shares its array,
                    // so the route starts at the marker.
                    mLineLists.add(0, data);
                }
            }
        }

        // 标点
        if (mTPlace == null)
        {
            // Decoded once and reused until onDestroy.
            mTPlace = BitmapFactory.decodeResource(getResources(), R.drawable.dst_p);
            mTPSizeW = mTPlace.getWidth();
            mTPSizeH = mTPlace.getHeight();
        }
        // 当前位置区域
        if (mMplaceZone == null)
        {
            mMplaceZone = BitmapFactory.decodeResource(getResources(), R.drawable.src_mask_p);
            mMPZoneOrigR = new RectF(0f, 0f, (float) mMplaceZone.getWidth(), (float) mMplaceZone
                    .getHeight());
        }
        // Recomputed on every call, e.g. diameter 3 with mWidthUnits 0.2 gives 6 px; the same size
        // serves as both width and height.
        mMPZoneSize = (int) (mMPZoneDiameter * 10.0f * mWidthUnits);
        mMPZoneZoomR = new RectF(0f, 0f, (float) mMPZoneSize, (float) mMPZoneSize);

        mReInited = true;

        // 重绘视图
        postInvalidate();

    }

    /**
     * 获取本人所在位置
     */
    public Float[] getMyPlace()
    {

        // Returns the stored array itself, so changing it changes what is drawn; null before a
        // valid position is set or after it is cleared, and single elements may be null for empty
        // fields.
        Float[] fFloat = null;

        if (mMyPlace != null && mMyPlace.size() > 0)
        {
            fFloat = (Float[]) mMyPlace.get("points");
        }

        return fFloat;

    }

    /**
     * 获取目标所在位置
     */
    public Float[] getTargetPlace()
    {

        // Same contract as getMyPlace, for the target's Float[3].
        Float[] fFloat = null;

        if (mTargetPlace != null && mTargetPlace.size() > 0)
        {
            fFloat = (Float[]) mTargetPlace.get("points");
        }

        return fFloat;

    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        // The drawing order sets the stacking: zones, route, current position, then the target on
        // top. Regions are rebuilt on every draw, so taps only match shapes drawn at least once.
        if (mReInited)
        {
            if (mZoneLists != null && mZoneLists.size() > 0)
            { // 绘制区域
                for (int i = 0; i < mZoneLists.size(); i++)
                {
                    Map<String, Object> data = mZoneLists.get(i);
                    Float[] fFloat = (Float[]) data.get("points");
                    if (fFloat != null)
                    {
                        Paint paint = new Paint();
                        paint.setColor(parseHexColor((String) data.get("areacolor")));
                        paint.setAntiAlias(true);
                        canvas.save();
                        Path path = new Path();
                        path.moveTo(fFloat[0], fFloat[1]);
                        // The loop stops before the final pair, the closing copy of the first
                        // point; a fill-style Paint closes the shape anyway.
                        for (int j = 2; j < fFloat.length - 2; j = j + 2)
                        {
                            path.lineTo(fFloat[j], fFloat[j + 1]);
                        }
                        canvas.drawPath(path, paint);
                        canvas.restore();
                        // 处理区域点击事件
                        Region re = new Region();
                        RectF r = new RectF();
                        path.computeBounds(r, true);
                        re.setPath(path, new Region((int) r.left, (int) r.top, (int) r.right,
                                (int) r.bottom));
                        if (data.containsKey("region"))
                        {
                            data.remove("region");
                        }
                        data.put("region", re);
                    }
                }
            }

            if (mLineLists != null && mLineLists.size() > 0)
            { // 绘制路径线
                // 设置画笔属性
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);
                paint.setAlpha(160);
                paint.setStrokeWidth(PATH_WIDTH);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                // 设置画笔效果
                ComposePathEffect effect = new ComposePathEffect(new CornerPathEffect(20),
                        new DashPathEffect(new float[]
                        {
                                10, 5, 10, 5
                        }, 1));
                // The dash pattern (10 on, 5 off, phase 1) is applied first, and corner rounding
                // of radius 20 is applied to the result.
                paint.setPathEffect(effect);
                // 设置阴影
                paint.setShadowLayer(1, 1, 1, Color.BLUE);
                canvas.save();
                Path path = new Path();
                // The line is drawn from the first entry onward. Each point is shifted by half the stroke
                // width (6 / 2 = 3 px, integer division).
                path.moveTo(((Float[]) mLineLists.get(0).get("points"))[0] - PATH_WIDTH / 2,
                        ((Float[]) mLineLists.get(0).get("points"))[1] - PATH_WIDTH / 2);
                for (int i = 1; i < mLineLists.size(); i++)
                {
                    path.lineTo(((Float[]) mLineLists.get(i).get("points"))[0] - PATH_WIDTH / 2,
                            ((Float[]) mLineLists.get(i).get("points"))[1] - PATH_WIDTH / 2);
                }
                canvas.drawPath(path, paint);
                canvas.restore();
            }

            // The current-position marker is drawn only outside outside mode, with the sensor
            // disabled and a parsed position.
            if (!mOutsideMode && !mSensorEnable && mMyPlace != null
                    && mMyPlace.containsKey("points"))
            {
                // 取得当前位置，绘制当前位置标点
                canvas.save();
                Matrix matrix = new Matrix();
                Paint paint = new Paint();
                // Scales the zone bitmap from its own size into the mMPZoneSize square, keeping
                // its aspect ratio centred, then moves it so its top-left sits at (x, y).
                matrix.setRectToRect(mMPZoneOrigR, mMPZoneZoomR, Matrix.ScaleToFit.CENTER);
                Float[] fFloat = (Float[]) mMyPlace.get("points");
                // The adjust methods return a top-left corner, not a centre.
                float x = adjustMyCoordinateX(fFloat[0]);
                float y = adjustMyCoordinateY(fFloat[1]);
                matrix.postTranslate(x, y);
                canvas.drawBitmap(mMplaceZone, matrix, paint);
                canvas.restore();

                canvas.save();
                Paint paint1 = new Paint();
                paint1.setColor(0x00013E7E);
                // Replaces the zero alpha byte of the colour constant, so the outline is opaque.
                paint1.setAlpha(0xff);
                paint1.setStrokeWidth(2f);
                paint1.setStyle(Paint.Style.STROKE);
                paint1.setAntiAlias(true);
                Path path1 = new Path();
                // The circle is inscribed in the marker square: with size 6 at (117, 40), the
                // centre is (120, 43) and the radius 3. Its region is what a tap on the current
                // position must hit.
                path1.addCircle(mMPZoneSize / 2.0f + x, mMPZoneSize / 2.0f + y, mMPZoneSize / 2.0f,
                        Path.Direction.CCW);
                canvas.drawPath(path1, paint1);
                canvas.restore();
                // 处理当前位置点击事件
                Region re = new Region();
                RectF r = new RectF();
                path1.computeBounds(r, true);
                re.setPath(path1, new Region((int) r.left, (int) r.top, (int) r.right,
                        (int) r.bottom));
                if (mMyPlace.containsKey("region"))
                {
                    mMyPlace.remove("region");
                }
                mMyPlace.put("region", re);
            }
            // Unlike the current position, the target is drawn even in outside mode.
            if (!mSensorEnable && mTargetPlace != null && mTargetPlace.containsKey("points"))
            {
                // 绘制目标位置点
                canvas.save();
                Matrix matrix = new Matrix();
                Paint paint = new Paint();
                Float[] fFloat = (Float[]) mTargetPlace.get("points");
                // Kept in fields because the hit rectangle below uses the same corner.
                mTargetX = adjustTargetCoordinateX(fFloat[0]);
                mTargetY = adjustTargetCoordinateY(fFloat[1]);
                matrix.postTranslate(mTargetX, mTargetY);
                canvas.drawBitmap(mTPlace, matrix, paint);
                canvas.restore();
                // 处理目标点击事件
                Path path = new Path();
                float offsetX = mTargetX;
                float offSetY = mTargetY;
                path.moveTo(offsetX, offSetY);
                path.lineTo(mTPSizeW + offsetX, offSetY);
                path.lineTo(mTPSizeW + offsetX, mTPSizeH + offSetY);
                path.lineTo(offsetX, mTPSizeH + offSetY);
                Region re = new Region();
                RectF r = new RectF();
                path.computeBounds(r, true);
                re.setPath(path, new Region((int) r.left, (int) r.top, (int) r.right,
                        (int) r.bottom));
                if (mTargetPlace.containsKey("region"))
                {
                    mTargetPlace.remove("region");
                }
                mTargetPlace.put("region", re);
            }
        }

    }

    private float adjustMyCoordinateX(float x)
    {
        // With layout params set, the parsed X is ignored and the marker is centred on the box:
        // width 40 and leftMargin 100 give a centre of 120, and a 6 px marker gets x = 117.
        // Integer division truncates the half sizes.
        if (mMyPlaceLp != null)
        {
            int size = mMyPlaceLp.width / 2 + mMyPlaceLp.leftMargin;
            x = (float) (size - mMPZoneSize / 2);
        }
        return x;
    }

    private float adjustMyCoordinateY(float y)
    {
        // Same as adjustMyCoordinateX, using height and topMargin.
        if (mMyPlaceLp != null)
        {
            int size = mMyPlaceLp.height / 2 + mMyPlaceLp.topMargin;
            y = (float) (size - mMPZoneSize / 2);
        }
        return y;

    }

    private float adjustTargetCoordinateX(float x)
    {
        // Centres the bitmap on x, shifted a further PATH_WIDTH left, then clamps it to the map. A
        // 40 px bitmap gives an offset of 26: x 10 becomes 0, x 100 becomes 74, and on a 500 px
        // map x 490 becomes 474.
        int tempSizeW = mTPSizeW / 2 + PATH_WIDTH;

        if (x - tempSizeW < 0)
        {
            x = 0;
        }
        else if ((x + tempSizeW) > mMapWidth)
        {
            x = mMapWidth - tempSizeW;
        }
        else
        {
            x = x - tempSizeW;
        }

        return x;
    }

    private float adjustTargetCoordinateY(float y)
    {
        // Puts the bitmap's bottom edge at y. With a 50 px bitmap on an 800 px map: y 30 clamps to
        // 0, y 300 gives 250, and y 780 is pinned at 800 − 50 − 20 = 730.
        if (y - mTPSizeH < 0)
        {
            y = 0;
        }
        else if ((y + mTPSizeH) > mMapHeight)
        {
            y = mMapHeight - mTPSizeH - 20;
        }
        else
        {
            y = y - mTPSizeH;
        }

        return y;
    }

    /**
     * 将一个String类型的ARGB(透明度,颜色)转换为一个int类型的颜色值
     * 
     * @return int
     */
    private int parseHexColor(String hexNumber)
    {
        // The first two hex digits give the alpha and the rest the RGB: "80FF0000" yields 0x80
        // shifted to the top byte, ORed with 0xFF0000, which is 0x80FF0000. Empty, "null", null,
        // too-short or unparsable input returns 0, which is fully transparent, and the exception
        // is printed.
        int result = 0;
        try
        {
            if (hexNumber.equals("") || hexNumber.equals("null"))
                return result;
            // 前两位为透明度，其余为颜色值
            String sMask = hexNumber.substring(0, 2);
            String sColor = hexNumber.substring(2);

            int imask = Integer.parseInt(sMask, 16);
            int iColor = Integer.parseInt(sColor, 16);
            int r = imask;

            result = r << 24 | iColor;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Always returns true, so the view receives the whole gesture, including the MOVE and UP
        // events it relies on.
        switch (e.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mMulitPointFlg = false;
                break;
            // Takes a snapshot of every pointer when another finger joins; only the first two
            // pointers are compared later.
            case MotionEvent.ACTION_POINTER_DOWN:
                mMulitPointFlg = true;
                if (mDownPoints == null)
                {
                    mDownPoints = new ArrayList<HashMap<String, Float>>();
                }
                mDownPoints.clear();
                int count = e.getPointerCount();
                if (count >= 2)
                {
                    for (int i = 0; i < count; i++)
                    {
                        HashMap<String, Float> point = new HashMap<String, Float>();
                        point.put("X", e.getX(i));
                        point.put("Y", e.getY(i));
                        mDownPoints.add(point);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMapTouchListener != null)
                {
                    // Fires on every move, with one finger or several.
                    mMapTouchListener.onMapTouched();
                }

                if (mMulitPointFlg)
                {
                    int count1 = e.getPointerCount();
                    if (count1 >= 2)
                    {
                        // 移动的各点坐标
                        List<HashMap<String, Float>> movePoints = new ArrayList<HashMap<String, Float>>();
                        for (int i = 0; i < count1; i++)
                        {
                            HashMap<String, Float> point = new HashMap<String, Float>();
                            point.put("X", e.getX(i));
                            point.put("Y", e.getY(i));
                            movePoints.add(point);
                        }
                        HashMap<String, Float> downP0 = mDownPoints.get(0);
                        HashMap<String, Float> downP1 = mDownPoints.get(1);
                        HashMap<String, Float> moveP0 = movePoints.get(0);
                        HashMap<String, Float> moveP1 = movePoints.get(1);

                        // Distances are truncated to whole pixels. A down spacing of 100 and a
                        // current spacing of 110 give +10, which is above ZOOM_DIFF, so with
                        // factor 1 doZoomOut runs; a current spacing of 90 gives −10, and with
                        // factor 2 doZoomIn runs. Changes of 5 px or less do nothing.
                        int downDistanceX = (int) Math.abs(downP1.get("X") - downP0.get("X"));
                        int downDistanceY = (int) Math.abs(downP1.get("Y") - downP0.get("Y"));
                        int downDistance = (int) Math.sqrt(downDistanceX * downDistanceX
                                + downDistanceY * downDistanceY);

                        int moveDistanceX = (int) Math.abs(moveP1.get("X") - moveP0.get("X"));
                        int moveDistanceY = (int) Math.abs(moveP1.get("Y") - moveP0.get("Y"));
                        int moveDistance = (int) Math.sqrt(moveDistanceX * moveDistanceX
                                + moveDistanceY * moveDistanceY);

                        if ((moveDistance - downDistance) > ZOOM_DIFF && mZoomFactor == 1)
                        {
                            // 放大
                            doZoomOut();
                        }
                        else if ((moveDistance - downDistance) < -ZOOM_DIFF && mZoomFactor == 2)
                        {
                            // 缩小
                            doZoomIn();
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Taps are handled only when no second finger joined the gesture; the release
                // point is tested against the regions from the last draw.
                if (!mMulitPointFlg)
                {
                    int downX = (int) e.getX();
                    int donwY = (int) e.getY();
                    Rect rect = new Rect();
                    boolean hit = false;
                    String id = "";
                    Map<String, Object> data = null;
                    // The current position is checked first, and only outside outside mode; the
                    // target is checked second.
                    if (!mOutsideMode && mMyPlace != null && mMyPlace.containsKey("region"))
                    {
                        Region re = (Region) mMyPlace.get("region");
                        if (re.contains(downX, donwY))
                        {
                            rect = re.getBounds();
                            id = (String) mMyPlace.get("id");
                            hit = true;
                        }
                    }
                    if (!hit && mTargetPlace != null && mTargetPlace.containsKey("region"))
                    {
                        Region re = (Region) mTargetPlace.get("region");
                        if (re != null && re.contains(downX, donwY))
                        {
                            rect = re.getBounds();
                            id = (String) mTargetPlace.get("id");
                            hit = true;
                        }
                    }
                    if (hit)
                    {
                        // A place hit with a place listener set ends handling here, so the zone
                        // and action-down listeners are not called.
                        if (mPlaceClickListener != null)
                        {
                            mPlaceClickListener.onPlaceClick(id, rect);
                            break;
                        }
                    }
                    if (mZoneLists != null)
                    {
                        // Zones are tested in list order, and the first one containing the point
                        // wins.
                        for (int i = 0; i < mZoneLists.size(); i++)
                        {
                            data = mZoneLists.get(i);
                            Region re = (Region) data.get("region");
                            if (re != null && re.contains(downX, donwY))
                            {
                                hit = true;
                                break;
                            }
                        }
                    }
                    if (hit)
                    {
                        if (mZoneDblClickListener != null)
                        {
                            mZoneDblClickListener.onZoneDblClick(data);
                            break;
                        }
                    }
                    // Reached when no earlier listener consumed the release.
                    if (mActionDownListener != null)
                        mActionDownListener.onActionDown();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 查看视图
     */
    public void doZoomIn()
    {
        // The factor and the callback change only when a zoom listener is set; factor 1 then lets
        // a later spread call doZoomOut.
        if (mZoomListener != null)
        {
            mZoomFactor = 1;
            mZoomListener.onZoomIn();
        }
    }

    /**
     * 标准视图
     */
    public void doZoomOut()
    {
        // Only with a zoom listener set; factor 2 then lets a later pinch call doZoomIn.
        if (mZoomListener != null)
        {
            mZoomFactor = 2;
            mZoomListener.onZoomOut();
        }
    }

    /**
     * 缩放回调监听
     */
    public interface OnZoomListener
    {
        void onZoomIn();

        void onZoomOut();
    }

    /**
     * 手指抬起回调监听 主要做一些控件的隐藏等处理
     */
    public interface OnActionDownListener
    {
        /**
         * Called on a single-finger release that no place or zone listener handled.
         */
        void onActionDown();
    }

    /**
     * 控件点击事件
     */
    public interface OnPlaceClickListener
    {
        /**
         * Receives "self" or "target" and the bounds of the tapped marker's region.
         */
        void onPlaceClick(String id, Rect rect);
    }

    /**
     * 区域双击事件
     */
    public interface OnZoneDblClickListener
    {
        /**
         * Given the zone map found by the release hit test.
         */
        void onZoneDblClick(Map<String, Object> data);
    }

    /**
     * 区域长按事件
     */
    public interface OnZoneLongPressListener
    {
        void onZoneLongPress(Map<String, Object> data);
    }

    /**
     * 多点触控
     */
    public interface OnMulitPointerListener
    {
        void onMulitPointerDown();
    }

    /**
     * 地图滑动监听
     */
    public interface OnMapTouchListener
    {
        /**
         * Called on every ACTION_MOVE, before any pinch handling.
         */
        void onMapTouched();
    }

    public void setViewDimension(float mapWidth, float mapHeight, float widthUints, float heightUints)
    {
        // Must precede initPoint, since the units scale every parsed coordinate; later changes
        // affect only data parsed afterwards.
        mMapWidth = mapWidth;
        mMapHeight = mapHeight;
        mWidthUnits = widthUints;
        mHeightUnits = heightUints;
    }

    public void setOutsideMode(boolean enabled)
    {
        // Takes effect on the next draw and the next release; no redraw is requested here.
        mOutsideMode = enabled;
    }

    public void setSensorEnable(boolean enabled)
    {
        // Takes effect on the next draw; no redraw is requested here.
        mSensorEnable = enabled;
    }

    public void setZoomFactor(int factor)
    {
        // Expected to be 1 or 2; any other value disables pinch zoom in both directions.
        mZoomFactor = factor;
    }

    public void setMyPlaceLayoutParameter(FrameLayout.LayoutParams lp)
    {
        // From now on this box positions the current-position marker; null returns the marker to
        // the parsed coordinate.
        mMyPlaceLp = lp;
    }

    public void setOnZoomListener(OnZoomListener l)
    {
        mZoomListener = l;
    }

    public void setOnActionDownListener(OnActionDownListener l)
    {
        mActionDownListener = l;
    }

    public void setOnPlaceClickListener(OnPlaceClickListener l)
    {
        mPlaceClickListener = l;
    }

    public void setOnZoneDblClickListener(OnZoneDblClickListener l)
    {
        mZoneDblClickListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l)
    {
        mMapTouchListener = l;
    }

}
