/*
 * Shows the guide layout and, when the start button is pressed, stores isFirstIn=false in the
 * private "first_pref" preferences before opening the login screen.
 */
package com.dradedor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.calnorex.dradedor.R;
import com.dradedor.utils.MyBaseActivity;

// 首次运行的引导页
public class GuideActivity extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.guide);
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
				// commit writes synchronously, so the flag is stored before the login screen
				// starts.
				preferences.edit().putBoolean("isFirstIn", false).commit();
				startActivity(new Intent(GuideActivity.this, LoginAct.class));
				// Finishing removes the guide from the back stack, so Back from login does not
				// return here.
				finish();
			}
		});
	}
}
