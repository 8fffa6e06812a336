/*
 * Gzip-compresses a byte array in memory.
 */
package com.neusoft.carrefour.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZip压缩（请求数据）
 */
public class GZipUtils {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(data);
		// close() finishes the gzip stream, writing the last compressed data and the trailer, so
		// it must come before toByteArray().
		gos.close();
		return bos.toByteArray();
	}
}
