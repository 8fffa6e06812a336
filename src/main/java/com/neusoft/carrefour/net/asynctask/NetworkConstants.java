/*
 * Integer outcome codes for network calls; parseResponse treats result 1 as success.
 */
package com.neusoft.carrefour.net.asynctask;

public class NetworkConstants {
	public static final int NETWORK_SUCCESS = 0x0001;
	public static final int NETWORK_ERROR = 0x0002;
	public static final int NETWORK_UNAVAILABLE = 0x0003;
	public static final int NETWORK_CACHED_FILE = 0x0004;
}
