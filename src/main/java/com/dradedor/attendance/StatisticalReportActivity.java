/*
 * Hosts three report tabs (attendance, purchase and changes statistics) in one container and
 * switches them by hiding and showing fragments rather than replacing them. The attendance
 * fragment is added in onCreate. The other two are created and added the first time their tab is
 * clicked, and the same instance is shown again afterwards, so loaded data and expansion state
 * survive tab switches. Each tab click first hides every existing fragment in its own transaction,
 * then recolours the three labels and icons and shows the chosen fragment.
 */
package com.dradedor.attendance;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 报表统计
 * 
 */
public class StatisticalReportActivity extends FragmentActivity implements View.OnClickListener {
	private TextView back;
	private TextView title;
	private TextView attendancelist_tv, reportlist_tv,changeslist_tv;       
	private ImageView attendancelist_img, reportlist_img, changeslist_img; 
	private RelativeLayout attendancelist_lay, reportlist_lay, changeslist_lay;       
	private FragmentManager fm;         
	/**
	 * Used only for the initial add in onCreate; each click builds its own transaction.
	 */
	private FragmentTransaction ft;     
	private AttendanceFragment fragment1;   
	private ProcurementStatisticsFragment fragment2;
	private ChangesFragment fragment3;
	
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 不恢复旧的Fragment，下面照首次启动添加出勤Fragment
		super.onCreate(null);

		// 设置键盘的模式
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// requestWindowFeature above must run before content is set, or the platform throws.
		setContentView(R.layout.layout_statisticalreportactivity);

		// 初始化控件
		back = (TextView) findViewById(R.id.textBack_statisticalreport);
		title = (TextView) findViewById(R.id.texttitle_statisticalreport);
		attendancelist_tv = (TextView) findViewById(R.id.attendancelist_tvo);
		reportlist_tv = (TextView) findViewById(R.id.reportlist_tvo);
		changeslist_tv = (TextView) findViewById(R.id.changeslist_tvo);
		
		attendancelist_img = (ImageView) findViewById(R.id.attendancelist_imgo);
		reportlist_img = (ImageView) findViewById(R.id.reportlist_imgo);
		changeslist_img = (ImageView) findViewById(R.id.changeslist_imgo);
		
		attendancelist_lay = (RelativeLayout) findViewById(R.id.attendancelist_layo);
		reportlist_lay = (RelativeLayout) findViewById(R.id.reportlist_layo);
		changeslist_lay = (RelativeLayout) findViewById(R.id.changeslist_layo);
		
		back.setOnClickListener(this);
		attendancelist_lay.setOnClickListener(this);
		reportlist_lay.setOnClickListener(this);
		changeslist_lay.setOnClickListener(this);

		fm = getSupportFragmentManager();
		// 第一次启动时选中第0个tab
		fragment1 = new AttendanceFragment();//学生出勤
		ft = fm.beginTransaction();
		// Only fragment1 exists at this point, so hideAllFragment hides just this one until
		// another tab is opened.
		ft.add(R.id.fl_main_container_statisticalreport, fragment1).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack_statisticalreport:
			finish();
			break;
		case R.id.attendancelist_layo:
			hideAllFragment();
			title.setText("出勤统计");
			// 出勤颜色状态
			attendancelist_tv.setTextColor(Color.parseColor("#2aad80"));
			// 采购颜色状态
			reportlist_tv.setTextColor(Color.parseColor("#999999"));
			// 异动颜色状态
			changeslist_tv.setTextColor(Color.parseColor("#999999"));

			// 出勤图标状态
			attendancelist_img.setBackgroundResource(R.drawable.xueshengcqone);
			// 采购图标状态
			reportlist_img.setBackgroundResource(R.drawable.summarymanage2);
			// 异动图标状态
			changeslist_img.setBackgroundResource(R.drawable.changes_two);
			
			// A separate transaction committed after hideAllFragment's, so clicking the tab
			// already open hides and then re-shows the same fragment.
			FragmentTransaction ft1 = fm.beginTransaction();
			if (fragment1 == null) {
				fragment1 = new AttendanceFragment();
				ft1.add(R.id.fl_main_container_statisticalreport, fragment1).commit();
			} else {
				ft1.show(fragment1).commit();
			}
			break;
		case R.id.reportlist_layo:
			hideAllFragment();
			title.setText("采购统计");
			// 采购颜色状态
			reportlist_tv.setTextColor(Color.parseColor("#2aad80"));
			// 出勤颜色状态
			attendancelist_tv.setTextColor(Color.parseColor("#999999"));
			// 异动颜色状态
			changeslist_tv.setTextColor(Color.parseColor("#999999"));

			// 出勤图标状态
			attendancelist_img.setBackgroundResource(R.drawable.xueshengcqtwo);
			// 采购图标状态
			reportlist_img.setBackgroundResource(R.drawable.summarymanage1);
			// 异动图标状态
			changeslist_img.setBackgroundResource(R.drawable.changes_two);
			FragmentTransaction ft2 = fm.beginTransaction();
			// Created only on the first purchase-tab click, so its month request starts then and
			// not when the activity opens.
			if (fragment2 == null) {
				fragment2 = new ProcurementStatisticsFragment();
				ft2.add(R.id.fl_main_container_statisticalreport, fragment2).commit();
			} else {
				ft2.show(fragment2).commit();
			}
			break;
		case R.id.changeslist_layo:
			hideAllFragment();
			title.setText("异动统计");
			// 异动颜色状态
			changeslist_tv.setTextColor(Color.parseColor("#2aad80"));
			// 采购颜色状态
			reportlist_tv.setTextColor(Color.parseColor("#999999"));
			// 出勤颜色状态
			attendancelist_tv.setTextColor(Color.parseColor("#999999"));

			// 出勤图标状态
			attendancelist_img.setBackgroundResource(R.drawable.xueshengcqtwo);
			// 采购图标状态
			reportlist_img.setBackgroundResource(R.drawable.summarymanage2);
			// 异动图标状态
			changeslist_img.setBackgroundResource(R.drawable.changes_one);
			FragmentTransaction ft3 = fm.beginTransaction();
			if (fragment3 == null) {
				fragment3 = new ChangesFragment();
				ft3.add(R.id.fl_main_container_statisticalreport, fragment3).commit();
			} else {
				ft3.show(fragment3).commit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Function: 隐藏所有Fragment
	 */
	private void hideAllFragment() {
		// The null checks skip tabs never opened. This commit is separate from the add or show
		// that follows in onClick.
		FragmentTransaction ft1 = fm.beginTransaction();
		if (null != fragment1) {
			ft1.hide(fragment1);
		}
		if (null != fragment2) {
			ft1.hide(fragment2);
		}
		if (null != fragment3) {
			ft1.hide(fragment3);
		}
		ft1.commit();
	}
	
	protected void onPause() {
		super.onPause();
		// Umeng analytics page tracking, paired with the onResume call below.
		MobclickAgent.onPause(this);
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
