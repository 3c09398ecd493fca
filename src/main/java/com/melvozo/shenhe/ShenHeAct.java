/*
 * Hosts two review tabs, announcements and activities, in one container and switches between them
 * by hiding both fragments and then showing or adding the chosen one. The announcement fragment is
 * added in onCreate. The activity fragment is created on the first tap of its tab and afterwards
 * only shown again. Pause and resume are passed to MobclickAgent for analytics.
 */
package com.melvozo.shenhe;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.umeng.analytics.MobclickAgent;

public class ShenHeAct extends FragmentActivity implements OnClickListener {

	private TextView textBack;
	private TextView textViewPublish;
	private TextView titleText;
	private TextView dshgg_tv;
	private TextView dshhd_tv;
	private ImageView dshgg_img;
	private ImageView dshhd_img;
	private RelativeLayout dshgg_lay;
	private RelativeLayout dshhd_lay;
	private FragmentManager fm;
	/**
	 * Both fields keep their fragment after it is first added, so later taps reuse it through show
	 * instead of adding another copy.
	 */
	private GonggaoShenheFragment fragment1;
	private HuodongShenheFragment fragment2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No saved state goes to the fragment manager: the first tab is built below as on a
		// fresh start, so restored fragments never lie under it.
		super.onCreate(null);
        getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.shenhe_main);
		textBack = (TextView) findViewById(R.id.textBack_shenhe);
		titleText = (TextView) findViewById(R.id.textGardenIntroduce_shenhe);
		textViewPublish = (TextView) findViewById(R.id.textViewPublish_shenhe);
		dshgg_tv = (TextView) findViewById(R.id.dshgg_tvo);
		dshhd_tv = (TextView) findViewById(R.id.dshhd_tvo);
		dshgg_img = (ImageView) findViewById(R.id.dshgg_imgo);
		dshhd_img = (ImageView) findViewById(R.id.dshhd_imgo);
		dshgg_lay = (RelativeLayout) findViewById(R.id.dshgg_layo);
		dshhd_lay = (RelativeLayout) findViewById(R.id.dshhd_layo);
		textBack.setOnClickListener(this);
		dshgg_lay.setOnClickListener(this);
		dshhd_lay.setOnClickListener(this);
		fm = getSupportFragmentManager();
		fragment1 = new GonggaoShenheFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fl_main_container_shenhe, fragment1).commit();
	}

	@Override
	public void onClick(View v) {
		// One transaction per click, committed only in the two tab branches.
		FragmentTransaction ft = fm.beginTransaction();
		switch (v.getId()) {
		case R.id.textBack_shenhe:
			finish();
			break;
		case R.id.dshgg_layo:
			titleText.setText("待审核公告");
			// hideAllFragment commits its own transaction before this one, so the hides are queued
			// ahead of the show or add below.
			hideAllFragment();
			dshgg_tv.setTextColor(Color.parseColor("#2aad80"));
			dshhd_tv.setTextColor(Color.parseColor("#999999"));
			dshgg_img.setImageResource(R.drawable.daishenhegg1);
			dshhd_img.setImageResource(R.drawable.daishenhehd2);
			// Only this branch changes the publish view; switching to the activity tab leaves it
			// hidden.
			textViewPublish.setVisibility(View.INVISIBLE);
			// fragment1 is already set by onCreate, so this branch normally only shows it.
			if (fragment1 == null) {
				fragment1 = new GonggaoShenheFragment();
				ft.add(R.id.fl_main_container_shenhe, fragment1).commit();
			} else {
				ft.show(fragment1).commit();
			}
			break;
		case R.id.dshhd_layo:
			titleText.setText("待审核活动");
			dshgg_tv.setTextColor(Color.parseColor("#999999"));
			dshhd_tv.setTextColor(Color.parseColor("#2aad80"));
			dshgg_img.setImageResource(R.drawable.daishenhegg2);
			dshhd_img.setImageResource(R.drawable.daishenhehd1);
			hideAllFragment();
			if (fragment2 == null) {
				fragment2 = new HuodongShenheFragment();
				ft.add(R.id.fl_main_container_shenhe, fragment2).commit();
			} else {
				ft.show(fragment2).commit();
			}
			break;
		}
	}

	/**
	 * Hides whichever tab fragments exist in a separate transaction; a null one is skipped.
	 */
	private void hideAllFragment() {
		FragmentTransaction ft = fm.beginTransaction();
		if (fragment1 != null) {
			ft.hide(fragment1);
		}
		if (fragment2 != null) {
			ft.hide(fragment2);
		}
		ft.commit();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call below so the analytics session tracks this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
