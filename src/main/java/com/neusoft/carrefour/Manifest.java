/*
 * Holds two permission name strings as constants: one in the android namespace and one under the
 * app's own push package.
 */
package com.neusoft.carrefour;

public final class Manifest { 
    public static final class permission { 
        public final static String ACCESS_DOWNLOAD_MANAGER="android.permission.ACCESS_DOWNLOAD_MANAGER";
        public final static String NEUAPP_PUSH_SERVICE="com.neusoft.carrefour.push.NEUAPP_PUSH_SERVICE";
    } 
}
