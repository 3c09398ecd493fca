/*
 * Hosts a morning-check and a midday-check statistics tab in one container, switching them by
 * hiding and showing fragments instead of replacing them. onCreate adds the morning fragment. Each
 * tab click hides every fragment that exists, then shows the chosen one, or adds it on first use,
 * and repaints the title, tab labels and icons. Because fragments are only hidden, each keeps its
 * loaded list and paging state while the other tab is up.
 */
package com.dradedor.healthcheck;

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

public class HealthCheckActivity extends FragmentActivity implements View.OnClickListener{
	
	private TextView back,title;
	
	private RelativeLayout healthcheck_am_lay,healthcheck_pm_lay;
	private TextView healthcheck_am_tv,healthcheck_pm_tv;
	private ImageView healthcheck_am_img,healthcheck_pm_img;
	
	/**
	 * Both start null; fragment1 is set in onCreate and fragment2 on the first midday-tab click,
	 * and neither is reset afterwards.
	 */
	private HealthCheckAMFragment fragment1;
	private HealthCheckPMFragment fragment2;
	
	private FragmentManager fm;
	private FragmentTransaction ft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No saved state goes on: the fragment manager would restore the tabs and the first one
		// below would be added over them.
		super.onCreate(null);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.layout_healthcheck);
		
		back = (TextView) findViewById(R.id.textBack_healthcheck);
		back.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.texttitle_healthcheck);
		
		healthcheck_am_tv = (TextView) findViewById(R.id.healthcheck_am_tvo);
		healthcheck_pm_tv = (TextView) findViewById(R.id.healthcheck_pm_tvo);
		healthcheck_am_img = (ImageView) findViewById(R.id.healthcheck_am_imgo);
		healthcheck_pm_img = (ImageView) findViewById(R.id.healthcheck_pm_imgo);
		
		healthcheck_am_lay = (RelativeLayout) findViewById(R.id.healthcheck_am_layo);
		healthcheck_pm_lay = (RelativeLayout) findViewById(R.id.healthcheck_pm_layo);
		healthcheck_am_lay.setOnClickListener(this);
		healthcheck_pm_lay.setOnClickListener(this);
		// 默认加载晨检界面
		fm = getSupportFragmentManager();
		fragment1 = new HealthCheckAMFragment();
		ft = fm.beginTransaction();
		ft.add(R.id.fl_main_container_healthcheck, fragment1).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack_healthcheck:
			finish();
			break;
			
		case R.id.healthcheck_am_layo:
			// The hide is committed as its own transaction and the show is queued after it, so the
			// chosen fragment ends up visible even when it was just hidden.
			hideAllFragment();
			title.setText("晨检统计");
			healthcheck_am_tv.setTextColor(Color.parseColor("#2aad80"));
			healthcheck_pm_tv.setTextColor(Color.parseColor("#999999"));
			
			healthcheck_am_img.setBackgroundResource(R.drawable.amhealthcheckone);
			healthcheck_pm_img.setBackgroundResource(R.drawable.pmhealthchecktwo);
			
			FragmentTransaction ft1 = fm.beginTransaction();
			// fragment1 is set in onCreate, so in the code shown this branch only shows it again.
			if (fragment1 == null) {
				fragment1 = new HealthCheckAMFragment();
				ft1.add(R.id.fl_main_container_healthcheck, fragment1).commit();
			}else {
				ft1.show(fragment1).commit();
			}
			break;
			
		case R.id.healthcheck_pm_layo:
			hideAllFragment();
			title.setText("午检统计");
			healthcheck_pm_tv.setTextColor(Color.parseColor("#2aad80"));
			healthcheck_am_tv.setTextColor(Color.parseColor("#999999"));
			
			healthcheck_am_img.setBackgroundResource(R.drawable.amhealthchecktwo);
			healthcheck_pm_img.setBackgroundResource(R.drawable.pmhealthcheckone);
			
			FragmentTransaction ft2 = fm.beginTransaction();
			// The first tap creates and adds the midday fragment; later taps show that same
			// instance, which keeps what it already loaded.
			if (fragment2 == null) {
				fragment2 = new HealthCheckPMFragment();
				ft2.add(R.id.fl_main_container_healthcheck, fragment2).commit();
			}else {
				ft2.show(fragment2).commit();
			}
			break;

		default:
			break;
		}
		
	}

	/**
	 * 影藏所有的fragment实例
	 */
	private void hideAllFragment() {
		FragmentTransaction ft1 = fm.beginTransaction();
		if (fragment1 != null) {
			ft1.hide(fragment1);
		}
		if (fragment2 != null) {
			ft1.hide(fragment2);
		}
		ft1.commit();
	}
	
	/**
	 * Paired with onResume so the analytics agent records each period this screen is visible.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};
}
