/*
 * Central place for server endpoints and local cache paths. HTTP and push endpoints come from
 * static host and port pairs that the setters overwrite at runtime. getHttpAddr and the push
 * getters pick the inside or outside pair from the terminal location that WifiConnectivityInfo
 * reports. Every cache path is built under one base directory from choiceCachePath. Some getters
 * create their directory on demand, and deleteCacheFiles removes directories in
 * child-before-parent order. dirSize and removeAccumulatorCache together trim the advertisement
 * image folder once it grows past the size limit.
 */
package com.neusoft.carrefour.util;

import android.os.Environment;
import android.os.StatFs;

import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;

import java.io.File;
import java.util.Arrays;

public class AddressUtil {
	private static final String TAG = "AddressUtil";

	/**
	 * 获取主服务器
	 */
	public static String getHttpAddr() {
		String httpAddr = null;
		// Location value 1 selects the indoor address, anything else the outdoor one.
		if (WifiConnectivityInfo.instance().getTerminalLocation() == 1) {
			// 室内
			httpAddr = getNormalInsideAddress() + HTTP_INTERFACE + "/";
		} else {
			// 室外
			httpAddr = getNormalOutsideAddress() + HTTP_INTERFACE + "/";
		}
		return httpAddr;
	}

	/**
	 * 获取分享url
	 */
	public static String getShareHttpAddr() {
		// Same shape as getHttpAddr, but it always uses the share host and port whatever the
		// location.
		return getShareAddress() + HTTP_INTERFACE + "/";
	}

	/**
	 * 获取推送服务器地址
	 */
	public static String getXmppAddr() {
		// Any location value other than 1, including unexpected ones, falls through to the outside
		// host.
		return WifiConnectivityInfo.instance().getTerminalLocation() == 1 ? XMPP_HOST_INSIDE : XMPP_HOST_OUTSIDE;
	}

	/**
	 * 获取推送服务器端口号
	 */
	public static int getXmppPort() {
		// Uses the same location test as getXmppAddr, so host and port always come from the same
		// side.
		return WifiConnectivityInfo.instance().getTerminalLocation() == 1 ? XMPP_PORT_INSIDE : XMPP_PORT_OUTSIDE;
	}

	/**
	 * 获取推送log文件路径
	 */
	public static String getPushLogFilePath() {
		return "/sdcard/Android/data/Carrefour/tmp/pushLog.txt";
	}

	/**
	 * These are only defaults; the set...Address methods overwrite them at runtime, so read them
	 * through the getters.
	 */
	private static String HTTP_HOST_INSIDE1 = "https://shop.example";
	private static int HTTP_PORT_INSIDE1 = 8024;
	private static String HTTP_HOST_OUTSIDE = "https://shop.example";
	private static int HTTP_PORT_OUTSIDE = 8024;
	// 作品分享地址
	private static String HTTP_HOST_SHARE = "http://shop.example";
	private static int HTTP_PORT_SHARE = 8020;

	// XMPP地址
	private static final String XMPP_HOST_INSIDE_NEU = "10.10.57.221";
	private static String XMPP_HOST_INSIDE = "192.168.1.2";

	private static int XMPP_PORT_INSIDE = 5222;
	private static String XMPP_HOST_OUTSIDE = "203.0.113.1";
	private static int XMPP_PORT_OUTSIDE = 5222;

	// 1MB字节数
	private static final double MB = 1024 * 1024;
	// 缓存大小（以M为单位）
	private static final double CACHE_SIZE = 20;
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 20;
	// 分割标志
	private static final CharSequence WHOLESALE_CONV = ".";

	// 图片缓存地址
	private static String CACHE_PATH = "/data/data/com.neusoft.carrefour/tmp";
	// 文件路径名
	private static String VERSION_FILE = "/data/data/com.neusoft.carrefour/files/version.txt";

