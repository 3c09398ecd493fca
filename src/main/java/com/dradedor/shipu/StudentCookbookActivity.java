/*
 * Shows a school's cookbook as seven swipeable pages, one per weekday tab, with a thin cursor
 * under the tabs that slides to the selected day. onCreate measures and sizes the cursor, wires
 * the weekday labels and then requests the cookbook for the current user's school. Only a
 * successful reply with a non-empty item list builds the pager, so viewPager, views and the page
 * listener exist only after that. The page listener and the tab click listeners share currIndex,
 * screenW and the label fields with the activity.
 */
package com.dradedor.shipu;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.bean.ErrorBean;
import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles only the back label itself; each weekday label gets its own MyOnClickListener instead.
 */
public class StudentCookbookActivity extends MyBaseActivity implements
		View.OnClickListener {
	private TextView textBack;
	private TextView textMonday;
	private TextView textTuesday;
	private TextView textWednesday;
	private TextView textThursday;
	private TextView textFriday;
	private TextView textSatday;
	private TextView textSunday;
	private TextView textViewNoData;
	
	private TextView textDate1;
	private TextView textDate2;
	private TextView textDate3;
	private TextView textDate4;
	private TextView textDate5;
	private TextView textDate6;
	private TextView textDate7;
	
	/**
	 * One inflated cookbook page per weekday tab; view1 to view7 are added to views in that order,
	 * so a list index equals a tab index.
	 */
	private View view1, view2, view3, view4, view5, view6, view7;
	private ViewPager viewPager;
	private List<View> views;
	
	private ImageView imageView;// 动画图片
	private float screenW; // 屏幕宽度
	private int bmpW;// 动画图片宽度
	private int offset = 0;// 动画图片偏移量
	/**
	 * Written only by onPageSelected after it builds the slide animation, so it always holds the
	 * page the cursor currently sits under.
	 */
	private int currIndex = 0;// 当前页卡编号

	/**
	 * Null until the server reply is parsed; InitViewPager reads it, so InitViewPager must run
	 * only after onSuccess has assigned it.
	 */
	private ClassCookBookBean mClassCookBookBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// InitImageView must run before the request, because the page listener later reads screenW
		// when it is constructed.
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_student_cookbook);
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		
		textViewNoData = (TextView) findViewById(R.id.textViewNoData);
		InitImageView();
		InitTextView();
		getShiPuDataFromeServer(Userinfo.getInstance().schoolid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Always builds seven pages, whatever the list size: page n shows item n-1 if the list has at
	 * least n items, otherwise the list is hidden and the page's no-data text is shown. For
	 * example, with three items, pages 1 to 3 show lists and pages 4 to 7 show no-data text; items
	 * after the seventh are never shown.
	 */
	private void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		view1 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook1 = (ExpandableListView) view1.findViewById(R.id.cookbook_exlv);
		// Removing the group indicator leaves no expand arrow, matching groups that stay open.
		listCookBook1.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 1){
			CookBookAdapter mCookBookAdapter1 = new CookBookAdapter(this,mClassCookBookBean.mClassItemCookBookBeans.get(0));
			listCookBook1.setAdapter(mCookBookAdapter1);
			listCookBook1.setFocusableInTouchMode(false);
			// The click listener swallows group taps, so the full expansion done by setExpandGroup
			// just below cannot be collapsed by the user.
			listCookBook1.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook1);
		}else{
			listCookBook1.setVisibility(View.GONE);
			TextView cb = (TextView) view1.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}

		view2 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook2 = (ExpandableListView) view2.findViewById(R.id.cookbook_exlv);
		listCookBook2.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 2){
			CookBookAdapter mCookBookAdapter2 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(1));
			listCookBook2.setAdapter(mCookBookAdapter2);
			listCookBook2.setFocusableInTouchMode(false);
			listCookBook2
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook2);
		}else{
			listCookBook2.setVisibility(View.GONE);
			TextView cb = (TextView) view2.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}

		view3 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook3 = (ExpandableListView) view3.findViewById(R.id.cookbook_exlv);
		listCookBook3.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 3){
			CookBookAdapter mCookBookAdapter3 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(2));
			listCookBook3.setAdapter(mCookBookAdapter3);
			listCookBook3.setFocusableInTouchMode(false);
			listCookBook3
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook3);
		}else{
			listCookBook3.setVisibility(View.GONE);
			TextView cb = (TextView) view3.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}

		view4 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook4 = (ExpandableListView) view4.findViewById(R.id.cookbook_exlv);
		listCookBook4.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 4){
			CookBookAdapter mCookBookAdapter4 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(3));
			listCookBook4.setAdapter(mCookBookAdapter4);
			listCookBook4.setFocusableInTouchMode(false);
			listCookBook4
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook4);
		}else{
			listCookBook4.setVisibility(View.GONE);
			TextView cb = (TextView) view4.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}

		view5 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook5 = (ExpandableListView) view5.findViewById(R.id.cookbook_exlv);
		listCookBook5.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 5){
			CookBookAdapter mCookBookAdapter5 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(4));
			listCookBook5.setAdapter(mCookBookAdapter5);
			listCookBook5.setFocusableInTouchMode(false);
			listCookBook5
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook5);
		}else{
			listCookBook5.setVisibility(View.GONE);
			TextView cb = (TextView) view5.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}
	
		view6 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook6 = (ExpandableListView) view6.findViewById(R.id.cookbook_exlv);
		listCookBook6.setGroupIndicator(null);
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 6){
			CookBookAdapter mCookBookAdapter6 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(5));
			listCookBook6.setAdapter(mCookBookAdapter6);
			listCookBook6.setFocusableInTouchMode(false);
			listCookBook6
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook6);
		}else{
			listCookBook6.setVisibility(View.GONE);
			TextView cb = (TextView) view6.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}
	
	
		view7 = inflater.inflate(R.layout.cookbook, null);
		ExpandableListView listCookBook7 = (ExpandableListView) view7.findViewById(R.id.cookbook_exlv);
		listCookBook7.setGroupIndicator(null);
		// The last page is filled when the list has at least seven items.
		if(mClassCookBookBean.mClassItemCookBookBeans.size() >= 7){
			CookBookAdapter mCookBookAdapter7 = new CookBookAdapter(this,
					mClassCookBookBean.mClassItemCookBookBeans.get(6));
			listCookBook7.setAdapter(mCookBookAdapter7);
			listCookBook7.setFocusableInTouchMode(false);
			listCookBook7
					.setOnGroupClickListener(new GroupClickListenerimpl());
			setExpandGroup(listCookBook7);
		}else{
			listCookBook7.setVisibility(View.GONE);
			TextView cb = (TextView) view7.findViewById(R.id.textViewNoData_cb);
			cb.setVisibility(View.VISIBLE);
		}
		
		// The order of adds fixes the page order, which must match the tab indexes 0 to 6 passed
		// to MyOnClickListener and used by onPageSelected.
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		views.add(view5);
		views.add(view6);
		views.add(view7);
		
		viewPager.setAdapter(new CookBookVPagerAdapter(views));

		// The change listener is attached after this call, so selecting page 0 here does not
		// recolour the tabs or move the cursor.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView() {
		imageView = (ImageView) findViewById(R.id.cursor);
		// bmpW is the width of the cursor image resource, read here once at start-up.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_selected_line).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;// 获取分辨率宽度
		ViewGroup.LayoutParams laParams = imageView.getLayoutParams();
		// Makes the cursor one seventh of the screen width, rounded to the nearest pixel by adding
		// 0.5 before the int cast truncates. For a 720-pixel screen: 720/7 = 102.86, plus 0.5 is
		// 103.36, cast to 103.
		laParams.width = (int) ((screenW / 7 + 0.5) * 100 / 100);
		laParams.height = 4;
		imageView.setLayoutParams(laParams);
		// The cursor starts at the left edge, under the first tab, matching currIndex 0.
		offset = 0;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 头标点击监听
	 * 
	 */
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index from 0 to 6 given by InitTextView, one per weekday label.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		/**
		 * setCurrentItem fires onPageSelected when the page changes, so a tap also slides the
		 * cursor and recolours the labels. Before the pager is built, viewPager is null and the
		 * exception is caught and printed.
		 */
		public void onClick(View v) {
			try {
				viewPager.setCurrentItem(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private class GroupClickListenerimpl implements ExpandableListView.OnGroupClickListener {
		public GroupClickListenerimpl() {
		}

		/**
		 * Returning true marks the click as handled, so the ExpandableListView does not toggle the
		 * group.
		 */
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// 不能被选中
			return true;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Width of one tab in pixels, captured once when the listener is created in InitViewPager,
		 * after InitImageView has set screenW.
		 */
		float one = screenW / 7;
		float two = one * 2;
		float three = one * 3;
		float four = one * 4;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Slides from the old tab's left edge to the new one. With one = 154.29 on a
			// 1080-pixel screen, moving from page 1 to page 3 animates x from 154.29 to 462.86.
			Animation animation = new TranslateAnimation(one * currIndex,
					one * position, 0, 0);// 平移动画
			currIndex = position;
			// Because the cursor keeps its end position, the next slide, which starts at one times
			// the new currIndex, begins where the cursor is shown.
			animation.setFillAfter(true);// 动画终止时停留在最后一帧，不然会回到没有执行前的状态
			animation.setDuration(200);// 动画持续时间0.2秒
			imageView.startAnimation(animation);// 是用ImageView来显示动画
			// Pages 0 to 4 recolour the five weekday and five date labels; the loop after them
			// greys the weekend labels, and on page 5 or 6 greys all but that day's.
			if (position == 0) {
				textMonday.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textTuesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textWednesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textThursday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textFriday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				
				textDate1.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textDate2.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate3.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate4.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate5.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
			} else if (position == 1) {
				textTuesday.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textMonday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textWednesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textThursday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textFriday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				
				textDate2.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textDate1.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate3.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate4.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate5.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
			} else if (position == 2) {
				textWednesday.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textMonday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textTuesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textThursday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textFriday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				
				textDate3.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textDate2.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate1.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate4.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate5.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
			} else if (position == 3) {
				textThursday.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textMonday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textTuesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textWednesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textFriday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				
				textDate4.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textDate2.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate3.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate1.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate5.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
			} else if (position == 4) {
				textFriday.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textMonday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textTuesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textWednesday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textThursday.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				
				textDate5.setTextColor(
						getResources().getColor(R.color.classmanage_color));
				textDate2.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate3.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate4.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
				textDate1.setTextColor(
						getResources().getColor(R.color.text_tab_color1));
			}
			// The arrays follow tab order, so index i matches page i.
			TextView[] days = { textMonday, textTuesday, textWednesday, textThursday, textFriday, textSatday, textSunday };
			TextView[] dates = { textDate1, textDate2, textDate3, textDate4, textDate5, textDate6, textDate7 };
			// On pages 0 to 4 the loop runs only for i = 5 and 6, turning both weekend labels
			// grey, since the branches above handled the weekdays. On page 5 or 6 it starts at 0
			// and sets all seven, so only the selected weekend label and its date are highlighted.
			for (int i = position < 5 ? 5 : 0; i < 7; i++) {
				days[i].setTextColor(getResources().getColor(i == position ? R.color.classmanage_color : R.color.text_tab_color1));
				dates[i].setTextColor(getResources().getColor(i == position ? R.color.classmanage_color : R.color.text_tab_color1));
			}
		}
	}
	/**
	 * Looks up the seven weekday labels and seven date labels and binds each weekday label to the
	 * page with the same index.
	 */
	private void InitTextView() {
		textMonday = (TextView) findViewById(R.id.textMonday);
		textTuesday = (TextView) findViewById(R.id.textTuesday);
		textWednesday = (TextView) findViewById(R.id.textWednesday);
		textThursday = (TextView) findViewById(R.id.textThursday);
		textFriday = (TextView) findViewById(R.id.textFriday);
		textSatday = (TextView) findViewById(R.id.textSatday);
		textSunday = (TextView) findViewById(R.id.textSunday);
		// Indexes 0 to 6 must match the page order built in InitViewPager.
		textMonday.setOnClickListener(new MyOnClickListener(0));
		textTuesday.setOnClickListener(new MyOnClickListener(1));
		textWednesday.setOnClickListener(new MyOnClickListener(2));
		textThursday.setOnClickListener(new MyOnClickListener(3));
		textFriday.setOnClickListener(new MyOnClickListener(4));
		textSatday.setOnClickListener(new MyOnClickListener(5));
		textSunday.setOnClickListener(new MyOnClickListener(6));
		textDate1 = (TextView) findViewById(R.id.textDate1);
		textDate2 = (TextView) findViewById(R.id.textDate2);
		textDate3 = (TextView) findViewById(R.id.textDate3);
		textDate4 = (TextView) findViewById(R.id.textDate4);
		textDate5 = (TextView) findViewById(R.id.textDate5);
		textDate6 = (TextView) findViewById(R.id.textDate6);
		textDate7 = (TextView) findViewById(R.id.textDate7);
		
	}

	/**
	 * Groups start collapsed, and GroupClickListenerimpl swallows header taps, so this loop is the
	 * only thing that opens them. It expands every group of the list passed in.
	 */
	private void setExpandGroup(ExpandableListView exlv) {
		// The adapter must already be set, so this is called only right after setAdapter on the
		// same list.
		for (int x = 0; x < exlv.getExpandableListAdapter().getGroupCount(); x++) {
			exlv.expandGroup(x);// 关键步骤，设置ExpandableListView全部展开
		}
	}


	/**
	 * Fetches the school's cookbook list and, depending on the parsed reply, shows the top-level
	 * no-data text, builds the pager or shows the server's error message.
	 */
	private void getShiPuDataFromeServer(String schoolId) {
		RequestParams requestParams = new RequestParams();
		// The id comes from the shared Userinfo instance read in onCreate.
		requestParams.put("schoolId", schoolId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "SchoolCook/findScookList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// The progress dialog opened here is closed in onFinish.
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						ClassCookBookHandler mClassCookBookHandler = new ClassCookBookHandler();
						// The handler returns either a cookbook bean or an error bean; a result of
						// any other type is ignored, leaving the screen as it was.
						Object mObject = mClassCookBookHandler.parseJSON(response);
						if (mObject instanceof ClassCookBookBean) {
							mClassCookBookBean = (ClassCookBookBean) mObject;
							// An empty list skips InitViewPager, so no pages or page listener are
							// created and tapping a weekday label has no page to move to.
							if(mClassCookBookBean.mClassItemCookBookBeans.size() == 0){
								textViewNoData.setVisibility(View.VISIBLE);
							}else{
								textViewNoData.setVisibility(View.GONE);
								InitViewPager();
							}
						} else if (mObject instanceof ErrorBean) {
							ErrorBean mErrorBean = (ErrorBean) mObject;
							Toast.makeText(getApplicationContext(),
									mErrorBean.error_message, Toast.LENGTH_SHORT)
									.show();
						}

					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						e.printStackTrace();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}
				});
	}

}
