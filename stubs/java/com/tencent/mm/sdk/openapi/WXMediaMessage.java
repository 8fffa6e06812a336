package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's media message: a title, a description, a thumbnail and the
 * shared object (a web page here).
 */
public class WXMediaMessage {

	/** The object a media message carries. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
