/*
 * Hosts three tabs (notice management, class activities and a log list) in one fragment container.
 * A tab switch hides every fragment already added, then shows the chosen one, adding it on first
 * use. bs records the current tab and decides which publish screen the header button opens, and
 * with which request code. Only the log tab's result is acted on, by refreshing fragment3. Users
 * with role type "3" do not get the publish button, and onPause/onResume report to Umeng
 * analytics.
 */
package com.dradedor.yuanwuguanli;

import android.content.Intent;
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
import com.dradedor.myschool.ClassLogListActivity;
import com.dradedor.myschool.ClassLogListFragment;
import com.dradedor.myschool.PublishActActivity;
import com.dradedor.utils.Userinfo;
import com.umeng.analytics.MobclickAgent;

public class SchoolManageActivity extends FragmentActivity implements
		View.OnClickListener {
	private RelativeLayout notice_lay, bwhd_lay, ywrz_lay;
	private TextView textBack, textViewPublish, titleText;
	private TextView textNoticeManage, bwhd_tv, ywrz_tv;
	private ImageView notice_img, bwhd_img, ywrz_img;

	/**
	 * Each fragment is created the first time its tab is chosen, then kept and only hidden or
	 * shown, so its views and state last across tab switches.
	 */
	private NoticeManageFragment fragment1;
	private ClassActivityFragment fragment2;
	private ClassLogListFragment fragment3;
	private FragmentManager fm;

	/**
	 * Current tab: 1 notice, 2 activity, 3 log. It starts at 1 to match fragment1, which onCreate
	 * shows.
	 */
	private int bs = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// null: no fragments are restored, so a re-created screen starts on the notice tab as when new.
		super.onCreate(null);
		// 弹出键盘默认不显示
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_schoolmanage);

		textBack = (TextView) findViewById(R.id.textBack_schoolmanage);
		textViewPublish = (TextView) findViewById(R.id.textViewPublish_schoolmanage);
		// Role type "3" hides the publish button; a null userRoletype would throw
		// NullPointerException here.
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			textViewPublish.setVisibility(View.GONE);
		}
		titleText = (TextView) findViewById(R.id.textschoolmanage_tv);
		textNoticeManage = (TextView) findViewById(R.id.notice_tvo);
		bwhd_tv = (TextView) findViewById(R.id.bwhd_tvo);
		ywrz_tv = (TextView) findViewById(R.id.ywrz_tvo);
		notice_img = (ImageView) findViewById(R.id.notice_imgo);
		bwhd_img = (ImageView) findViewById(R.id.bwhd_imgo);
		ywrz_img = (ImageView) findViewById(R.id.ywrz_imgo);
		notice_lay = (RelativeLayout) findViewById(R.id.notice_layo);
		bwhd_lay = (RelativeLayout) findViewById(R.id.bwhd_layo);
		ywrz_lay = (RelativeLayout) findViewById(R.id.ywrz_layo);

		textBack.setOnClickListener(this);
		notice_lay.setOnClickListener(this);
		bwhd_lay.setOnClickListener(this);
		ywrz_lay.setOnClickListener(this);
		textViewPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent=new Intent();
				// Each tab has its own request code (1000, 1110, 2220), but only 2220 is handled
				// in onActivityResult.
				switch (bs) {
				case 1:
					mIntent.setClass(SchoolManageActivity.this, PublishNoticeActivity.class);
					startActivityForResult(mIntent, 1000);
					break;
				case 2:
					mIntent.setClass(SchoolManageActivity.this, PublishActActivity.class);
					startActivityForResult(mIntent, 1110);
					break;
				case 3:
					mIntent.setClass(SchoolManageActivity.this, ClassLogListActivity.class);
					startActivityForResult(mIntent, 2220);
					break;
				}
				
			}
		});
		

		/*
		 * 切换Fragment时先隐藏当前Fragment，利用hide,show
		 */
		fm = getSupportFragmentManager();
		fragment1 = new NoticeManageFragment();
		FragmentTransaction ft = fm.beginTransaction();
		// No hide step is needed on start because no other fragment has been added yet.
		ft.add(R.id.fl_main_container_schoolmanage, fragment1).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack_schoolmanage:
			finish();
			break;
		case R.id.notice_layo:
			bs = 1;
			titleText.setText("公告管理");
			// Hiding is committed in its own transaction before the show/add transaction, so only
			// the chosen fragment stays visible.
			hideAllFragment();
			// The selected tab gets green text (#2aad80) and its "1" icon; the others get grey
			// text (#999999) and their "2" icons.
			textNoticeManage.setTextColor(Color.parseColor("#2aad80"));
			bwhd_tv.setTextColor(Color.parseColor("#999999"));
			ywrz_tv.setTextColor(Color.parseColor("#999999"));
			notice_img.setBackgroundResource(R.drawable.gonggaoguanli1);
			bwhd_img.setBackgroundResource(R.drawable.huodongguanli2);
			ywrz_img.setBackgroundResource(R.drawable.yuanwurizhi2);
			FragmentTransaction ft1 = fm.beginTransaction();
			// fragment1 is set in onCreate and never cleared, so this tap only ever shows it.
			if (fragment1 == null) {
				fragment1 = new NoticeManageFragment();
				ft1.add(R.id.fl_main_container_schoolmanage, fragment1)
						.commit();
			} else {
				ft1.show(fragment1).commit();
			}
			break;
		case R.id.bwhd_layo:
			bs = 2;
			titleText.setText("活动管理");
			hideAllFragment();
			bwhd_tv.setTextColor(Color.parseColor("#2aad80"));
			textNoticeManage.setTextColor(Color.parseColor("#999999"));
			ywrz_tv.setTextColor(Color.parseColor("#999999"));
			bwhd_img.setBackgroundResource(R.drawable.huodongguanli1);
			notice_img.setBackgroundResource(R.drawable.gonggaoguanli2);
			ywrz_img.setBackgroundResource(R.drawable.yuanwurizhi2);
			FragmentTransaction ft2 = fm.beginTransaction();
			if (fragment2 == null) {
				fragment2 = new ClassActivityFragment();
				ft2.add(R.id.fl_main_container_schoolmanage, fragment2)
						.commit();
			} else {
				ft2.show(fragment2).commit();
			}
			break;
		case R.id.ywrz_layo:
			bs = 3;
			titleText.setText("园务日志");
			hideAllFragment();
			ywrz_tv.setTextColor(Color.parseColor("#2aad80"));
			textNoticeManage.setTextColor(Color.parseColor("#999999"));
			bwhd_tv.setTextColor(Color.parseColor("#999999"));
			ywrz_img.setBackgroundResource(R.drawable.yuanwurizhi1);
			notice_img.setBackgroundResource(R.drawable.gonggaoguanli2);
			bwhd_img.setBackgroundResource(R.drawable.huodongguanli2);
			FragmentTransaction ft3 = fm.beginTransaction();
			if (fragment3 == null) {
				fragment3 = new ClassLogListFragment();
				ft3.add(R.id.fl_main_container_schoolmanage, fragment3)
						.commit();
			} else {
				ft3.show(fragment3).commit();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2220 is only sent while bs is 3, and the same tap that set bs to 3 created
		// fragment3; a screen re-created meanwhile has none yet.
		if (requestCode == 2220 && resultCode == 2220 && fragment3 != null) {
			fragment3.updataView();
		}
	}

	/**
	 * 利用hide()方法隐藏所有已添加的Fragment
	 */
	private void hideAllFragment() {
		// Fragments not yet created are skipped; the transaction is committed even if it hides
		// nothing.
		FragmentTransaction ft1 = fm.beginTransaction();
		if (fragment1 != null) {
			ft1.hide(fragment1);
		}
		if (fragment2 != null) {
			ft1.hide(fragment2);
		}
		if (fragment3 != null) {
			ft1.hide(fragment3);
		}
		ft1.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The onPause/onResume calls to MobclickAgent come in pairs so Umeng can measure time
		// spent on this screen.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
