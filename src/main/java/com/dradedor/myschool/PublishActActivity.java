/*
 * Lets the user write a title and content, attach either pictures (at most nine) or one video,
 * upload the media, then save the activity to the server. A publish click checks the trimmed
 * fields. With a video, upVideo uploads it and keeps the returned id in fileId; with pictures,
 * updateUserPic uploads them one after another into upList. Both paths, or no media at all, end in
 * getDataFromeServer, which closes the screen on success. Pictures are chosen through a grid fed
 * by PubAda: tapping a cell records choicePosttion and opens the popup, and onActivityResult
 * writes the returned path into that slot; picPath carries the camera file path from
 * createImageFile to the camera result.
 */
package com.dradedor.myschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.easemob.chatuidemo.video.util.ImageResizer;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BaseFileManager;
import com.dradedor.utils.ExpandGridView;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.ImageGridActivity;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PictureUtil;
import com.dradedor.utils.Userinfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PublishActActivity extends MyBaseActivity implements
		OnClickListener {
	private TextView textBack, textPublish, cancel, takePic, choicePic,
			deletePic;
	private ImageView choseTyoe, addVideo;
	private EditText editTitle, editContent;
	private String editTitleString, editContentString;
	private ExpandGridView picGridview;
	private RelativeLayout relative;
	private String videoPath;
	private String picPath = "";
	private String schoolid;// 发布活动学校id
	private String userid;
	private String fileId = "";
	/**
	 * Local file paths in grid order. The grid's last cell is the add button, and the position-9
	 * check in the item click keeps this list at nine entries or fewer.
	 */
	private List<String> picList = new ArrayList<String>();
	/**
	 * Server ids of the uploaded pictures, filled in picList order by updateUserPic and joined
	 * into fileid when saving.
	 */
	private List<String> upList = new ArrayList<String>();
	/**
	 * Grid cell last tapped. A picture result replaces the entry at this index, or is appended
	 * when the index equals picList.size(), which is the add cell.
	 */
	private int choicePosttion = 0;
	private PubAda ada = new PubAda();
	/**
	 * Set only by a video result and never cleared here, so once a video is chosen the publish
	 * click uploads the video and ignores any pictures.
	 */
	private boolean haveViedo = false;

	/**
	 * Request codes that tell onActivityResult which of the three launched screens is answering.
	 */
	private static final int CAMERA_WITH_DATA = 3000;
	private static final int PHOTO_PICKED_WITH_DATA = 3001;
	private static final int GET_VIDEO = 3002;
	private View popview; // 载入弹出窗口View
	private PopupWindow popwin; // 弹出方式菜单对象
	private ImageResizer mImageResizer;
	private static DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_publishactivity);
		findViewById();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		schoolid = Userinfo.getInstance().schoolid;
		userid = Userinfo.getInstance().userid;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(0))
				.showStubImage(R.drawable.empty_photo) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.empty_photo) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory() // 设置下载的图片是否缓存在内存中
				.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Builds the video thumbnail shown in addVideo, sized by the image_thumbnail_size
		// dimension.
		mImageResizer = new ImageResizer(this, getResources()
				.getDimensionPixelSize(R.dimen.image_thumbnail_size));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Picks a video again; the result goes through the GET_VIDEO branch and replaces
		// videoPath.
		case R.id.img_add:
			Intent i = new Intent(PublishActActivity.this,
					ImageGridActivity.class);
			startActivityForResult(i, GET_VIDEO);
			break;
		case R.id.img_chose:
			// Asks for the media type; the chooser icon is hidden as soon as either option is
			// taken.
			new AlertDialog.Builder(this).setTitle("选择上传方式")
					.setItems(new String[] { "上传图片", "上传视频" }, // 添加列表选项
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									choseTyoe.setVisibility(View.GONE);
									switch (which) {
									case 0:
										// Pictures: shows the grid and opens the popup straight
										// away with delete hidden, since the tap came from the
										// chooser and not from a picture cell.
										picGridview.setVisibility(View.VISIBLE);
										addVideo.setVisibility(View.GONE);
										popwin.showAtLocation(picGridview,
												Gravity.CENTER, 0, 0);
										popwin.setTouchable(true);
										popwin.setFocusable(true);
										popwin.setOutsideTouchable(true);
										deletePic.setVisibility(View.GONE);
										break;
									case 1:
										// Video: INVISIBLE keeps the grid's space in the layout
										// while addVideo takes its place, and the video picker
										// starts at once.
										picGridview.setVisibility(View.INVISIBLE);
										addVideo.setVisibility(View.VISIBLE);
										Intent i = new Intent(
												PublishActActivity.this,
												ImageGridActivity.class);
										startActivityForResult(i, GET_VIDEO);

										break;

									default:
										break;
									}
								}
							}).setNegativeButton("取消", null).show();

			break;
		case R.id.textBack:
			finish();
			break;
		case R.id.textPublish:
			// Trimmed, so a title or content made only of spaces counts as empty and blocks
			// publishing.
			editTitleString = editTitle.getText().toString().trim();
			editContentString = editContent.getText().toString().trim();
			if (editTitleString.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入标题",
						Toast.LENGTH_SHORT).show();
			} else if (editContentString.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入内容",
						Toast.LENGTH_SHORT).show();
			} else {
				// The dialog stays up through the uploads and is closed by the save request's
				// onFinish or by an upload failure.
				showMyDialog("正在发布");
				// A chosen video takes precedence: its upload runs even if the grid holds
				// pictures.
				if (haveViedo) {
					upVideo();
				} else if (picList.size() > 0) {
					// Every publish uploads all the pictures again from the first.
					uploadIndex = 0;
					upList.clear();
					updateUserPic();
				} else {
					getDataFromeServer(schoolid, editTitleString,
							editContentString);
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

	/**
	 * Removes the list entry at choicePosttion, and the file too when the camera took it into the
	 * app's album folder (a gallery picture is the user's own); later pictures shift one cell left.
	 */
	private void deletePic() {
		File file = new File(picList.get(choicePosttion));
		if (PictureUtil.getAlbumDir().equals(file.getParentFile()))
			file.delete();
		picList.remove(choicePosttion);
		ada.notifyDataSetChanged();
	}

	public void findViewById() {
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		editTitle = (EditText) findViewById(R.id.editTitle);
		editContent = (EditText) findViewById(R.id.editContent);
		textPublish = (TextView) findViewById(R.id.textPublish);
		textPublish.setOnClickListener(this);

		popview = this.getLayoutInflater().inflate(
				R.layout.personal_popwin, null);
		popwin = new PopupWindow(popview, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popwin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		cancel = (TextView) popview.findViewById(R.id.popwin_cancel);
		cancel.setOnClickListener(this);
		relative = (RelativeLayout) popview.findViewById(R.id.popwin_relative);
		relative.setOnClickListener(this);
		takePic = (TextView) popview.findViewById(R.id.popwin_takePic);
		takePic.setOnClickListener(this);
		choicePic = (TextView) popview.findViewById(R.id.popwin_choicePic);
		choicePic.setOnClickListener(this);
		deletePic = (TextView) popview.findViewById(R.id.popwin_deletePic);
		deletePic.setOnClickListener(this);
		picGridview = (ExpandGridView) findViewById(R.id.pub_gridview);
		addVideo = (ImageView) findViewById(R.id.img_add);
		addVideo.setOnClickListener(this);
		choseTyoe = (ImageView) findViewById(R.id.img_chose);
		choseTyoe.setOnClickListener(this);
		picGridview.setAdapter(ada);
		picGridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				choicePosttion = position;
				// Position 9 is the tenth cell, which exists only as the add cell after nine
				// pictures. For example, with 9 paths the grid has 10 cells; cells 0 to 8 still
				// open the popup, and cell 9 refuses a tenth picture.
				if (position == 9) {
					Toast.makeText(PublishActActivity.this, "最多上传9张图片",
							Toast.LENGTH_SHORT).show();
				} else {
					popwin.showAtLocation(picGridview, Gravity.CENTER, 0, 0);
					popwin.setTouchable(true);
					popwin.setFocusable(true);
					popwin.setOutsideTouchable(true);
					// Delete is offered only on cells that hold a picture, never on the trailing
					// add cell (position == picList.size(), which is 0 when the list is empty).
					if (picList.size() == 0) {
						deletePic.setVisibility(View.GONE);
					} else if (position == picList.size()) {
						deletePic.setVisibility(View.GONE);
					} else {
						deletePic.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Posts the activity with a media description built from haveViedo, upList or fileId; fileid
	 * is always sent, and is empty when there is no media.
	 */
	private void getDataFromeServer(String schoolid, String activitytile,
			String activitycontent) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("schoolId", schoolid);
		requestParams.put("activityTitle", activitytile);
		requestParams.put("activityContent", activitycontent);
		StringBuffer sb = new StringBuffer();
		// No media: filetype is empty. Pictures: the ids are joined with commas, so upList
		// ["a","b"] gives "a,b," and then "a,b" once the trailing comma is removed. Video: the
		// single id from upVideo.
		if (!haveViedo && picList.size() == 0) {
			requestParams.put("filetype", "");
		} else if (!haveViedo) {
			for (int i = 0; i < upList.size(); i++) {
				sb.append(upList.get(i) + ",");
			}
			if (sb.length() > 0) {
				requestParams.put("filetype", "image");
				sb.deleteCharAt(sb.length() - 1);
			}
		} else {
			sb.append(fileId);
			requestParams.put("filetype", "video");
		}
		requestParams.put("fileid", sb.toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtils.BASEURL + "SchoolActivity/save.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();

					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						Toast.makeText(getApplicationContext(), "发布活动成功",
								Toast.LENGTH_SHORT).show();
						// A success closes the screen; onFailure leaves the form as it was.
						finish();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Closes the publishing dialog whichever way the save request ends.
						closeDiaolg();
					}
				});

	}

	/**
	 * Grid adapter with one cell per path in picList plus a trailing add cell, so getCount is
	 * picList.size() + 1 and the add cell sits at index picList.size().
	 */
	private class PubAda extends BaseAdapter {

		@Override
		public int getCount() {
			return picList.size() + 1;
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
			View view = LayoutInflater.from(PublishActActivity.this).inflate(
					R.layout.item_pubitem, null);
			ImageView img = (ImageView) view.findViewById(R.id.pubimg_addpic);
			if (picList.size() == 0) {
				img.setImageResource(R.drawable.imgadd_normal);
			} else if (position == picList.size()) {
				img.setImageResource(R.drawable.imgadd_normal);
			} else {
				imageLoader.displayImage("file://" + picList.get(position), img,
						options);
			}
			return view;
		}

	}

	protected void pickPhotoFromGallery() {
		try {
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
		}
	}

	protected void getPicByTakePhoto() {
		try {
			// createImageFile records the target path in picPath before the camera starts. With
			// EXTRA_OUTPUT the camera writes the picture to that file, so the result branch reads
			// picPath rather than the returned Intent.
			File f = createImageFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(this, "照相机打开失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 创建拍照图片文件
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = format.format(new Date());
		// Only builds a name from the current time, to the second; nothing is created on disk
		// here.
		String imageFileName = "sheqing_" + timeStamp + ".jpg";
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);
		picPath = image.getAbsolutePath();
		return image;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == PHOTO_PICKED_WITH_DATA) {
			// Resolves the content Uri to a filesystem path through the DATA column, because
			// picList and the upload both need a real file.
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);

			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				picPath = cursor.getString(column_index);
				System.out.println("---picpath---" + picPath);
				// Passes 1 as the second argument where the camera branch passes the EXIF
				// orientation.
				BaseFileManager.getimage(picPath, 1);
				if (picPath != null) {
					// Example: with three pictures, tapping the add cell (position 3) appends a
					// fourth path, and tapping cell 1 replaces the second one.
					if (choicePosttion == picList.size()) {
						picList.add(picPath);
					} else {
						picList.set(choicePosttion, picPath);
					}
					ada.notifyDataSetChanged();
				}
			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == CAMERA_WITH_DATA) {// 拍照

			// picPath here is the path set by createImageFile before the camera was launched.
			PictureUtil.galleryAddPic(this, picPath);
			File file = new File(picPath);
			if (file.exists() && picPath != null) {
				try {
					showMyDialog("处理中");
	                ExifInterface exifInterface = new ExifInterface(picPath);
	                // ORIENTATION_UNDEFINED is the fallback when the photo has no orientation tag.
	                int attribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					BaseFileManager.getimage(picPath, attribute);
					closeDiaolg();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs even when reading EXIF throws, so the photo is still placed in the grid.
				if (choicePosttion == picList.size()) {
					picList.add(picPath);
				} else {
					picList.set(choicePosttion, picPath);
				}
				ada.notifyDataSetChanged();
			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == GET_VIDEO) {
			// Marks the post as a video post. The picker returns the path in the "path" extra, and
			// a thumbnail is drawn into addVideo.
			haveViedo = true;
			videoPath = data.getStringExtra("path");
			// 设置缩略图
			mImageResizer.loadImage(videoPath, addVideo);
		}
	}

	/**
	 * Index into picList of the picture being uploaded; while the chain runs it equals
	 * upList.size().
	 */
	int uploadIndex = 0;

	/**
	 * Uploads picList[uploadIndex] and, on success, starts the next upload, so upList ends up in the same
	 * order as picList. After the last picture the activity is saved. A failure closes the dialog
	 * and says so, and no further upload or save is started.
	 */
	private void updateUserPic() {
		RequestParams requestParams = new RequestParams();
		try {
			File file = new File(picList.get(uploadIndex));
			// Sent as the multipart field "allFile"; if the file cannot be opened, the exception
			// is printed and the request goes out without it.
			requestParams.put("allFile", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		System.out.println("---img---" + picList.get(uploadIndex));
		AsyncHttpClient client = new AsyncHttpClient();
		// 1000 * 120 ms gives each upload a 120-second timeout.
		client.setTimeout(1000 * 120);
		client.post(HttpUtils.IMAGE_UP, requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// The server's id for the file is read from "data".
							upList.add(response.getString("data"));
							uploadIndex++;
							// Example: with 3 pictures, the third success makes uploadIndex 3 ==
							// picList.size(), so the save request goes out with three ids;
							// otherwise the next picture starts.
							if (uploadIndex == picList.size()) {
								getDataFromeServer(schoolid, editTitleString,
										editContentString);
							} else {
								updateUserPic();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable e,
							String responseBody) {
						// Failure is handled in handleFailureMessage, and closing the dialog here
						// ends the publish attempt.
						super.handleFailureMessage(e, responseBody);
						LogMessage.i("pic", responseBody);
						closeDiaolg();
						showToast("图片上传失败");
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});

	}

	/**
	 * Uploads the single video to FILEURL_UP with the same field name and timeout as the pictures,
	 * keeps the returned id in fileId, then saves the activity; a failure closes the dialog and
	 * shows a toast.
	 */
	private void upVideo() {
		RequestParams requestParams = new RequestParams();
		try {
			File file = new File(videoPath);
			requestParams.put("allFile", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(1000 * 120);
		client.post(HttpUtils.FILEURL_UP, requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							fileId = response.getString("data");
							getDataFromeServer(schoolid, editTitleString,
									editContentString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable e,
							String responseBody) {
						super.handleFailureMessage(e, responseBody);
						LogMessage.i("pic", responseBody);
						closeDiaolg();
						showToast("视频上传失败");
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
}
