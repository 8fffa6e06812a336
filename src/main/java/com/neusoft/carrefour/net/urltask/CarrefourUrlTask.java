/*
 * Runs one short/long URL conversion on a background thread and hands the same data object back
 * with a result code. The code is 3 when the network check fails, 2 when the request gives nothing
 * usable, and 1 when a response arrives or both URLs end up known.
 */
package com.neusoft.carrefour.net.urltask;

import android.os.AsyncTask;
import android.util.Log;

import com.neusoft.carrefour.data.DeviceInfo;

public class CarrefourUrlTask extends AsyncTask<CarrefourUrlTaskData, CarrefourUrlTaskData, CarrefourUrlTaskData> {

    private static final String TAG = "CarrefourAsyncTask";
    private static final boolean LOG = false;

    public CarrefourUrlTask() {

        Log.e(TAG, "create|this=" + this);
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.e(TAG, "finalize|this=" + this);
    }

    @Override
    protected CarrefourUrlTaskData doInBackground(CarrefourUrlTaskData... params) {

        CarrefourUrlTaskData oCUTD = null;
        // Only the first parameter is read. With no parameters, or a null one, the method returns
        // null and nothing is requested.
        if(params.length > 0) oCUTD = params[0];
        if(oCUTD != null) {

            // The code is set to 3 before the network check, so it stays 3 when the check fails.
            oCUTD.setResult(3);
            if(DeviceInfo.isNetworkAaviable()) {

                oCUTD.setResult(2);
                String sShortUrl = oCUTD.getShortUrl();
                String sLongUrl = oCUTD.getLongUrl();
                String sResponse = null;
                // The direction comes from which URL is set: only a short URL means expand, only a
                // long URL means shorten. Both or neither means no request, so the response stays
                // null.
                if((sShortUrl != null) && (sLongUrl == null)) {

                    sResponse = CarrefourUrlUtils.getLongUrl(sShortUrl);
                }
                else if((sShortUrl == null) && (sLongUrl != null)) {

                    sResponse = CarrefourUrlUtils.getShortUrl(sLongUrl);
                }
                if((sResponse != null) && (sResponse.length() > 0)) {

                    oCUTD.setResult(1);
                }
                oCUTD.setResponse(sResponse);
                oCUTD.parseResponse();
                sShortUrl = oCUTD.getShortUrl();
                sLongUrl = oCUTD.getLongUrl();
                // A caller that set both URLs ends here with result 1 without any request: no
                // response, nothing parsed, both fields still non-null.
                if((sShortUrl != null) && (sLongUrl != null)) {

                    oCUTD.setResult(1);
                }
            }
        }
        return oCUTD;
    }
}
