package com.neusoft.weibo.net;

import android.os.Bundle;

/**
 * Weibo Dialog Listener
 * 
 * 
 */
public interface WeiboDialogListener {

    /**
     * when complete
     * 
     * @param values
     *            values
     */
    void onComplete(Bundle values);

    /**
     * Error
     * 
     * @param e
     *            DialogError
     */
    void onError(DialogError e);

    /**
     * Cancel
     */
    void onCancel();

    /**
     * WeiboException
     * 
     * @param e
     *            WeiboException
     */
    void onWeiboException(WeiboException e);
}
