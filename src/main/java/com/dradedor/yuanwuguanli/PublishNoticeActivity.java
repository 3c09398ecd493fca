/*
 * Lets the user write a notice title and body, attach up to nine pictures from the camera or
 * gallery, and post it to the server. picList holds the pictures' local paths in grid order, and
 * PubAda shows them with an extra add cell at the end. Tapping a cell records it in choicePosttion
 * and opens a popup whose actions take, pick or delete the picture for that cell. On publish,
 * updateUserPic uploads the pictures one at a time and collects each returned id in upList. After
 * the last upload, getDataFromeServer sends the notice with those ids joined by commas, and the
 * publish button stays disabled until the chain fails or the save request finishes.
 */
package com.dradedor.yuanwuguanli;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.anjoyo.utils.LogMessage;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BaseFileManager;
import com.dradedor.utils.ExpandGridView;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PictureUtil;
import com.dradedor.utils.Userinfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PublishNoticeActivity extends MyBaseActivity implements View.OnClickListener {
	private TextView textBack, textPublish;
	private View popview;
	private PopupWindow popwin;
	private TextView cancel, takePic, choicePic, deletePic;
	private RelativeLayout relative;
	/**
	 * Absolute path of the latest picture: createImageFile sets it before the camera starts, and
	 * the gallery branch sets it from the picked item, so the camera result handler can read it
	 * back.
	 */
	private String picPath = "";
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int CAMERA_WITH_DATA = 3000;
	private static final int PHOTO_PICKED_WITH_DATA = 3001;
	private DisplayImageOptions options;
	private EditText editTitle,editContent;
	
	private ExpandGridView picGridview;
	private PubAda ada=new PubAda();
	/**
	 * Local file paths, in the same order as the grid cells and as the uploads.
	 */
	private List<String> picList=new ArrayList<String>();
	/**
	 * Server ids of the uploaded pictures, appended in upload order; publish clears it before a
	 * new chain starts.
	 */
	private List<String> upList=new ArrayList<String>();
	/**
	 * Grid cell last tapped. A value equal to picList.size() means the add cell, so a new picture
	 * is appended; a smaller value means that picture is replaced or deleted.
	 */
	private int choicePosttion=0;
	private String uid;
	private String mTitle,mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_publishnotice);
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		// Shows a placeholder while loading, for an empty URI and on failure, caches in memory and
		// on disk, and decodes to RGB_565, which uses 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(0))
				.showStubImage(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		textPublish = (TextView) findViewById(R.id.textPublish);
		editTitle= (EditText) findViewById(R.id.editTitle);
		editContent= (EditText) findViewById(R.id.editContent);
		textPublish.setOnClickListener(this);
	
		//弹出键盘默认不显示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		uid = Userinfo.getInstance().userid;
		popview = getLayoutInflater().inflate(R.layout.personal_popwin, null);
		// The popup fills the whole window; tapping its popwin_relative backdrop reaches onClick,
		// which dismisses it.
		popwin = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popwin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		cancel = (TextView) popview.findViewById(R.id.popwin_cancel);
		cancel.setOnClickListener(this);
		relative = (RelativeLayout) popview.findViewById(R.id.popwin_relative);
		relative.setOnClickListener(this);
		takePic = (TextView) popview.findViewById(R.id.popwin_takePic);
		takePic.setOnClickListener(this);
		choicePic = (TextView) popview.findViewById(R.id.popwin_choicePic);
		choicePic.setOnClickListener(this);
		deletePic=(TextView) popview.findViewById(R.id.popwin_deletePic);
		deletePic.setOnClickListener(this);

		picGridview=(ExpandGridView) findViewById(R.id.pub_gridview);
		picGridview.setAdapter(ada);
		picGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choicePosttion=position;
				// getCount is picList.size()+1, so position 9 is the add cell once nine pictures
				// exist (cells 0–8), and a tenth picture is refused here.
				if (position==9) {
					Toast.makeText(PublishNoticeActivity.this, "最多上传9张图片", Toast.LENGTH_SHORT).show();
				}else {
					popwin.showAtLocation(picGridview, Gravity.CENTER, 0, 0);
					popwin.setTouchable(true);
					popwin.setFocusable(true);
					popwin.setOutsideTouchable(true);
					// Delete is hidden on the add cell because there is no picture there; for
					// example, with 2 pictures, position 2 is the add cell and positions 0–1 offer
					// delete.
					if (picList.size()==0) {
						deletePic.setVisibility(View.GONE);
					}else {
						if (position==picList.size()) {
							deletePic.setVisibility(View.GONE);
						}else {
							deletePic.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		case R.id.textPublish:
			// The text is trimmed, so a title or content made only of spaces counts as empty.
			mTitle=editTitle.getText().toString().trim();
			 mContent=editContent.getText().toString().trim();
			if (mTitle.length()==0) {
				Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
			}else if (mContent.length()==0) {
				Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
			}else {
				// Disabled so a second tap cannot start another upload and save while this one
				// runs.
				textPublish.setClickable(false);
				// Each publish starts the upload chain again from the first picture.
				uploadIndex=0;
				upList.clear();
				// With no pictures, the upload step is skipped and the notice is saved straight
				// away.
				if (picList.size()>0) {
					updateUserPic();
				}else {
					getDataFromeServer(uid, Userinfo.getInstance().schoolid, mTitle,mContent);
				}
			}
			break;
			
		case R.id.popwin_relative:
			popwin.dismiss();
			break;
		case R.id.popwin_takePic:
			popwin.dismiss();
			getPicByTakePhoto();
			break;
		case R.id.popwin_choicePic:
			popwin.dismiss();
			pickPhotoFromGallery();
			break;
		case R.id.popwin_deletePic:
			popwin.dismiss();
			deletePic();
			break;
		case R.id.popwin_cancel:
			popwin.dismiss();
			break;

		default:
			break;
		}

	}
	
	private class PubAda extends BaseAdapter{

		@Override
		public int getCount() {
			// The extra cell at the end is the add button.
			return picList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(PublishNoticeActivity.this).inflate(R.layout.item_pubitem, null);
			ImageView img=(ImageView) view.findViewById(R.id.pubimg_addpic);
			// With no pictures, the only cell is position 0, which shows the add icon.
			if (picList.size()==0) {
				img.setImageResource(R.drawable.imgadd_normal);
			}else {
				if (position==picList.size()) {
					img.setImageResource(R.drawable.imgadd_normal);
				}else {
					ImageLoader.getInstance().displayImage("file:/"+picList.get(position), img, options);
					
				}
			}
			return view;
		}
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The gallery result comes back as a content Uri; the MediaStore DATA column turns it into
		// a file path.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_PICKED_WITH_DATA) {

			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, proj, null, null, null);

			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				picPath = cursor.getString(column_index);
				// The gallery branch passes ORIENTATION_NORMAL, while the camera branch reads the
				// file's real EXIF orientation first.
				BaseFileManager.getimage(picPath, ExifInterface.ORIENTATION_NORMAL);
				if (picPath != null) {
					// An add-cell tap appends the picture; a tap on an existing picture replaces
					// it in place.
					if (choicePosttion==picList.size()) {
						picList.add(picPath);
					}else {
						picList.set(choicePosttion, picPath);
					}
					ada.notifyDataSetChanged();
				}
			}

		} else if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_WITH_DATA) {
			// picPath was set by createImageFile before the camera started; the file exists only
			// if the camera wrote to it.
			PictureUtil.galleryAddPic(this, picPath);
			File file = new File(picPath);
			if (file.exists()) {
				// 文件有效
				if (picPath != null) {
					try {
						showMyDialog("处理中。。");
						ExifInterface exif = new ExifInterface(picPath);
						// If the photo has no orientation tag, ORIENTATION_UNDEFINED is used.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						BaseFileManager.getimage(picPath,orientation);
						closeDiaolg();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (choicePosttion==picList.size()) {
						picList.add(picPath);
					}else {
						picList.set(choicePosttion, picPath);
					}
					ada.notifyDataSetChanged();
				}
				System.out.println("-----filesize--222--->" + file.length());
			}
		}
	}
	
	/**
	 * Index of the next picList entry to upload. It advances only on a successful response.
	 * Each publish tap sets it back to 0.
	 */
	int uploadIndex=0;
	private void updateUserPic() {
		RequestParams requestParams = new RequestParams();
		try {
			// Each call uploads only picList[uploadIndex], as the multipart field allFile.
			File file = new File(picList.get(uploadIndex));
			requestParams.put("allFile", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// 120000 ms gives each picture up to two minutes.
		client.setTimeout(120000);
		client.post(HttpUtils.IMAGE_UP, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				System.err.println("------requestParams------>" + String.valueOf(requestParams));
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// The response's data string is kept as the uploaded file's id. If the key is
					// missing, getString throws; the catch below then ends the chain with a toast
					// and re-enables the button.
					upList.add(response.getString("data"));
					uploadIndex++;
					// For example, with 3 pictures, successes move the index to 1 and 2, each
					// starting the next upload; at 3 it equals the size, so the notice is saved.
					if (uploadIndex==picList.size()) {
						getDataFromeServer(uid, Userinfo.getInstance().schoolid, mTitle,mContent);
					}else {
						updateUserPic();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("图片上传失败，请稍候再试");
					textPublish.setClickable(true);
				}
			}

			@Override
			protected void handleFailureMessage(Throwable e, String s) {
				super.handleFailureMessage(e, s);
				LogMessage.i("pic", s);
				showToast("图片上传失败，请稍候再试");
				textPublish.setClickable(true);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Removes the grid entry, and the local file too if it is one of the app's camera shots (a
	 * photo the user picked from elsewhere stays). Later pictures shift down one position.
	 */
	private void deletePic() {
		File file=new File(picList.get(choicePosttion));
		if (file.getParentFile().equals(PictureUtil.getAlbumDir()))
			file.delete();
		picList.remove(choicePosttion);
		ada.notifyDataSetChanged();
	}
	
	// 从相册选择图片
	protected void pickPhotoFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
		}
	}

	// 拍照上传图片
	protected void getPicByTakePhoto() {
		try {
			// createImageFile also sets picPath, which is how onActivityResult later finds the
			// photo.
			File f = createImageFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full-size image to this file instead of
			// returning a thumbnail in the result Intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(this, "照相机打开失败", Toast.LENGTH_LONG).show();
		}
	}

	// 获取照相后位图存储图片文件
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp;
		// The name is "sheqing_" plus the date and time to the second plus ".jpg", placed in the
		// album dir; deletePic uses that dir to tell the app's own shots apart.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		timeStamp = sdf.format(new Date());
		String imageFileName = "sheqing_" + timeStamp + ".jpg";
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);
		picPath = image.getAbsolutePath();
		return image;
	}
	
	private void getDataFromeServer(String userid,String schoolId,String noticetitle,String noticecontent){
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("schoolId", schoolId);
		requestParams.put("noticetitle", noticetitle);
		requestParams.put("noticecontent", noticecontent);
		
		StringBuffer sb=new StringBuffer();
		// For example, upList ["a","b"] builds "a,b,", then the trailing comma is cut to give
		// fileid "a,b" with filetype "image". With no pictures, filetype and fileid are both
		// empty.
		if (picList.size()!=0) {
			for (int i = 0; i < upList.size(); i++) {
				sb.append(upList.get(i)+",");
			}
			if (sb.length()>0) {
				requestParams.put("filetype", "image");
				sb.deleteCharAt(sb.length()-1);
			}
		}else {
			requestParams.put("filetype", "");
		}
		requestParams.put("fileid", sb.toString());
		System.err.println("fileid==>"+sb.toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post( HttpUtils.BASEURL+"schoolNotice/save.do", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Toast.makeText(getApplicationContext(), "公告发布成功", Toast.LENGTH_SHORT).show();
				// Result code 1000 tells the caller the notice was saved; SchoolManageActivity
				// starts this screen with request code 1000.
				setResult(1000);
				finish();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// On failure the error is only logged; onFinish below still closes the dialog and
				// re-enables publish.
				super.onFailure(e, errorResponse);
				e.printStackTrace();
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the button is always clickable
				// again unless the activity has finished.
				super.onFinish();
				closeDiaolg();
				textPublish.setClickable(true);
			}
		});
	}
	
}
