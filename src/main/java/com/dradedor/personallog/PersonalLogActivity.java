/*
 * Hosts a two-tab screen that switches a plan fragment and a summary fragment in one container.
 * For users whose userRoletype is "3" it also shows a publish button. logbs records the tab last
 * chosen, and the publish button uses it to pick its request code. onClick hides both fragments,
 * then shows or creates the chosen one. onActivityResult refreshes the matching fragment when the
 * publish screen returns that same code. Labels use personal wording for role "3" and management
 * wording for any other role.
 */
package com.dradedor.personallog;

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
import com.dradedor.utils.Userinfo;
import com.umeng.analytics.MobclickAgent;

public class PersonalLogActivity extends FragmentActivity implements
		View.OnClickListener {

	private TextView back, title, publish;
	// 返回键,题目，发布
	private RelativeLayout plan_lay, summary_lay;
	// 计划，总结布局

	private TextView summary_tv, plan_tv;
	private ImageView summary_img, plan_img;
	// 计划，总结

	private FragmentTransaction ft;
	private FragmentManager fm;
	private PlanFragment fragment1;
	private SummaryFragment fragment2;

	/**
	 * Written by the tab taps and read by the publish handler to choose request code 10001 or
	 * 10002.
	 */
	private int logbs = 1;
	// 1计划，2总结

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// null: no fragments are restored, so a re-created screen starts on the plan tab as when new.
		super.onCreate(null);
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.layout_personallogactivity);

		back = (TextView) findViewById(R.id.textBack_personallog);
		title = (TextView) findViewById(R.id.texttitle_personallog);
		publish = (TextView) findViewById(R.id.publish_personallog);
		plan_tv = (TextView) findViewById(R.id.PLplan_tvo);
		summary_tv = (TextView) findViewById(R.id.PLsummary_tvo);

		plan_img = (ImageView) findViewById(R.id.PLplan_imgo);
		summary_img = (ImageView) findViewById(R.id.PLsummary_imgo);

		plan_lay = (RelativeLayout) findViewById(R.id.PLplan_layo);
		summary_lay = (RelativeLayout) findViewById(R.id.PLsummary_layo);

		back.setOnClickListener(this);
		plan_lay.setOnClickListener(this);
		summary_lay.setOnClickListener(this);

		fm = getSupportFragmentManager();

		fragment1 = new PlanFragment();
		ft = fm.beginTransaction();
		// The plan fragment is added at creation, so fragment1 is non-null from here on and the
		// plan tab is the starting tab; ft keeps this committed transaction.
		ft.add(R.id.fl_main_container_personallog, fragment1).commit();

		// Only role "3" gets a visible publish button and its listener; for other roles logbs only
		// tracks the tab.
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			publish.setVisibility(View.VISIBLE);
			title.setText("个人计划");
			plan_tv.setText("个人计划");
			summary_tv.setText("个人总结");

			publish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Both cases open the same publish screen and differ only in request code,
					// which onActivityResult uses to pick the fragment to refresh.
					switch (logbs) {
					case 1:// 计划
						intent.setClass(PersonalLogActivity.this,
								PublishPersonalLogActivity.class);
						startActivityForResult(intent, 10001);
						break;
					case 2:// 总结
						intent.setClass(PersonalLogActivity.this,
								PublishPersonalLogActivity.class);
						startActivityForResult(intent, 10002);
						break;
					}
				}
			});
		} else {
			publish.setVisibility(View.GONE);
			title.setText("计划管理");
			plan_tv.setText("计划管理");
			summary_tv.setText("总结管理");

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack_personallog:// 退出
			finish();
			break;
		case R.id.PLplan_layo:// plan
			logbs = 1;
			if (Userinfo.getInstance().userRoletype.equals("3")) {
				title.setText("个人计划");
				plan_tv.setText("个人计划");
				summary_tv.setText("个人总结");
			} else {
				title.setText("计划管理");
				plan_tv.setText("计划管理");
			}
			// Both fragments are hidden first so that only the one shown below is visible
			// afterwards.
			hideAllFragment();
			plan_tv.setTextColor(Color.parseColor("#2aad80"));
			summary_tv.setTextColor(Color.parseColor("#999999"));
			plan_img.setBackgroundResource(R.drawable.planmanage1);
			summary_img.setBackgroundResource(R.drawable.summarymanage2);

			FragmentTransaction ft1 = fm.beginTransaction();
			// fragment1 is set in onCreate and never cleared, so the show branch is the one that
			// runs.
			if (fragment1 == null) {
				fragment1 = new PlanFragment();
				ft1.add(R.id.fl_main_container_personallog, fragment1).commit();
			} else {
				ft1.show(fragment1).commit();
			}
			break;
		case R.id.PLsummary_layo:// summary
			logbs = 2;
			if (Userinfo.getInstance().userRoletype.equals("3")) {
				title.setText("个人总结");
				plan_tv.setText("个人计划");
				summary_tv.setText("个人总结");
			} else {
				title.setText("总结管理");
				summary_tv.setText("总结管理");
			}
			hideAllFragment();
			summary_tv.setTextColor(Color.parseColor("#2aad80"));
			plan_tv.setTextColor(Color.parseColor("#999999"));

			plan_img.setBackgroundResource(R.drawable.planmanage2);
			summary_img.setBackgroundResource(R.drawable.summarymanage1);

			FragmentTransaction ft2 = fm.beginTransaction();
			// The first tap creates and adds the summary fragment; later taps only show it, so it
			// keeps the data it loaded.
			if (fragment2 == null) {
				fragment2 = new SummaryFragment();
				ft2.add(R.id.fl_main_container_personallog, fragment2).commit();
			} else {
				ft2.show(fragment2).commit();
			}
			break;
		}
	}

	/**
	 * A 10002 result can only follow a publish made while logbs is 2. That is set only in the
	 * summary tab branch, which also creates fragment2 first.
	 * A re-created screen has no fragment2 until that tab is tapped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refresh needs the publish screen to return a result code equal to the request code
		// it was started with.
		if (requestCode == 10001 && resultCode == 10001) {// plan
			fragment1.onRefresh();
			ft.show(fragment1);
		}
		if (requestCode == 10002 && resultCode == 10002 && fragment2 != null) {// summary
			fragment2.onRefresh();
			ft.show(fragment2);
		}
	}

	// fragment隐藏
	private void hideAllFragment() {
		// One transaction hides whichever fragments exist; fragment2 may not exist yet, hence the
		// null checks.
		FragmentTransaction ft1 = fm.beginTransaction();
		if (fragment1 != null) {
			ft1.hide(fragment1);
		}
		if (fragment2 != null) {
			ft1.hide(fragment2);
		}
		ft1.commit();
	}

	protected void onPause() {
		super.onPause();
		// Umeng analytics needs each onPause/onResume pair reported to track the session.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
