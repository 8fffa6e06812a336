/*
 * File helpers that report failure by returning null or false instead of throwing. Reads load a
 * whole file into a byte array, and text reads decode it as UTF-8. Writes create any missing
 * parent directories.
 */
package com.neusoft.carrefour.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import android.util.Log;

/**
 * 文件读写，失败时返回null，不抛出异常
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * 读取文本文件（UTF-8）
	 */
	public static String readFile(String path) {
		byte[] data = getContentFromByteFile(path);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * 读取文件的全部字节
	 */
	public static byte[] getContentFromByteFile(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// Null for a missing path or a directory; an existing empty file gives a zero-length
		// array, not null.
		if (!file.isFile()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			// read() may return fewer bytes than asked, so the loop keeps going until the buffer
			// sized from length() is full or the stream ends.
			while (off < data.length) {
				int n = fis.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return data;
		} catch (IOException e) {
			Log.e(TAG, "readFile " + path, e);
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 写文本文件，append为true时追加
	 */
	public static boolean writeFile(String path, String content, boolean append) {
		FileOutputStream fos = null;
		try {
			File parent = new File(path).getParentFile();
			// mkdirs' result is not checked; if the directory still does not exist, the
			// FileOutputStream constructor throws and the method returns false.
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(path, append);
			fos.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeFile " + path, e);
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
