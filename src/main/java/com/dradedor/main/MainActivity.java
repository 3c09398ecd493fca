/*
 * Home screen shown after login. It reads the profile from Userinfo and builds a menu of features
 * from the control list. The menu is paged nine items per page into three-column grids inside a
 * ViewPager with a dot indicator. It also loads the rounded avatar, starts the push service and
 * registers a receiver for "dradedor.getMsg". On resume or on that broadcast, it marks the review
 * entry with a dot when Userinfo.haveShenhe is set. menu_List is shared by getMenu, the per-page
 * MainAdapters and updateView, and the index in adaList is the page number.
 */
package com.dradedor.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.calnorex.dradedor.R;
import com.dradedor.attendance.StatisticalReportActivity;
import com.dradedor.foodreport.FoodPurchasingStatisticsActivity;
import com.dradedor.healthcheck.HealthCheckActivity;
import com.dradedor.kechengbiao.KidScheduleActivity;
import com.dradedor.mainctrl.MainAdapter;
import com.dradedor.mainctrl.MyViewPagerAdapter;
import com.dradedor.mainctrl.PageControl;
import com.dradedor.myschool.MySchoolActivity;
import com.dradedor.personallog.PersonalLogActivity;
import com.dradedor.shipu.StudentCookbookActivity;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyApplication;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.dradedor.yuanwuguanli.SchoolManageActivity;
import com.melvozo.eg.ErgeAct;
import com.melvozo.setting.PersonalActivity;
import com.melvozo.setting.SettingsAct;
import com.melvozo.shenhe.ShenHeAct;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MyBaseActivity {

	private TextView usernameshow;
	private TextView tvshow;
	private MsgBroadcastReceiver msgReceiver;
	/**
	 * Kept as a float so that the divisions in initPager and updateView are floating-point. For
	 * example, 10 items give ceil(10/9.0) = 2 pages, and item index 9 maps to (int)(9/9.0) = page
	 * 1.
	 */
	private static float PAGE_SIZE = 9; // 每页菜单项数
	private PageControl pageControl;// 小圆点
	private ViewPager viewPager;
	private MyViewPagerAdapter adapter;
	private Map<Integer, GridView> gridMap; // 分页
	/**
	 * Each map holds "name", "bg" (a drawable id), "class" (the activity to open) and "point" (the
	 * dot flag). List order is display order, and every page adapter receives this same list.
	 */
	private List<Map> menu_List = new ArrayList<Map>();
	/**
	 * One adapter per page, added in page order, so updateView can refresh only the page that
	 * holds a changed item.
	 */
	private List<MainAdapter> adaList = new ArrayList<MainAdapter>();
	/**
	 * Corner radius for the avatar in pixels: 80 dp times the screen density, so a density of 2.0
	 * gives 160.
	 */
	int round; // 圆角大小
	private static DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView imageUserPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setNoTitle(MainActivity.this);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		round = (int) (80 * getResources().getDisplayMetrics().density);
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(round))
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		// The loader is initialised before the first displayImage call below.
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
		usernameshow = (TextView) findViewById(R.id.usernameshow);
		usernameshow.setText(Userinfo.getInstance().userName);
		tvshow = (TextView) findViewById(R.id.schoolnameshow);
		tvshow.setText(Userinfo.getInstance().schoolname);
		getMenu();

		set = (ImageView) findViewById(R.id.textview_set);
		set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsAct.class));
			}
		});
		imageUserPic = (ImageView) findViewById(R.id.imageUserPic);
		// The avatar URL is IMAGE_DOWN followed by the user's file id. The empty_photo drawable is
		// shown while loading, for an empty URI and on failure.
		imageLoader.displayImage(HttpUtils.IMAGE_DOWN
				+ Userinfo.getInstance().userFileid, imageUserPic, options);
		imageUserPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, PersonalActivity.class);
				// Request code 999 pairs with the check in onActivityResult, which reloads the
				// avatar only when the result code is also 999.
				startActivityForResult(intent, 999);
			}
		});
		msgReceiver = new MsgBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("dradedor.getMsg");
		this.registerReceiver(msgReceiver, intentFilter);
		// Push registration uses the value that PushUtils.getMetaValue returns for "api_key".
		PushManager.startWork(getApplicationContext(),
				0,
				PushUtils.getMetaValue(MainActivity.this, "api_key"));
		PushSettings.enableDebugMode(this, true);


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys keep their default handling. Back only shows a confirmation dialog, and
		// returning false without calling super keeps the activity open until "OK" is pressed.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		new AlertDialog.Builder(this).setMessage("是否退出慧民家园？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyApplication.getInstance().exit();
						finish();
						
					}
				}).setNegativeButton("取消", null).show();

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the avatar from the current Userinfo.userFileid, so a file id changed while
		// PersonalActivity was open is picked up.
		if (requestCode == 999 && resultCode == 999) {
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN
					+ Userinfo.getInstance().userFileid, imageUserPic, options);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	private void updateView() {
		// Does nothing unless haveShenhe is set. It flags only the first entry named as the review
		// item and refreshes only the adapter of its page. The flag is never cleared here.
		if (Userinfo.getInstance().haveShenhe) {
			int n = menu_List.size();
			for (int i = 0; i < n; i++) {
				if (menu_List.get(i).get("name").equals("待审核")) {
					menu_List.get(i).put("point", true);
					adaList.get((int) (i/PAGE_SIZE)).notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Reacts only to "dradedor.getMsg", which re-runs updateView while the activity is alive; it
	 * is unregistered in onDestroy.
	 */
	private class MsgBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("dradedor.getMsg")) {
				updateView();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is swallowed, so onDestroy always completes.
			this.unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Walks every object in the control list. A key counts only when it is present, not null and
	 * equal to "0"; each such key appends one entry, in the fixed order of the checks below.
	 */
	private void getMenu() {
		try {
			JSONArray ja = Userinfo.getInstance().controllist;
			Map m;
			JSONObject jo1;
			System.err.println("re==>" + ja);
			int n = ja.length();
			for (int i = 0; i < n; i++) {
				jo1 = ja.optJSONObject(i);
				m = new HashMap();
				if (!jo1.isNull("myschool")
						&& jo1.getString("myschool").equals("0")) {
					m.put("name", "我的学校");
					m.put("bg", R.drawable.ic_item_guanli);
					m.put("class", MySchoolActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolmanage")
						&& jo1.getString("schoolmanage").equals("0")) {
					m.put("name", "园务管理");
					m.put("bg", R.drawable.ic_item_yuansuo);
					m.put("class", SchoolManageActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				// get() is used here, so equals("0") holds only when the stored value is the
				// string "0"; a numeric 0 would not match.
				if (!jo1.isNull("personalmanage")
						&& jo1.get("personalmanage").equals("0")) {
					// Role type "3" gets the personal-log label, and every other role gets the
					// log-management label. Both open PersonalLogActivity.
					if (Userinfo.getInstance().userRoletype.equals("3")) {
						m.put("name", "个人日志");
					} else {
						m.put("name", "日志管理");
					}
					m.put("bg", R.drawable.ic_item_log);
					m.put("class", PersonalLogActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolcook")
						&& jo1.getString("schoolcook").equals("0")) {
					m.put("name", "学生食谱");
					m.put("bg", R.drawable.ic_item_shipu);
					m.put("class", StudentCookbookActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolaudit")
						&& jo1.getString("schoolaudit").equals("0")) {
					m.put("name", "待审核");
					m.put("bg", R.drawable.ic_item_shenhe);
					m.put("class", ShenHeAct.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolatime")
						&& jo1.getString("schoolatime").equals("0")) {
					m.put("name", "作息时间表");
					m.put("bg", R.drawable.ic_item_kebiao);
					m.put("class", KidScheduleActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("statistical")
						&& jo1.getString("statistical").equals("0")) {
					m.put("name", "统计报表");
					m.put("bg", R.drawable.ic_item_chuqin);
					m.put("class", StatisticalReportActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolmxamin")
						&& jo1.getString("schoolmxamin").equals("0")) {
					m.put("name", "晨(午)检统计");
					m.put("bg", R.drawable.ic_item_healthcheck);
					m.put("class", HealthCheckActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schoolpurchase")
						&& jo1.getString("schoolpurchase").equals("0")) {
					m.put("name", "采买报表");
					m.put("bg", R.drawable.ic_item_caimai);
					m.put("class", FoodPurchasingStatisticsActivity.class);
					m.put("point", false);
					menu_List.add(m);
				}
				if (!jo1.isNull("schooleggs")
						&& jo1.getString("schooleggs").equals("0")) {
					m.put("name", "益智乐园");
					m.put("bg", R.drawable.ic_index_002_1);
					m.put("class", ErgeAct.class);
					m.put("point", false);
					menu_List.add(m);
				}
			}
			// Pages are built only after the whole list is filled, because the page count depends
			// on its final size.
			initPager();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initPager() {
		// The page count rounds up: 9 items give 1 page, 19 give 3, and 0 items give 0 pages with
		// no grids.
		int PageCount = (int) Math.ceil(menu_List.size() / PAGE_SIZE);
		gridMap = new HashMap<Integer, GridView>();
		MainAdapter adapter;
		for (int i = 0; i < PageCount; i++) {
			GridView appPage = new GridView(this);
			adapter = new MainAdapter(MainActivity.this, menu_List, i);
			appPage.setAdapter(adapter);
			appPage.setNumColumns(3);
			appPage.setOnItemClickListener(adapter);
			adaList.add(adapter);
			gridMap.put(i, appPage);
		}

		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		pageControl = new PageControl(MainActivity.this,
				(LinearLayout) group, PageCount);

		// With a single page the dot row is hidden, since there is nothing to switch between.
		if (PageCount == 1)
			group.setVisibility(View.GONE);

		viewPager = (ViewPager) findViewById(R.id.myviewpager);
		this.adapter = new MyViewPagerAdapter(MainActivity.this, gridMap);

		viewPager.setAdapter(this.adapter);
		viewPager.setOnPageChangeListener(new MyListener());
	}

	private ImageView set;

	// 小圆点监听
	class MyListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			pageControl.selectPage(position);

		}
	}

}
