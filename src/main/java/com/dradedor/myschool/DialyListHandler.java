/*
 * Turns a paged log-list reply into a DialyListBean with one item per element of data.rows, or
 * into an ErrorBean with msg when success is false.
 */
package com.dradedor.myschool;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialyListHandler extends BaseJSONObjectHandler{

	@Override
	public Object parseJSON(JSONObject buffer) {
		DialyListBean mDialyListBean = new DialyListBean();
		try {
			boolean isSuccess = buffer.getBoolean("success");
			if (isSuccess) {
				JSONObject jsonObject = buffer.getJSONObject("data");
				JSONArray jsonArray = jsonObject.getJSONArray("rows");
				for (int i = 0; i < jsonArray.length(); i++) {
					DialyListBean.DialyListItemBean mListItemBean = new DialyListBean.DialyListItemBean();
					mListItemBean.id = jsonArray.getJSONObject(i).getString("id");
					mListItemBean.creatorName = jsonArray.getJSONObject(i).getString("creatorName");
					mListItemBean.createDate = jsonArray.getJSONObject(i).getString("createDate");
					mListItemBean.type = jsonArray.getJSONObject(i).getString("type");
					mListItemBean.dailyTitle = jsonArray.getJSONObject(i).getString("dailyTitle");
					// fileid and attr1 may be null in the reply and become "", while id,
					// creatorName, createDate, type and dailyTitle must be present.
					if(!jsonArray.getJSONObject(i).isNull("fileid")){
						mListItemBean.fileid = jsonArray.getJSONObject(i).getString("fileid");
					}else{
						mListItemBean.fileid = "";
					}
					if(!jsonArray.getJSONObject(i).isNull("attr1")){
						mListItemBean.attr1 = jsonArray.getJSONObject(i).getString("attr1");
					}else{
						mListItemBean.attr1 = "";
					}
					mDialyListBean.mDialyListItemBeans.add(mListItemBean);
				}
				
			} else {
				ErrorBean mErrorBean = new ErrorBean();
				mErrorBean.error_message = buffer.getString("msg");
				return mErrorBean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mDialyListBean;
	}

}
