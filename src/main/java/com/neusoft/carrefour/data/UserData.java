/*
 * Holds the signed-in user's data in static fields for the whole process: user info, a login flag,
 * the last coordinates as strings, and cached shop and city lists. The getters for the info and
 * both lists create an empty object on first use, so callers never receive null from them.
 * getShopId picks between two shop ids using the WiFi terminal location.
 */
package com.neusoft.carrefour.data;

import com.neusoft.carrefour.entity.CarrefourCityInfoEntity;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;

import java.util.ArrayList;

public class UserData {
    
    private static UserInfoEntity m_oUserInfo = null;
    
    private static boolean m_bIsLogin = false;
    
    /**
     * Kept as strings that default to "0" until a location is set.
     */
    private static String m_sLatitude = "0";
    private static String m_sLongitude = "0";
    
    private static ArrayList<StoreEntity> mCarrefourShopInfoList = null;
    private static ArrayList<CarrefourCityInfoEntity> mCarrefourCityInfoList = null;
    
    public UserData() {
    }
    
    public static UserInfoEntity getUserInfo() {
        // setUserInfo(null) is allowed; the next call here replaces it with a fresh empty entity.
        if (null == m_oUserInfo) {
            m_oUserInfo = new UserInfoEntity();
        }
        
        return m_oUserInfo;
    }
    
    public static void setUserInfo(final UserInfoEntity a_oUserInfo) {
        m_oUserInfo = a_oUserInfo;
    }
    
    public static void Login(){
        m_bIsLogin = true;
    }
    
    public static void Logout(){
        m_bIsLogin = false;
    }
    
    /**
     * Only Login and Logout change this flag; handlePushMessage refuses to open screens while it
     * is false.
     */
    public static boolean isLogin(){
        return m_bIsLogin;
    }
    
    public static String getShopId(){
        // Uses shop_id only when the terminal location lookup returns 1 and shop_id is non-empty;
        // otherwise it returns my_shop_id.
        if((WifiConnectivityInfo.instance().getTerminalLocation() == 1) 
                && (null != getUserInfo().shop_id) && (!getUserInfo().shop_id.equals(""))){
            return getUserInfo().shop_id;
        }else{
            return getUserInfo().my_shop_id;
        }
    }
    
    public static void setLatitude(String a_sLatitude){
        m_sLatitude = a_sLatitude;
    }
    
    public static String getLatitude(){
        return m_sLatitude;
    }
    
    public static void setLongitude(String a_sLongitude){
        m_sLongitude = a_sLongitude;
    }
    
    public static String getLongitude(){
        return m_sLongitude;
    }
    
    public static ArrayList<StoreEntity> getShopList(){
        // A null list, including one passed to setShopList, is replaced here by a new empty list;
        // getCityList works the same way.
        if(null == mCarrefourShopInfoList){
            mCarrefourShopInfoList = new ArrayList<StoreEntity>();
        }
        return mCarrefourShopInfoList;
    }
    
    public static void setShopList(ArrayList<StoreEntity> aCarrefourShopInfoList){
        mCarrefourShopInfoList = aCarrefourShopInfoList;
    }
    
    public static ArrayList<CarrefourCityInfoEntity> getCityList(){
        if(null == mCarrefourCityInfoList){
            mCarrefourCityInfoList = new ArrayList<CarrefourCityInfoEntity>();
        }
        return mCarrefourCityInfoList;
    }
    
    public static void setCityList(ArrayList<CarrefourCityInfoEntity> aCarrefourCityInfoList){
        mCarrefourCityInfoList = aCarrefourCityInfoList;
    }
    
}
