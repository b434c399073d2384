package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old WeChat SDK's WXAPIFactory. The IWXAPI it gives acts as if a WeChat that
 * can share to Moments were installed: every request is accepted and written to the log (tag
 * WXAPI), and no answer comes back.
 */
public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				// the first level that shares to Moments
				return 0x21020001;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i("WXAPI", describe(appId, req));
				return true;
			}
		};
	}

	private static String describe(String appId, BaseReq req) {
		StringBuilder sb = new StringBuilder("sendReq app ").append(appId);
		if (req == null) {
			return sb.append(" null").toString();
		}
		sb.append(" transaction ").append(req.transaction);
		if (req instanceof SendMessageToWX.Req) {
			SendMessageToWX.Req send = (SendMessageToWX.Req) req;
			sb.append(" scene ").append(send.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session");
			WXMediaMessage msg = send.message;
			if (msg != null) {
				sb.append(" title ").append(msg.title).append(" description ").append(msg.description);
				if (msg.mediaObject instanceof WXWebpageObject) {
					sb.append(" url ").append(((WXWebpageObject) msg.mediaObject).webpageUrl);
				}
				if (msg.thumbData != null) {
					sb.append(" thumb ").append(msg.thumbData.length).append(" bytes");
				}
			}
		}
		return sb.toString();
	}
}
