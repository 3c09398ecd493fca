/*
 * Displays one teacher passed entirely through Intent extras. "pic" is appended to the image
 * download base URL, "name" and "className" fill the text views, and "ishead" chooses the job
 * title. The picture is the only thing loaded, and Back simply finishes.
 */
package com.dradedor.myschool;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 教师信息：显示教师风采列表中选中老师的头像、姓名、班级和职务。
 */
public class TeacherInformationActivity extends MyBaseActivity {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_teacherinformation);
		// Configures the shared ImageLoader singleton with defaults before displayImage below uses
		// it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		findViewById(R.id.textBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The loading, empty-URI and failure states all show the same placeholder; images are
		// cached in memory and on disc and decoded as RGB_565, which takes two bytes per pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(HttpUtils.IMAGE_DOWN + getIntent().getStringExtra("pic"),
				(ImageView) findViewById(R.id.teacherinfo_pic), options);
		((TextView) findViewById(R.id.teacherinfo_name)).setText(getIntent()
				.getStringExtra("name"));
		((TextView) findViewById(R.id.teacherinfo_class)).setText(getIntent()
				.getStringExtra("className"));
		// Because the extra is compared against the literal, a missing extra or any other value
		// shows the subject-teacher title.
		if ("true".equals(getIntent().getStringExtra("ishead"))) {
			((TextView) findViewById(R.id.teacherinfo_job)).setText("班主任");
		} else {
			((TextView) findViewById(R.id.teacherinfo_job)).setText("任课教师");
		}
	}
}
