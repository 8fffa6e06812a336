/*
 * Calls a remote short-URL HTTP service. Each call builds a GET URL carrying an access token and
 * either a long or a short URL. It then opens an HttpURLConnection, reads the whole body as UTF-8
 * text and disconnects, in that order, and returns the trimmed body. parseResponse turns that JSON
 * body into UrlPair objects. The one-argument variants use the built-in token and return null
 * instead of throwing. All calls block the calling thread, and CarrefourUrlTask runs them inside
 * doInBackground.
 */
package com.neusoft.carrefour.net.urltask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarrefourUrlUtils {

    /**
     * One element of the response's "urls" array. It has no setters, and only parseResponse fills
     * its fields.
     */
    public static class UrlPair {

        private boolean m_bResult = false;
        private String m_sShortUrl = null;
        private String m_sLongUrl = null;
        private int m_iType = 0;

        public boolean isResultOk() {

            return m_bResult;
        }

        public String getShortUrl() {

            return m_sShortUrl;
        }

        public String getLongUrl() {

            return m_sLongUrl;
        }

        public int getType() {

            return m_iType;
        }
    }

    private static final String TAG = "CarrefourUrlUtils";
    private static final boolean LOG = false;

    private static final String DEFAULT_LONG_METHOD = "https://api.weibo.com/2/short_url/expand.json";
    private static final String DEFAULT_SHORT_METHOD = "https://api.weibo.com/2/short_url/shorten.json";
    private static final String DEFAULT_ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";

    /**
     * Any exception is caught and printed, so the caller just gets null.
     */
    public static String getShortUrl(String sLongUrl) {

        String sRet = null;
        try {
            sRet = getShortUrl(sLongUrl,DEFAULT_ACCESS_TOKEN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sRet;
    }

    public static String getLongUrl(String sShortUrl) {

        String sRet = null;
        try {
            sRet = getLongUrl(sShortUrl,DEFAULT_ACCESS_TOKEN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sRet;
    }

    public static String getShortUrl(String sLongUrl,String sAccessToken) {

        String sRet = null;
        String sEncodedLongUrl = sLongUrl;
        if(sLongUrl != null) {

            sEncodedLongUrl = URLEncoder.encode(sLongUrl);
        }
        StringBuffer oStringBuffer = new StringBuffer();
        oStringBuffer.append(DEFAULT_SHORT_METHOD);
        oStringBuffer.append("?");
        oStringBuffer.append("access_token").append("=").append(sAccessToken);
        oStringBuffer.append("&");
        oStringBuffer.append("url_long").append("=").append(sEncodedLongUrl);
        String sRealUrl = oStringBuffer.toString();

        // The open, read and close helpers each accept null. A malformed URL gives a null
        // response. An error while reading, such as an HTTP error status making getInputStream
        // throw, gives an empty string.
        HttpURLConnection oConnection = openConnection(sRealUrl);
        String sResponse = getInputStreamData(oConnection);
        closeConnection(oConnection);
        sRet = sResponse;
        return sRet;
    }

    /**
     * Unlike getShortUrl, the short URL is appended without encoding.
     */
    public static String getLongUrl(String sShortUrl,String sAccessToken) {

        String sRet = null;
        StringBuffer oStringBuffer = new StringBuffer();
        oStringBuffer.append(DEFAULT_LONG_METHOD);
        oStringBuffer.append("?");
        oStringBuffer.append("access_token").append("=").append(sAccessToken);
        oStringBuffer.append("&");
        oStringBuffer.append("url_short").append("=").append(sShortUrl);
        String sRealUrl = oStringBuffer.toString();

        HttpURLConnection oConnection = openConnection(sRealUrl);
        String sResponse = getInputStreamData(oConnection);
        closeConnection(oConnection);
        sRet = sResponse;
        return sRet;
    }

    /**
     * Returns null for a null or empty string, or when URL parsing or opening throws. The
     * connection is only set up here: GET, input only, no caches, and 10000 ms connect and read
     * timeouts. The network exchange starts when the input stream is requested.
     */
    public static HttpURLConnection openConnection(String sUrl) {

        HttpURLConnection oRet = null;
        if((sUrl != null) && (sUrl.length() > 0)) {

            HttpURLConnection oConnection = null;
            try {

                URL oURL = new URL(sUrl);

                if(oURL != null) oConnection = (HttpURLConnection)oURL.openConnection();

                if(oConnection != null) {

                    oConnection.setRequestMethod("GET");
                    oConnection.setDoOutput(false);
                    oConnection.setDoInput(true);
                    oConnection.setUseCaches(false);
                    oConnection.setConnectTimeout(10000);
                    oConnection.setReadTimeout(10000);
                }
                oRet = oConnection;
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
        }
        return oRet;
    }

    /**
     * Exceptions from disconnect are printed and swallowed, so the caller always continues.
     */
    public static void closeConnection(HttpURLConnection oConnection) {

        if(oConnection != null) {

            try {

                oConnection.disconnect();
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Lines are joined without their separators. For example, a body "{\n\"a\":1\n}" comes back as
     * "{\"a\":1}". If reading fails partway, the text read so far is returned, trimmed, and the
     * exception is only printed. A null connection returns null.
     */
    public static String getInputStreamData(HttpURLConnection oConnection) {

        String sRet = null;
        if(oConnection != null) {

            String sLine = null;
            InputStream oInputStream = null;
            InputStreamReader oInputStreamReader = null;
            BufferedReader oBufferedReader = null;
            StringBuffer oStringBuffer = new StringBuffer();
            try {

                oInputStream = oConnection.getInputStream();

                oInputStreamReader = new InputStreamReader(oInputStream,"utf-8");

                oBufferedReader = new BufferedReader(oInputStreamReader);

                while((sLine = oBufferedReader.readLine()) != null) {

                    oStringBuffer.append(sLine);
                    sLine = null;
                }
                // On the normal path each stream is closed and its reference cleared, so the
                // cleanup blocks below skip it. After an exception the references are still set,
                // and those blocks close them.
                oInputStream.close();
                oInputStream = null;
                oInputStreamReader.close();
                oInputStreamReader = null;
                oBufferedReader.close();
                oBufferedReader = null;
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
            if(oInputStream != null) {
                try {
                    oInputStream.close();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            if(oInputStreamReader != null) {
                try {
                    oInputStreamReader.close();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            if(oBufferedReader != null) {
                try {
                    oBufferedReader.close();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            // StringBuffer.toString never returns null. The trim only strips leading and trailing
            // whitespace, so a failed read yields "".
            sRet = oStringBuffer.toString();
            if(sRet != null) sRet = sRet.trim();
        }
        return sRet;
    }

    /**
     * Expects an object with a "urls" array. Each element needs a boolean "result", strings
     * "url_short" and "url_long", and an int "type". Any missing key, wrong type or bad JSON makes
     * the whole call return null, not a partial list. An empty array also gives null, so callers
     * see either null or a non-empty list.
     */
    public static ArrayList<UrlPair> parseResponse(String sJson) {

        ArrayList<UrlPair> oRet = null;
        if((sJson != null) && (sJson.length() > 0)) {

            try {
                JSONObject oJsonObject = new JSONObject(sJson);
                JSONArray oJsonUrlArray = oJsonObject.getJSONArray("urls");
                ArrayList<UrlPair> oUrlPairs = new ArrayList<UrlPair>();
                int iUrlObjectSum = oJsonUrlArray.length();
                for(int i = 0;i < iUrlObjectSum;i++) {

                    UrlPair oUrlPair = null;
                    boolean bPutUrlPair = true;
                    JSONObject oJsonUrlObject = oJsonUrlArray.getJSONObject(i);
                    if(oJsonUrlObject != null) {

                        oUrlPair = new UrlPair();
                        oUrlPair.m_bResult = oJsonUrlObject.getBoolean("result");
                        oUrlPair.m_sShortUrl = oJsonUrlObject.getString("url_short");
                        oUrlPair.m_sLongUrl = oJsonUrlObject.getString("url_long");
                        oUrlPair.m_iType = oJsonUrlObject.getInt("type");
                    }
                    if(oUrlPair == null) bPutUrlPair = false;
                    if(bPutUrlPair) {

                        oUrlPairs.add(oUrlPair);
                        oUrlPair = null;
                    }
                }
                if(oUrlPairs.size() > 0) oRet = oUrlPairs;
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
        }
        return oRet;
    }
}
