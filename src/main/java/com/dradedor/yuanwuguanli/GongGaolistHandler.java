/*
 * Parses a notice list whose rows use tn-prefixed keys into a GongGaoInfoList, or returns an
 * ErrorBean with the server's msg when success is false. The key tnid becomes id, tncreatedate
 * becomes createDate and tntitle becomes noticeTitle. The optional counts and creator name are
 * read only when non-null.
 */
package com.dradedor.yuanwuguanli;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GongGaolistHandler extends BaseJSONObjectHandler
{
	@Override
	public Object parseJSON(JSONObject jsonObject)
	{
		GongGaoInfoList mGongGaoInfoList = new GongGaoInfoList();
		JSONArray mJsonArray;
		try {
			if (jsonObject.getBoolean("success") == false) {
				ErrorBean errorBean = new ErrorBean();
				errorBean.error_message = jsonObject.getString("msg");
				return errorBean;
			}
			
			JSONObject mObject = jsonObject.getJSONObject("data");
			mJsonArray = mObject.getJSONArray("rows");
			for (int i = 0; i < mJsonArray.length(); i++) {
				GongGaoInfoList.GongGaoInfoItem mGaoInfoItem = new GongGaoInfoList.GongGaoInfoItem();
				// The row's id comes from the tnid key rather than id.
				mGaoInfoItem.id = mJsonArray.getJSONObject(i).getString("tnid");
				if (!mJsonArray.getJSONObject(i).isNull("noticename"))
					mGaoInfoItem.creatorName = mJsonArray.getJSONObject(i).getString("noticename");

				// nocount is first taken from noticecount; a non-null nocount below overwrites it.
				// For example, noticecount "3" with nocount "5" gives "5", and noticecount "3"
				// with a null nocount keeps "3".
				if (!mJsonArray.getJSONObject(i).isNull("noticecount"))
					mGaoInfoItem.nocount = mJsonArray.getJSONObject(i).getString("noticecount");

				// These keys are required; a missing one throws and ends parsing, keeping only the
				// rows added before it.
				mGaoInfoItem.tntype = mJsonArray.getJSONObject(i).getString("tntype");
				mGaoInfoItem.createDate = mJsonArray.getJSONObject(i).getString("tncreatedate");
				mGaoInfoItem.noticeTitle = mJsonArray.getJSONObject(i).getString("tntitle");
				mGaoInfoItem.noticedigest = mJsonArray.getJSONObject(i).getString("noticedigest");
				
				if (!mJsonArray.getJSONObject(i).isNull("nocount"))
					mGaoInfoItem.nocount = mJsonArray.getJSONObject(i).getString("nocount");

				mGaoInfoItem.fileid = mJsonArray.getJSONObject(i).getString("fileid");
				mGongGaoInfoList.mGongGaoInfoItems.add(mGaoInfoItem);
			}
		} catch (JSONException e) {
			// The exception is swallowed, and the list is returned with whatever rows were parsed.
			e.printStackTrace();
		}
		return mGongGaoInfoList;
	}

}
