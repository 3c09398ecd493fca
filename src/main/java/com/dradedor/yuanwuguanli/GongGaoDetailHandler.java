/*
 * Reads a notice-detail reply's data object into a GongGaoDetailBean, or returns an ErrorBean with
 * the server's msg when success is false.
 */
package com.dradedor.yuanwuguanli;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONException;
import org.json.JSONObject;

public class GongGaoDetailHandler extends BaseJSONObjectHandler
{

	@Override
	public Object parseJSON(JSONObject jsonObject)
	{
		GongGaoDetailBean mGongGaoDetailBean=new GongGaoDetailBean();
		JSONObject mObject;
		try {
			if (jsonObject.getBoolean("success") == false) {
				ErrorBean errorBean = new ErrorBean();
				errorBean.error_message = jsonObject.getString("msg");
				return errorBean;
			}
			mObject = jsonObject.getJSONObject("data");
			mGongGaoDetailBean.noticeContent = mObject.getString("tncontent");
			mGongGaoDetailBean.noticeTitle = mObject.getString("tntitle");
			mGongGaoDetailBean.creatorName = mObject.getString("noticename");
			mGongGaoDetailBean.status = mObject.getString("tnstatus");
			// createDate is taken from the tnmoddate key.
			mGongGaoDetailBean.createDate = mObject.getString("tnmoddate");
		} catch (JSONException e) {
			// Fields after a missing key stay null, and the bean is returned anyway.
			e.printStackTrace();
		}
		return mGongGaoDetailBean;
	}

}
