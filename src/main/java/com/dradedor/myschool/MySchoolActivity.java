/*
 * Shows one of two fragments in a shared container and switches between them by hiding and showing
 * rather than replacing, so each fragment keeps its view once it is created. onCreate adds
 * GardenIntroduceFragment. Each tab click hides every fragment that exists, restyles both tab
 * labels and icons, then shows the chosen fragment, or creates and adds it on first use. Pause and
 * resume are forwarded to MobclickAgent.
 */
package com.dradedor.myschool;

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
import com.dradedor.yuanwuguanli.GardenIntroduceFragment;
import com.umeng.analytics.MobclickAgent;

public class MySchoolActivity extends FragmentActivity implements
		OnClickListener {
	private TextView textBack, titleText;
	private TextView yqjs_tv, jsfc_tv;
	private ImageView yqjs_img, jsfc_img;
	private RelativeLayout yqjs_lay, jsfc_lay;
	private FragmentManager fm;
	/**
	 * Both stay null until added: fragment1 is added in onCreate, and fragment2 only on the first
	 * click of its tab.
	 */
	private GardenIntroduceFragment fragment1;
	private TeacherStyleFragement fragment2;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No saved state goes on: the fragment manager would restore the tabs and the first one
		// below would be added over them.
		super.onCreate(null);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_myschool);
		textBack = (TextView) findViewById(R.id.textBack_classmanger);
		titleText = (TextView) findViewById(R.id.textClassLog_classmanger);
		yqjs_tv = (TextView) findViewById(R.id.yqjs_tvo);
		jsfc_tv = (TextView) findViewById(R.id.jsfc_tvo);
		yqjs_img = (ImageView) findViewById(R.id.yqjs_imgo);
		jsfc_img = (ImageView) findViewById(R.id.jsfc_imgo);
		yqjs_lay = (RelativeLayout) findViewById(R.id.yqjs_layo);
		jsfc_lay = (RelativeLayout) findViewById(R.id.jsfc_layo);
		textBack.setOnClickListener(this);
		yqjs_lay.setOnClickListener(this);
		jsfc_lay.setOnClickListener(this);
		fm = getSupportFragmentManager();
		fragment1 = new GardenIntroduceFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fl_main_container_myschool, fragment1).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack_classmanger:
			finish();
			break;
		case R.id.yqjs_layo:
			titleText.setText("园情介绍");
			// The hide transaction is committed before the show or add below, and the manager runs
			// committed transactions in order, so the chosen fragment ends up as the only visible
			// one.
			hideAllFragment();
			// The active tab gets the green text and the first drawable of its pair; the other tab
			// goes back to grey and its second drawable.
			yqjs_tv.setTextColor(Color.parseColor("#2aad80"));
			jsfc_tv.setTextColor(Color.parseColor("#999999"));
			yqjs_img.setBackgroundResource(R.drawable.yuanqingjieshao1);
			jsfc_img.setBackgroundResource(R.drawable.teacherfengcai2);
			FragmentTransaction ft1 = fm.beginTransaction();
			if (fragment1 == null) {
				fragment1 = new GardenIntroduceFragment();
				ft1.add(R.id.fl_main_container_myschool, fragment1).commit();
			} else {
				ft1.show(fragment1).commit();
			}
			break;
		case R.id.jsfc_layo:
			titleText.setText("教师风采");
			hideAllFragment();
			jsfc_tv.setTextColor(Color.parseColor("#2aad80"));
			yqjs_tv.setTextColor(Color.parseColor("#999999"));
			jsfc_img.setBackgroundResource(R.drawable.teacherfengcai1);
			yqjs_img.setBackgroundResource(R.drawable.yuanqingjieshao2);
			FragmentTransaction ft2 = fm.beginTransaction();
			// The first visit adds fragment2 to the container; later visits only show the instance
			// kept in the field.
			if (fragment2 == null) {
				fragment2 = new TeacherStyleFragement();
				ft2.add(R.id.fl_main_container_myschool, fragment2).commit();
			} else {
				ft2.show(fragment2).commit();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Hides, in one transaction, each fragment that has been created, skipping nulls so it also
	 * works before the second tab was ever opened.
	 */
	private void hideAllFragment() {
		FragmentTransaction ft1 = fm.beginTransaction();
		if (fragment1 != null)
			ft1.hide(fragment1);
		if (fragment2 != null)
			ft1.hide(fragment2);
		ft1.commit();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
}
