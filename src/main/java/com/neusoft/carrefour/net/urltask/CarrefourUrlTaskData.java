/*
 * Carries one URL conversion between a caller and CarrefourUrlTask. The caller sets either the
 * short or the long URL. The task stores the raw response and calls parseResponse, which fills in
 * the missing URL from the parsed pairs. Index and result start at -1, and the index has no setter
 * here.
 */
package com.neusoft.carrefour.net.urltask;

import android.util.Log;

import java.util.ArrayList;

public class CarrefourUrlTaskData {

    private static final String TAG = "CarrefourUrlTaskData";
    private static final boolean LOG = false;

    public boolean DEBUG = false;

    private long m_lIndex = -1;
    private String m_sShortUrl = null;
    private String m_sLongUrl = null;
    private String m_sResponse = null;
    /**
     * Holds -1 until CarrefourUrlTask sets it to 3, 2 or 1.
     */
    private int m_iResult = -1;

    /**
     * Null until parseResponse is given a non-empty response.
     */
    private ArrayList<CarrefourUrlUtils.UrlPair> m_oUrlPairs = null;

    public CarrefourUrlTaskData() {

        Log.e(TAG, "create|this=" + this);
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.e(TAG, "finalize|this=" + this);
    }

    public long getIndex() {

        return m_lIndex;
    }

    public String getShortUrl() {

        return m_sShortUrl;
    }

    public void setShortUrl(String sShortUrl) {

        m_sShortUrl = sShortUrl;
    }

    public String getLongUrl() {

        return m_sLongUrl;
    }

    public void setLongUrl(String sLongUrl) {

        m_sLongUrl = sLongUrl;
    }

    public String getResponse() {

        return m_sResponse;
    }

    public void setResponse(String sResponse) {

        m_sResponse = sResponse;
    }

    public int getResult() {

        return m_iResult;
    }

    public void setResult(int iResult) {

        m_iResult = iResult;
    }

    public ArrayList<CarrefourUrlUtils.UrlPair> getUrlPairs() {

        return m_oUrlPairs;
    }

    /**
     * Returns 0 in every case. A null or empty response leaves all fields as they are. A response
     * that doesn't parse sets the pair list to null. Only URL fields that are still null get
     * filled from the first pair, so a URL the caller set is never overwritten.
     */
    public int parseResponse() {

        CarrefourUrlUtils.UrlPair oUrlPair = null;
        if((m_sResponse != null) && (m_sResponse.length() > 0)) {

            m_oUrlPairs = CarrefourUrlUtils.parseResponse(m_sResponse);
            if((m_oUrlPairs != null) && (m_oUrlPairs.size() > 0)) {

                oUrlPair = m_oUrlPairs.get(0);
            }
        }
        if(oUrlPair != null) {

            if(m_sLongUrl == null) m_sLongUrl = oUrlPair.getLongUrl();
            if(m_sShortUrl == null) m_sShortUrl = oUrlPair.getShortUrl();
        }
        return 0;
    }
}