	/**
	 * 清除cache目录下文件
	 */
	public static void deleteCacheFiles() {
		// The order matters. deleteFiles removes only the direct files of a directory and then the
		// directory itself, and a directory that still holds a subdirectory is not removed. That
		// is why children such as /product/icon and /product/adv come before /product.
		String delFiles = null;
		// 删除XML缓存文件
		delFiles = getXMLFilePath();
		deleteFiles(delFiles);
		// 删除地图缓存文件
		delFiles = getMapPath();
		deleteFiles(delFiles);
		// 删除标志位缓存文件
		delFiles = getMarkFilePath();
		deleteFiles(delFiles);
		// 删除标志位缓存文件夹
		delFiles = getMarkDirectoryPath();
		deleteFiles(delFiles);
		// 删除产品图片缓存文件
		delFiles = choiceCachePath() + "/product/icon";
		deleteFiles(delFiles);
		// 删除广告图片缓存文件
		delFiles = choiceCachePath() + "/product/adv";
		deleteFiles(delFiles);
		// 删除产品图片缓存文件夹
		delFiles = choiceCachePath() + "/product";
		deleteFiles(delFiles);
		// 删除推送缓存文件
		delFiles = choiceCachePath() + "/push/push";
		deleteFiles(delFiles);
		// 删除推送缓存文件夹
		delFiles = choiceCachePath() + "/push";
		deleteFiles(delFiles);
		// 删除购物清单缓存文件
		delFiles = choiceCachePath() + "/shopping/lists";
		deleteFiles(delFiles);
		// 删除购物清单缓存文件夹
		delFiles = choiceCachePath() + "/shopping";
		deleteFiles(delFiles);
		// 删除文档缓存文件
		delFiles = choiceCachePath() + "/doc";
		deleteFiles(delFiles);
		// 删除广告行为日志缓存
		delFiles = choiceCachePath() + "/action";
		deleteFiles(delFiles);
	}

	private static void deleteFiles(String delFiles) {
		File folderPath = new File(delFiles);
		// 判断目录是否存在
		if (folderPath == null || !folderPath.exists()
				|| !folderPath.isDirectory()) {
			return;
		}
		// Deletes one level only, and each delete result is ignored.
		File[] files = folderPath.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		folderPath.delete();
	}

	public static String getCachePath() {
		return choiceCachePath();
	}

	/*
	 * 产品图片
	 */
	public static String getProductIconPath() {
		// Unlike the advertisement and push paths, this one does not create its directory.
		String pathFile = choiceCachePath()+"/product/icon";
		return pathFile;
	}

	/*
	 * 广告图片，目录不存在时创建
	 */
	public static String getADVImagePath() {
		String pathFile = choiceCachePath() + "/product/adv";
		File dFile = new File(pathFile);
		// mkdirs also creates missing parents such as /product; its result is not checked.
		if (!dFile.isDirectory()) {
			dFile.mkdirs();
		}
		return pathFile;
	}

	/**
	 * 本地XML文件路径
	 */
	public static String getXMLFilePath() {
		return choiceCachePath() + "/xml";
	}

	/**
	 * 本地地图路径
	 */
	public static String getMapPath() {
		return choiceCachePath() + "/map";
	}

	/**
	 * 标志位存放目录
	 */
	public static String getMarkDirectoryPath() {
		return choiceCachePath() + "/mark";
	}

	/**
	 * 标志位文件路径
	 */
	public static String getMarkFilePath() {
		return choiceCachePath() + "/mark/mark";
	}

	/**
	 * 获取推送文件存放路径
	 */
	public static String getPushDirectoryPath() {
		String pathFile = choiceCachePath() + "/push";
		File dFile = new File(pathFile);
		if (!dFile.isDirectory()) {
			dFile.mkdirs();
		}
		return pathFile;
	}

	/**
	 * 获取购物清单文件存放目录
	 */
	public static String getShoppingListsDirectoryPath() {
		String pathFile = choiceCachePath() + "/shopping";
		File dFile = new File(pathFile);
		if (!dFile.isDirectory()) {
			dFile.mkdirs();
		}
		return pathFile;
	}

	/**
	 * 购物清单产品文件路径
	 */
	public static String getShoppingListProductDirectoryPath() {
		String pathFile = choiceCachePath() + "/shopping/lists";
		File dFile = new File(pathFile);
		if (!dFile.isDirectory()) {
			dFile.mkdirs();
		}
		return pathFile;
	}

	/**
	 * 获取缓存文档的存放路径
	 */
	public static String getCacheDocDirectoryPath() {
		String pathFile = choiceCachePath() + "/doc";
		createDirectory(pathFile);
		return pathFile;
	}

	/**
	 * 获取本地广告日志文件路径(广告已经发送的日志文件)
	 */
	public static String getAdvActionFile() {
		String path = choiceCachePath() + "/action";
		createDirectory(path);
		String advActionFile = path + "/advAction.stats";
		return advActionFile;
	}

	/**
	 * 获取本地广告日志临时文件路径(广告正在发送的日志文件)
	 */
	public static String getAdvActionTmpFile() {
		String path = choiceCachePath() + "/action";
		createDirectory(path);
		String advActionFile = path + "/advAction.tmp";
		return advActionFile;
	}

	/**
	 * The single base for every cache path in this class; it returns CACHE_PATH without checking
	 * storage.
	 */
	private static String choiceCachePath() {
		return CACHE_PATH;
	}

	private static void createDirectory(String path) {
		File directory = new File(path);
		// Creates the directory and any missing parents when the path is not already a directory.
		if (!directory.exists() || !directory.isDirectory()) {
			directory.mkdirs();
		}
	}

