/*
 * Loads the current user's school record and shows its picture, name and HTML introduction.
 * onCreateView builds the image options, progress dialog and views, and reads schoolId.
 * onActivityCreated then sends the request, so the views exist before the reply fills them. When
 * the server reports failure, its message goes into the introduction text instead.
 */
package com.dradedor.yuanwuguanli;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.Userinfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GardenIntroduceFragment extends Fragment implements
		View.OnClickListener {
	private ImageView imageViewPic;
	private TextView textViewMessage;
	private TextView textViewMessage_name;
	private String schoolId;
	private ProgressDialog pb;
	/**
	 * Static, so it is shared across instances and rebuilt each time a view is created.
	 */
	private static DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same placeholder image is shown while loading, for an empty URI and on failure;
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		View messageLayout = inflater.inflate(R.layout.layout_gardenintroduce,
				container, false);
		pb=new ProgressDialog(getActivity());
		pb.setMessage("加载中，请稍候。。");
		pb.setCancelable(false);
		imageViewPic = (ImageView)messageLayout
				.findViewById(R.id.imageViewPic);
		textViewMessage = (TextView) messageLayout
				.findViewById(R.id.textViewMessage);
		textViewMessage_name = (TextView) messageLayout
				.findViewById(R.id.textViewMessage_name);
		schoolId=Userinfo.getInstance().schoolid;
		return messageLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sent here, after onCreateView has set schoolId and the views that the reply updates.
		getDataFromeServer();
	}
	@Override
	public void onClick(View v) {
	}
	private void getDataFromeServer() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"School/findschoolbyid.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pb.show();
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response.getBoolean("success") == true) {
								JSONObject jo = response.getJSONObject("data");
								// The image URL is IMAGE_DOWN, then the record's fileid, then a
								// fixed suffix.
								ImageLoader.getInstance().displayImage(HttpUtils.IMAGE_DOWN+jo.getString("fileid")+"@360h_700w_90Q",imageViewPic,options);
								textViewMessage_name.setText(jo.getString("schoolname"));
								// The introduction arrives as HTML and is rendered through
								// Html.fromHtml, not shown as raw tags.
								textViewMessage.setText(Html.fromHtml(jo.getString("introduce")));
							} else {
								textViewMessage.setText(response.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the dialog is closed on
						// either path.
						pb.dismiss();
					}
				});
	}
}
