package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ SDK's IUiListener (the old form with onComplete(JSONObject)): the
 * answer to a login or a share.
 */
public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
