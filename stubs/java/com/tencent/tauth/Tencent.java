package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Tencent QQ SDK's Tencent client (QQ sign-in and share to QQ). No QQ app or
 * server is involved: a login completes without a QQ screen, with the openid and token the System
 * properties qq.openid and qq.token give (defaults below), and a share is logged and completes.
 * The listener is called on the main thread, as the SDK does after its own screen returns.
 */
public class Tencent {
	private static final String TAG = "Tencent";

	public static final String DEFAULT_OPENID = "qq-openid-1";
	public static final String DEFAULT_TOKEN = "qq-token-1";
	/** Seconds a login's token lasts (90 days, as QQ gives). */
	private static final int EXPIRES_IN = 7776000;

	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;
	/** When the token runs out, in ms since the epoch; 0 = no token. */
	private long mExpiresAt;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Signs in as the QQ user of the settings, keeps the session and answers listener. */
	public void login(Activity activity, String scope, IUiListener listener) {
		String openId = System.getProperty("qq.openid", DEFAULT_OPENID);
		String token = System.getProperty("qq.token", DEFAULT_TOKEN);
		Log.i(TAG, "login app " + mAppId + " scope " + scope + " as " + openId);
		setOpenId(openId);
		setAccessToken(token, String.valueOf(EXPIRES_IN));
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
			json.put("openid", openId);
			json.put("access_token", token);
			json.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			// put with a String key and a plain value does not fail
		}
		complete(listener, json);
	}

	/** The stand-in opens no screen of its own, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	/** expiresIn: seconds from now, as a number string. */
	public void setAccessToken(String token, String expiresIn) {
		mAccessToken = token;
		mExpiresAt = 0;
		if (token != null && expiresIn != null) {
			try {
				mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			} catch (NumberFormatException e) {
				mExpiresAt = 0;
			}
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	/** Logs the share and answers listener with ret 0. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		StringBuilder sb = new StringBuilder("shareToQQ as ").append(mOpenId);
		if (params != null) {
			for (String key : params.keySet()) {
				sb.append(' ').append(key).append('=').append(params.getString(key));
			}
		}
		Log.i(TAG, sb.toString());
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
		} catch (JSONException e) {
			// put with a String key and an int does not fail
		}
		complete(listener, json);
	}

	/** Answers listener on the main thread. */
	private void complete(final IUiListener listener, final JSONObject json) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(json);
				}
			}
		});
	}
}
