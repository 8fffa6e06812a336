/*
 * Base list adapter that merges bursts of refresh requests into one notifyDataSetChanged call,
 * posted through a Handler after at least 500 ms.
 */
package com.neusoft.carrefour.ui.adapter;

import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;

/**
 * 通用Adapter基类， 支持notifydatasetchange没有的刷新间隔
 * 
 */
public abstract class CarrefourBaseAdapter extends BaseAdapter implements Runnable
{
    private final static boolean LOG = false;

    private static final String TAG = "CarrefourBaseAdapter";

    /**
     * IMAGE下载回调间隔
     */
    private final static int NOTIFY_DELAY = 500;

    /**
     * 用来触发更新
     */
    private Handler m_oHandler = new Handler();

    public CarrefourBaseAdapter()
    {
        Log.e(TAG, "create|this=" + this);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        Log.e(TAG, "finalize|this=" + this);
    }

    @Override
    public void run()
    {
        // Runs on the handler's thread once the delay has passed and calls the plain BaseAdapter
        // refresh.
        super.notifyDataSetChanged();
    }

    /**
     * 通知LisView刷新
     */
    public void notifyDataSetChanged(long lDelayMillis)
    {
        // send message
        final Handler oHandler;

        oHandler = m_oHandler;
        if (oHandler != null)
        {
            oHandler.removeCallbacks(this);
            // Removing the pending callback first means only the last request in a burst runs,
            // with the timer restarted. The delay is the larger of the two values: 100 gives 500
            // and 800 gives 800.
            oHandler.postDelayed(this, NOTIFY_DELAY > lDelayMillis ? NOTIFY_DELAY : lDelayMillis);
        }
    }

    /**
     * 销毁时调用
     */
    public void distroy()
    {
        // Once the handler is null, later delayed refresh calls are ignored by the null check
        // above.
        m_oHandler.removeCallbacks(this);
        m_oHandler = null;
    }

}
