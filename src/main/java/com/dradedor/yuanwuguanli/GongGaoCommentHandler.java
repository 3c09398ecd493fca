/*
 * Turns a comment-list reply into a GongGaoCommentBean built from data.rows. When success is
 * false, it returns an ErrorBean carrying the server's msg instead, so callers must check the
 * returned type.
 */
package com.dradedor.yuanwuguanli;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GongGaoCommentHandler extends BaseJSONObjectHandler
{

	@Override
	public Object parseJSON(JSONObject jsonObject)
	{
		GongGaoCommentBean mGongGaoCommentBean=new GongGaoCommentBean();
		JSONArray mArray;
		try {
			if (jsonObject.getBoolean("success") == false) {
				ErrorBean errorBean = new ErrorBean();
				errorBean.error_message = jsonObject.getString("msg");
				return errorBean;
			}
			mArray = jsonObject.getJSONObject("data").getJSONArray("rows");
			// A missing required key throws and ends the loop, so the bean keeps only the rows
			// read before that one.
			for (int i = 0; i < mArray.length(); i++) {
				GongGaoCommentBean.GongGaoItemBean mGongGaoItemBean=new GongGaoCommentBean.GongGaoItemBean();
				mGongGaoItemBean.recordId = mArray.getJSONObject(i).getString("recordId");
				mGongGaoItemBean.id = mArray.getJSONObject(i).getString("id");
				mGongGaoItemBean.commentDate = mArray.getJSONObject(i).getString("commentDate");
				mGongGaoItemBean.userId = mArray.getJSONObject(i).getString("userId");
				mGongGaoItemBean.commentContent = mArray.getJSONObject(i).getString("commentContent");
				mGongGaoItemBean.userName = mArray.getJSONObject(i).getString("userName");
				mGongGaoItemBean.type = mArray.getJSONObject(i).getString("type");
				if(!mArray.getJSONObject(i).isNull("fileid")){
					mGongGaoItemBean.fileid = mArray.getJSONObject(i).getString("fileid");
				}
				mGongGaoCommentBean.mGongGaoItemBeans.add(mGongGaoItemBean);
			}
		} catch (JSONException e) {
			// The exception is swallowed, and the partly filled or empty bean is still returned,
			// even when "success" itself is absent.
			e.printStackTrace();
		}
		return mGongGaoCommentBean;
	}

}
