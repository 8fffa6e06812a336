/*
 * Runs a Weibo request on a new background thread and reports the result to a RequestListener. A
 * non-empty response goes to onComplete. An empty response, or a WeiboException, goes to onError.
 */
package com.neusoft.weibo.net;

import android.content.Context;

import java.io.IOException;

/**
 * Async Weibo Runner
 * 
 * 
 */
public class AsyncWeiboRunner {
    private Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    public void request(final Context context, final String url,
            final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        // Each call starts its own thread, and the listener callbacks run on that thread, not the
        // caller's. Any UI work in a listener must be posted back to the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String resp = mWeibo.request(context, url, params,
                            httpMethod, mWeibo.getAccessToken());
                    if (!resp.equals("")) {
                        listener.onComplete(resp);
                    } else {
                        // For an empty response onError receives null, so listeners must handle a
                        // null exception.
                        listener.onError(null);
                    }
                } catch (WeiboException e) {
                    e.printStackTrace();
                    listener.onError(e);
                }
            }
        }.start();
    }

    /**
     * Request Listener
     * 
     */
    public interface RequestListener {
        public void onComplete(String response);

        public void onIOException(IOException e);

        public void onError(WeiboException e);
    }
}
