/*
 * Caches decoded bitmaps by string key behind soft references, so the garbage collector may drop
 * them under memory pressure and a later lookup then reports a miss. getBitmapFile is the usual
 * entry point: it checks the map first and, on a miss, decodes the file at the given path to the
 * requested size and stores the result. release recycles every bitmap that is still live and
 * empties the map, so it should only run once nothing still draws those bitmaps.
 */
package com.neusoft.carrefour.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.neusoft.carrefour.util.BitmapUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/*****************************************************************************
 * プログラム詳細
 * 1. 目的: Bitmap情報を管理する。
 *****************************************************************************
 */
public class BitmapCache {
    private static final String TAG = "BitmapCache";
    private static final boolean LOG = false;

    /**
     * Maps each key to a soft reference; an entry can stay in the map after its bitmap has already
     * been collected.
     */
    private Map<String, SoftReference<Bitmap>> m_oBitmaps = null;

    public BitmapCache() {
        m_oBitmaps = new HashMap<String, SoftReference<Bitmap>>();
        Log.e(TAG, "create|this=" + this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.e(TAG, "finalize|this=" + this);
    }

    public Bitmap getBitmapCache(String a_sKey) {
        Bitmap oRet = null;

        if (null != a_sKey) {
            Bitmap oBitmap = null;

            // The reference is null when the key was never stored, and its referent is null once
            // collected; both cases give a null result.
            SoftReference<Bitmap> oSoftBm = m_oBitmaps.get(a_sKey);
            if (null != oSoftBm) {
                oBitmap = oSoftBm.get();
            }

            oRet = oBitmap;
        }

        return oRet;
    }

    public Bitmap getBitmapFile(String a_sKey, String a_sLoc, int a_iWidth,
            int a_iHeight) {
        Bitmap oRet = null;

        if (null != a_sKey) {
            Bitmap oBitmap = getBitmapCache(a_sKey);
            // A collected entry also counts as a miss, so the file is decoded again and the stale
            // entry is replaced.
            if ((null == oBitmap) && (null != a_sLoc)) {
                File oFile = new File(a_sLoc);
                if (oFile.exists()) {
                    try {
                        oBitmap = BitmapUtils.getBitmapFromFile(oFile,
                                a_iWidth, a_iHeight);
                        // A decode failure is caught and logged, leaving the result null.
                        putBitmap(a_sKey, oBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            oRet = oBitmap;
        }

        return oRet;
    }

    public boolean putBitmap(String a_sKey, Bitmap a_oBitmap) {
        boolean bRet = false;

        // Replaces any earlier entry for the key; the returned flag stays false whatever happens.
        SoftReference<Bitmap> oSoftBm = new SoftReference<Bitmap>(a_oBitmap);
        m_oBitmaps.put(a_sKey, oSoftBm);

        return bRet;
    }

    public void remove(String a_sKey) {
        m_oBitmaps.remove(a_sKey);
    }

    public void release() {
        if ((null != m_oBitmaps) && (0 < m_oBitmaps.size())) {
            for (Map.Entry<String, SoftReference<Bitmap>> oEntry : m_oBitmaps
                    .entrySet()) {
                SoftReference<Bitmap> oSoftReference = oEntry.getValue();
                if (null != oSoftReference) {
                    Bitmap oBitmap = oSoftReference.get();
                    // Skips bitmaps that were collected or already recycled.
                    if ((null != oBitmap) && (!oBitmap.isRecycled())) {
                        oBitmap.recycle();
                        oBitmap = null;
                    }
                    oSoftReference = null;
                }
            }

            // The map is cleared after the loop rather than during it, so removal does not disturb
            // iteration over the entry set.
            m_oBitmaps.clear();
        }
    }
}
