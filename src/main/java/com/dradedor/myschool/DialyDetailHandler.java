/*
 * Turns a findbyid.do reply into a DialyDetailBean when success is true, or into an ErrorBean
 * carrying msg when it is false. Every field in data is required, and any missing one makes the
 * result null.
 */
package com.dradedor.myschool;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONException;
import org.json.JSONObject;

public class DialyDetailHandler extends BaseJSONObjectHandler{

	@Override
	public Object parseJSON(JSONObject buffer) {
		DialyDetailBean mDialyDetailBean = new DialyDetailBean();
		try {
			// A reply with no success key throws here and so also yields null.
			boolean isSuccess = buffer.getBoolean("success");
			if (isSuccess) {
				JSONObject jsonObject = buffer.getJSONObject("data");
				mDialyDetailBean.id = jsonObject.getString("id");
				mDialyDetailBean.casualNum = jsonObject.getString("casualNum");
				mDialyDetailBean.creatorName = jsonObject.getString("creatorName");
				mDialyDetailBean.dailyContent = jsonObject.getString("dailyContent");
				mDialyDetailBean.status = jsonObject.getString("status");
				mDialyDetailBean.sickNum = jsonObject.getString("sickNum");
				mDialyDetailBean.attendanceNum = jsonObject.getString("attendanceNum");
				// The count that the screen shows as class size is read from the key "schoolNume".
				mDialyDetailBean.schoolnum = jsonObject.getString("schoolNume");
				mDialyDetailBean.createDate = jsonObject.getString("createDate");
				mDialyDetailBean.type = jsonObject.getString("type");
				mDialyDetailBean.lateNum = jsonObject.getString("lateNum");
				mDialyDetailBean.dailyTitle = jsonObject.getString("dailyTitle");
			} else {
				ErrorBean mErrorBean = new ErrorBean();
				// The ErrorBean's error_message is what DialyDetailActivity shows in its toast.
				mErrorBean.error_message = buffer.getString("msg");
				return mErrorBean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply missing a key is no log: a half-filled one would be shown and updated.
			return null;
		}
		return mDialyDetailBean;
	}

}
