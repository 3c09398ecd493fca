/*
 * Shows the current user's avatar, name, age and sex from Userinfo and lets the avatar be
 * replaced. Tapping the avatar opens a full-screen popup. Taking a photo or picking one from the
 * gallery starts another activity; onActivityResult resolves the chosen file into picPath, lets
 * BaseFileManager shrink and rotate it, and calls updateUserPic. The upload stores the returned id
 * in Userinfo, redisplays the avatar and sets result 999.
 */
package com.melvozo.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BaseFileManager;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PictureUtil;
import com.dradedor.utils.Userinfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 个人中心：显示当前用户，点击头像拍照或从相册选择后上传为新头像。
 */
public class PersonalActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Request codes that tell onActivityResult which of the two launches is returning.
	 */
	private static final int CAMERA_WITH_DATA = 3000;
	private static final int PHOTO_PICKED_WITH_DATA = 3001;
	private ImageView imageUserPic;
	private PopupWindow popwin;
	/**
	 * Holds the picture file between launching the camera or picker and the upload; it stays empty
	 * until one of them sets it.
	 */
	private String picPath = "";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_personal_center);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.textBack).setOnClickListener(this);
		imageUserPic = (ImageView) findViewById(R.id.personal_pic);
		imageUserPic.setOnClickListener(this);
		imageLoader.displayImage(HttpUtils.IMAGE_DOWN
				+ Userinfo.getInstance().userFileid, imageUserPic, options);
		((TextView) findViewById(R.id.personal_name)).setText(Userinfo.getInstance().userName);
		((TextView) findViewById(R.id.personal_age)).setText(Userinfo.getInstance().userAge);
		((TextView) findViewById(R.id.personal_sex)).setText(Userinfo.getInstance().userSex);

		View popview = getLayoutInflater().inflate(R.layout.personal_popwin, null);
		// Full-screen and focusable, so the popup covers the screen; a click on popwin_relative
		// only dismisses it, as cancel does.
		popwin = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popwin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popview.findViewById(R.id.popwin_cancel).setOnClickListener(this);
		popview.findViewById(R.id.popwin_relative).setOnClickListener(this);
		popview.findViewById(R.id.popwin_takePic).setOnClickListener(this);
		popview.findViewById(R.id.popwin_choicePic).setOnClickListener(this);
		// 头像只能更换，不能删除
		popview.findViewById(R.id.popwin_deletePic).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		case R.id.personal_pic:
			popwin.showAtLocation(imageUserPic, Gravity.CENTER, 0, 0);
			break;
		case R.id.popwin_takePic:
			popwin.dismiss();
			getPicByTakePhoto();
			break;
		case R.id.popwin_choicePic:
			popwin.dismiss();
			pickPhotoFromGallery();
			break;
		case R.id.popwin_relative:
		case R.id.popwin_cancel:
			popwin.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or photo returns a different result code and leaves picPath and the
		// avatar unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_PICKED_WITH_DATA) {
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				picPath = cursor.getString(column_index);
				// A normal orientation never rotates, and getimage only rewrites files in the
				// app's album folder, so most gallery picks are uploaded as they are.
				BaseFileManager.getimage(picPath, ExifInterface.ORIENTATION_NORMAL);
				updateUserPic();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_WITH_DATA) {
			// picPath was set by createImageFile before the camera started.
			PictureUtil.galleryAddPic(this, picPath);
			if (new File(picPath).exists()) {
				try {
					ExifInterface exif = new ExifInterface(picPath);
					// Reads the camera's orientation tag before getimage overwrites the file; a
					// missing tag gives ORIENTATION_UNDEFINED, which means no rotation.
					BaseFileManager.getimage(picPath, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If reading the tag failed, the photo is uploaded as the camera wrote it, neither
				// rotated nor shrunk.
				updateUserPic();
			}
		}
	}

	/**
	 * Uploads picPath as the new avatar; the returned file id becomes the user's avatar, and result
	 * 999 tells MainActivity to show it.
	 */
	private void updateUserPic() {
		RequestParams requestParams = new RequestParams();
		try {
			requestParams.put("userid", Userinfo.getInstance().userid);
			// Sent as a multipart form, with the user id under "userid" and the picture under
			// "allFile".
			requestParams.put("allFile", new File(picPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// 120000 ms gives the upload two minutes before it counts as failed.
		client.setTimeout(120000);
		client.post(HttpUtils.IMAGE_UP, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The dialog opened here is closed in onFinish, which runs after both success and
				// failure.
				showMyDialog("正在上传");
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// The "data" field of the JSON reply is the new file id; if it is missing, the
					// exception is caught and the old avatar and result stay.
					Userinfo.getInstance().userFileid = response.getString("data");
					imageLoader.displayImage(HttpUtils.IMAGE_DOWN
							+ Userinfo.getInstance().userFileid, imageUserPic, options);
					// setResult only records the code; it reaches the caller when this activity
					// finishes.
					setResult(999);
					showToast("头像修改成功");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToast("头像上传失败");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				closeDiaolg();
			}
		});
	}

	// 从相册选择图片
	protected void pickPhotoFromGallery() {
		try {
			// ACTION_PICK with an image type lets the user choose from any installed gallery app;
			// ActivityNotFoundException is thrown when there is none.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
		}
	}

	// 拍照
	protected void getPicByTakePhoto() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// Named sheqing_yyyyMMdd_HHmmss.jpg inside the album folder, so getimage later accepts
			// the file for rewriting.
			File f = new File(PictureUtil.getAlbumDir(), "sheqing_" + sdf.format(new Date()) + ".jpg");
			picPath = f.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write to this file instead of returning data, so the
			// path must be kept in picPath.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			// Any exception, such as no camera app being installed, shows the same toast.
			Toast.makeText(this, "照相机打开失败", Toast.LENGTH_LONG).show();
		}
	}
}
