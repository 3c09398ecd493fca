/*
 * Turns an activity-detail JSON response into an ActiDetialBean when its success flag is true, or
 * otherwise into an ErrorBean carrying the msg text. A JSONException is printed, and the bean is
 * still returned with whatever fields were set before the failing key. Callers that check
 * instanceof ActiDetialBean may therefore receive null fields.
 */
package com.dradedor.yuanwuguanli;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiDetalHandler extends BaseJSONObjectHandler {

	@Override
	public Object parseJSON(JSONObject jsonObject) {
		ActiDetialBean mActiDetialBean=new ActiDetialBean();
		try {
			if(jsonObject.getBoolean("success")){
				JSONObject mJsonObject=jsonObject.getJSONObject("data");
				mActiDetialBean.creatorName=mJsonObject.getString("creatorName");
				mActiDetialBean.activityTitle=mJsonObject.getString("activityTitle");
				mActiDetialBean.activityContent=mJsonObject.getString("activityContent");
				mActiDetialBean.createDate=mJsonObject.getString("createDate");
				// filelist is kept as a raw JSONArray; the activity reads type and fileId from
				// each entry.
				mActiDetialBean.ja=mJsonObject.getJSONArray("filelist");
				
			}else{
				ErrorBean mErrorBean=new ErrorBean();
				mErrorBean.error_message=jsonObject.getString("msg");
				return mErrorBean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mActiDetialBean;
	}

}
