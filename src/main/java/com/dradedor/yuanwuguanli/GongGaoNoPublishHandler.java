/*
 * Parses a notice list from data.rows, using camelCase keys, into a GongGaoInfoList. When success
 * is false, it returns an ErrorBean with the server's msg. Only id, creatorName, createDate,
 * noticeTitle, noticedigest and fileid are set; the other item fields stay null.
 */
package com.dradedor.yuanwuguanli;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GongGaoNoPublishHandler extends BaseJSONObjectHandler
{

	@Override
	public Object parseJSON(JSONObject jsonObject)
	{
		GongGaoInfoList mGongGaoInfoList = new GongGaoInfoList();
		
		JSONArray mJsonArray;
		try
		{
			if (jsonObject.getBoolean("success") == false)
			{
				ErrorBean errorBean = new ErrorBean();
				errorBean.error_message = jsonObject.getString("msg");
				return errorBean;
			}

			JSONObject mObject = jsonObject.getJSONObject("data");
			mJsonArray = mObject.getJSONArray("rows");
			for (int i = 0; i < mJsonArray.length(); i++)
			{
				GongGaoInfoList.GongGaoInfoItem mGaoInfoItem = new GongGaoInfoList.GongGaoInfoItem();
				mGaoInfoItem.id = mJsonArray.getJSONObject(i).getString("id");
				
				// creatorName is optional and stays null when the server sends a JSON null.
				if(!mJsonArray.getJSONObject(i).isNull("creatorName"))
					mGaoInfoItem.creatorName = mJsonArray.getJSONObject(i).getString("creatorName");
				
				// These keys are required; a missing one throws and stops the loop, so earlier
				// rows are kept and later ones dropped.
				mGaoInfoItem.createDate = mJsonArray.getJSONObject(i).getString("createDate");
				mGaoInfoItem.noticeTitle = mJsonArray.getJSONObject(i).getString("noticeTitle");
				mGaoInfoItem.noticedigest = mJsonArray.getJSONObject(i).getString("noticedigest");
				mGaoInfoItem.fileid = mJsonArray.getJSONObject(i).getString("fileid");
				mGongGaoInfoList.mGongGaoInfoItems.add(mGaoInfoItem);
			}
			
		} catch (JSONException e)
		{
			// The exception is swallowed, and whatever rows were parsed are returned as a normal
			// list.
			e.printStackTrace();
		}
		return mGongGaoInfoList;
	}

}
