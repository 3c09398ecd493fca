/*
 * Copies url, version and message from the "data" object of an update-check reply into a
 * CheckUpdateBean. It does not check "success". On a JSONException the bean is returned with the
 * fields read so far, and the rest are null.
 */
package com.dradedor.main;

import com.anjoyo.base.BaseJSONObjectHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateHandler extends BaseJSONObjectHandler{

	@Override
	public Object parseJSON(JSONObject json) {
		
		CheckUpdateBean mCheckUpdateBean = new CheckUpdateBean();
		try {
			
			JSONObject mJSONObject = json.getJSONObject("data");
			
			mCheckUpdateBean.url = mJSONObject.getString("url");
			mCheckUpdateBean.version = mJSONObject.getString("version");
			mCheckUpdateBean.message = mJSONObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return  mCheckUpdateBean;
	}
}
