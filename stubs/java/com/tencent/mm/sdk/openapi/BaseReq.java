package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's BaseReq: a request sent to WeChat.
 */
public abstract class BaseReq {
	/** The sender's id for this request. */
	public String transaction;
}
