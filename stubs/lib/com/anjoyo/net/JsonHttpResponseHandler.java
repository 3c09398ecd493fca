// Replacement for the app's bundled copy of android-async-http: hands on to android-async-http 1.4.3,
// adding onSuccess(int, Header[], JSONObject), which 1.4.3 lacks (1.4.3 keeps no headers: they come as null).
package com.anjoyo.net;

import org.apache.http.Header;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		onSuccess(statusCode, null, response);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, response);
	}
}
