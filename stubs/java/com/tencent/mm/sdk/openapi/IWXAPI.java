package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's IWXAPI: the app's handle on WeChat.
 */
public interface IWXAPI {

	boolean isWXAppInstalled();

	/** The API level the installed WeChat supports. */
	int getWXAppSupportAPI();

	/** Sends req to WeChat; true when it was handed over. */
	boolean sendReq(BaseReq req);
}