	/*
	 * 计算图片文件夹大小
	 */
	public static int dirSize(String path) {
		int dirSize = 0;
		File dir = new File(path);
		File[] files = dir.listFiles();
		// A missing or unreadable directory yields 0.
		if (files == null)
			return dirSize;
		for (int i = 0; i < files.length; i++) {
			// Only names containing '.' are counted and the listing does not recurse; a.jpg of 300
			// bytes beside a folder named tmp gives 300.
			if (files[i].getName().contains(WHOLESALE_CONV))
				dirSize += files[i].length();
		}
		return dirSize;
	}

	/*
	 * 清除图片文件夹过多的图片
	 */
	public static void removeAccumulatorCache(int dirSize) {

		File dir = new File(AddressUtil.getADVImagePath());
		File[] files = dir.listFiles();
		// CACHE_SIZE * MB is 20 * 1048576 = 20971520 bytes; at or below that nothing is deleted.
		if (dirSize > CACHE_SIZE * MB) {
			// Roughly a tenth plus one: 35 files give (int)(3.5 + 1) = 4, and 5 files give
			// (int)(0.5 + 1) = 1.
			int removeFactor = (int) (0.1 * files.length + 1);
			// Sorted oldest first, so the loop deletes the least recently modified files. A file
			// without '.' in its name is kept but still uses up one slot of the count.
			Arrays.sort(files, new FileLastModifSort());

			for (int i = 0; i < removeFactor; i++) {
				if (files[i].getName().contains(WHOLESALE_CONV)) {
					files[i].delete();
				}
			}
		}

	}

	/*
	 * 获取sdcard的剩余空间
	 */
	private static int freeSpaceOnSd() {
		StatFs st = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Available blocks times block size gives bytes; dividing by MB and casting truncates the
		// result to whole megabytes.
		double sdFreeMB = ((double) st.getAvailableBlocks() * (double) st
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * 设置正常室内协议地址与端口号
	 */
	public static void setNormalInsideAddress(String address, int port) {
		HTTP_HOST_INSIDE1 = address;
		HTTP_PORT_INSIDE1 = port;
	}

	/**
	 * 获取正常协议室内地址
	 */
	public static String getNormalInsideAddress() {
		// Port 8024 on a host string H gives H:8024; the HTTP getters then append the interface
		// path.
		return HTTP_HOST_INSIDE1 + ":" + HTTP_PORT_INSIDE1;
	}

	/**
	 * 设置正常室外协议地址与端口号
	 */
	public static void setNormalOutsideAddress(String address, int port) {
		HTTP_HOST_OUTSIDE = address;
		HTTP_PORT_OUTSIDE = port;
	}

	/**
	 * 获取正常协议室外地址
	 */
	public static String getNormalOutsideAddress() {
		return HTTP_HOST_OUTSIDE + ":" + HTTP_PORT_OUTSIDE;
	}

	/**
	 * 设置推送服务室内地址与端口号
	 */
	public static void setPushInsideAddress(String address, int port) {
		XMPP_HOST_INSIDE = address;
		XMPP_PORT_INSIDE = port;
	}

	/**
	 * 获取推送服务室内地址
	 */
	public static String getPushInsideAddress() {
		return XMPP_HOST_INSIDE + ":" + XMPP_PORT_INSIDE;
	}

	/**
	 * 设置推送服务室外地址与端口号
	 */
	public static void setPushOutsideAddress(String address, int port) {
		XMPP_HOST_OUTSIDE = address;
		XMPP_PORT_OUTSIDE = port;
	}

	/**
	 * 推送服务室外地址
	 */
	public static String getPushOutsideAddress() {
		return XMPP_HOST_OUTSIDE + ":" + XMPP_PORT_OUTSIDE;
	}

	/**
	 * 设置作品分享IP与端口号
	 */
	public static void setShareAddress(String address, int port) {
		HTTP_HOST_SHARE = address;
		HTTP_PORT_SHARE = port;
	}

	/**
	 * 获得作品分享地址
	 */
	public static String getShareAddress() {
		return HTTP_HOST_SHARE + ":" + HTTP_PORT_SHARE;
	}

	/**
	 * 设置IP接口
	 */
	public static void setIpInterface(String interface1) {
		// Replaces the path segment that getHttpAddr and getShareHttpAddr place between host:port
		// and the trailing '/'.
		HTTP_INTERFACE = interface1;
	}

	/**
	 * Although declared after the methods that read it, this static field is initialised when the
	 * class loads, before any of them can run.
	 */
	private static String HTTP_INTERFACE="/v20/interface";

	/**
	 * 获得IP接口
	 */
	public static String getIpInterface() {
		return HTTP_INTERFACE;
	}
}
