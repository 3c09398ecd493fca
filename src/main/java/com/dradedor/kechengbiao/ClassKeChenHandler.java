/*
 * Turns a class-schedule response into a ClassKeChengBean, with one item per element of the "data"
 * array. If "success" is false it returns an ErrorBean holding "msg" instead. A JSONException is
 * printed and the bean is still returned, holding only the items parsed before the failure.
 */
package com.dradedor.kechengbiao;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassKeChenHandler extends BaseJSONObjectHandler {

	@Override
	public Object parseJSON(JSONObject json) {
		
		ClassKeChengBean mClassKeChengBean = new ClassKeChengBean();
		
		try {
			if(!json.getBoolean("success")){
				ErrorBean mErrorBean = new ErrorBean();
				mErrorBean.error_message = json.getString("msg");
				return mErrorBean;
			}
			JSONArray mJsonArray = json.getJSONArray("data");
			for (int i = 0; i < mJsonArray.length(); i++) {
				ClassKeChengBean.ClassKeChenItem mClassKeChenItem = new ClassKeChengBean.ClassKeChenItem();
				// Keys are case-sensitive and read exactly as written: "starTime" fills startTime
				// and "Content" fills content. A missing key throws and ends the loop early.
				mClassKeChenItem.startTime = mJsonArray.getJSONObject(i).getString("starTime");
				mClassKeChenItem.id = mJsonArray.getJSONObject(i).getString("id");
				mClassKeChenItem.content = mJsonArray.getJSONObject(i).getString("Content");
				mClassKeChenItem.endTime = mJsonArray.getJSONObject(i).getString("endTime");
				mClassKeChengBean.mClassKeChenItems.add(mClassKeChenItem);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mClassKeChengBean;
	}
}
