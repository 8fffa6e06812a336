/*
 * Holds compile-time build switches and server endpoint constants that other classes read
 * directly. DEBUG is the source of the LOG flags in PowerManagerUtils, ProcessUtils,
 * ScreenWakeUtils and SearchUtils. SSIDList is the only field that is not final.
 */
package com.neusoft.carrefour.util;

/**
 * 系统配置类
 * <p>
 * <ul>
 * <li>总体设定项</li>
 * <li>环境配置信息</li>
 * <li>其他配置项</li>
 * </ul> 
 *
 */
public class Settings {
	/** 
	 * 基本配置信息
	 * 
	 */
	/** 是否输出调试信息 */
	public static final boolean DEBUG = false;
	
	/** 测试环境开关 */
	public static final boolean DEBUG_ENV = false;
	
    /** http协议+访问的服务器地址(内网) */
    public static final String HTTP_HOST_INSIDE = "https://shop-server.example";
    /** http协议+访问的服务器地址(外网) */
    public static final String HTTP_HOST_OUTSIDE = "https://shop-server.example";
    /** http协议+分享需要的访问的服务器地址(外网) */
    public static final String HTTP_HOST_SHARE = "http://shop-server.example";
	
	/** 服务器端口 */
	public static final String HTTP_PORT_INSIDE = "8443";
	/**
	 * The outside port is the same as the inside one; only the share port differs, alongside the
	 * share host's http scheme.
	 */
	public static final String HTTP_PORT_OUTSIDE = "8443";
	public static final String HTTP_PORT_SHARE = "8080";
	/** 接口路径 */
	public static final String HTTP_INTERFACE = "/carrefour/interface";
	/** XMPP基本信息 */
    public static final String XMPP_HOST = "203.0.113.10";
	/**
	 * Unlike the HTTP ports, which are strings, this port is held as an int.
	 */
	public static final int XMPP_PORT = 5222;
	
	/**
	 * 其他配置信息
	 */
	/** home wifi ssid名称 */
	public static String[] SSIDList = {"STORE_WIFI"};
}
