/*
 * List adapter for class activities; each row is a map of strings shown in
 * layout_classactivity_item as title, teacher name, comment count, digest, a time and two images.
 * Rows are recycled through convertView, and every field is rebound on each call. getItem returns
 * null and getItemId returns 0, so rows are identified only by position.
 */
package com.dradedor.yuanwuguanli;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ClassActivityAdapter extends BaseAdapter{

	/**
	 * The caller's list is kept by reference, so changes to it appear after a data-set refresh.
	 */
	private List<Map<String, String>> list;
	private Context con;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public ClassActivityAdapter(List<Map<String, String>> list ,Context con) {
		this.list = list;
		this.con = con;
		// empty_photo is shown while loading, for empty uris and on failure; RGB_565 uses less
		// memory per pixel than ARGB_8888.
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.empty_photo)
        .showImageForEmptyUri(R.drawable.empty_photo)
        .showImageOnFail(R.drawable.empty_photo)
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup arg2) {
		if(convertView==null){
			convertView=LayoutInflater.from(con).inflate(R.layout.layout_classactivity_item, null);
		}
		TextView textTitle = (TextView)convertView.findViewById(R.id.textTitle);//活动标题
		TextView textViewTime = (TextView)convertView.findViewById(R.id.textViewTime);//发布时间

		TextView teachername=(TextView)convertView.findViewById(R.id.textViewname);//老师名称
		TextView count = (TextView)convertView.findViewById(R.id.textViewCount);//评论数量
		
		TextView digest = (TextView)convertView.findViewById(R.id.textViewdigest);//摘要
		
		
		LinearLayout linearLayoutPic = (LinearLayout)convertView.findViewById(R.id.linearLayoutPic);
		ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
		
		// Keys modifyDate, teacherfileid and fileid are compared with equals, so each map must
		// hold them as non-null strings.
		Map<String,String> m = list.get(position);
		textTitle.setText(m.get("activityTitle"));
		teachername.setText(m.get("teachername"));//老师名称
		count.setText(m.get("count"));//评论数量
		digest.setText(m.get("activityDigest"));//摘要
		
		ImageView imageBabyPic = (ImageView) convertView.findViewById(R.id.imageBabyPic);
		// modifyDate is shown when present; createDate is used only when modifyDate is empty.
		if(!m.get("modifyDate").equals("")){
			textViewTime.setText(m.get("modifyDate"));
		}else{
			textViewTime.setText(m.get("createDate"));
		}
		
		// Both the teacher and the picture branches set linearLayoutPic's visibility, so the
		// fileid check below decides the final state; a row with a teacher id but no fileid ends
		// up hidden.
		if(!m.get("teacherfileid").equals("")){//老师头像是否为空
			linearLayoutPic.setVisibility(View.VISIBLE);
			// The teacher image is requested with the @124w_124h_80Q suffix, while the activity
			// picture below uses the bare id.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN+m.get("teacherfileid")+"@124w_124h_80Q", imageBabyPic, options);
		}else{
			linearLayoutPic.setVisibility(View.GONE);
			imageBabyPic.setBackgroundResource(R.drawable.empty_photo);
		}
		
		if(!m.get("fileid").equals("")){//图片是否为空
			linearLayoutPic.setVisibility(View.VISIBLE);
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN+m.get("fileid"), imgPic, options);
		}else{
			linearLayoutPic.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}

}
