/*
 * Switches the device's Wi-Fi radio on or off through WifiManager. getMac uses it to bring Wi-Fi
 * up long enough to read a MAC address.
 */
package com.neusoft.carrefour.networkstatus;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiManagement {
    /**
     * The state is read only once, so the loop keeps calling setWifiEnabled(true) until it returns
     * true or ten tries pass, with a 1 s pause after each refusal. When Wi-Fi is already enabled
     * or enabling, the loop is skipped and false is returned, so getMac does no polling then.
     */
    public static boolean openWifi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int state = wifiManager.getWifiState();
        boolean flag = false;
        int retry = 0;
        
        while (WifiManager.WIFI_STATE_ENABLED != state && WifiManager.WIFI_STATE_ENABLING != state) {
            flag = wifiManager.setWifiEnabled(true);
            if(flag){
                break;
            }else{
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            retry += 1; 
            if(retry>=10){
                break;
            }
        }

        return flag; 
    }

    /**
     * Only an enabled or enabling radio is switched off. The result of setWifiEnabled is ignored.
     */
    public static void stopWifi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int state = wifiManager.getWifiState();
        if (WifiManager.WIFI_STATE_ENABLED == state || WifiManager.WIFI_STATE_ENABLING == state) {
            wifiManager.setWifiEnabled(false);
        }
    }
}
