package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's request base type: the transaction id every request carries.
 */
public abstract class BaseReq {
	public String transaction;
}
