/*
 * Converts a JSON response into the nested cookbook bean. When "success" is false it returns an
 * ErrorBean carrying "msg" instead; otherwise each inner array of "data" becomes one group entry,
 * whose leaf entries copy five string fields.
 */
package com.dradedor.shipu;

import com.anjoyo.base.BaseJSONObjectHandler;
import com.anjoyo.bean.ErrorBean;
import com.dradedor.shipu.ClassCookBookBean.ClassItemCookBookBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassCookBookHandler extends BaseJSONObjectHandler {

	@Override
	public Object parseJSON(JSONObject json) {
		ClassCookBookBean mClassCookBookBean = new ClassCookBookBean();
		try {
			if (!json.getBoolean("success")) {
				ErrorBean mErrorBean = new ErrorBean();
				mErrorBean.error_message = json.getString("msg");
				return mErrorBean;
			}
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				ClassItemCookBookBean mClassItemCookBookBean = new ClassItemCookBookBean();
				// Each element of "data" must itself be an array, and size takes its length: an
				// inner array of three objects gives size 3 and three leaf entries.
				JSONArray mArray = data.getJSONArray(i);
				mClassItemCookBookBean.size = mArray.length();
				for (int j = 0; j < mArray.length(); j++) {
					ClassItemCookBookBean mItemCookBookBean = new ClassItemCookBookBean();
					// Absent or JSON-null fields become the empty string, so leaf fields are never
					// null once parsing succeeds.
					if (!mArray.getJSONObject(j).isNull("occurDate")) {
						mItemCookBookBean.occurDate = mArray.getJSONObject(j).getString("occurDate");
					} else {
						mItemCookBookBean.occurDate = "";
					}
					if (!mArray.getJSONObject(j).isNull("content")) {
						mItemCookBookBean.content = mArray.getJSONObject(j).getString("content");
					} else {
						mItemCookBookBean.content = "";
					}
					if (!mArray.getJSONObject(j).isNull("id")) {
						mItemCookBookBean.id = mArray.getJSONObject(j).getString("id");
					} else {
						mItemCookBookBean.id = "";
					}
					if (!mArray.getJSONObject(j).isNull("cookbookType")) {
						mItemCookBookBean.cookbookType = mArray.getJSONObject(j).getString("cookbookType");
					} else {
						mItemCookBookBean.cookbookType = "";
					}
					if (!mArray.getJSONObject(j).isNull("fileid")) {
						mItemCookBookBean.fileid = mArray.getJSONObject(j).getString("fileid");
					} else {
						mItemCookBookBean.fileid = "";
					}
					mClassItemCookBookBean.mClassItemCookBookBeans.add(mItemCookBookBean);
				}
				mClassCookBookBean.mClassItemCookBookBeans.add(mClassItemCookBookBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mClassCookBookBean;
	}

}
