package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's overlay base class (the SDK is not served by any registry):
 * something the app adds to MapView.getOverlays(). Nothing is drawn.
 */
public abstract class Overlay {
}
