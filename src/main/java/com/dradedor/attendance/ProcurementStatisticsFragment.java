/*
 * Shows a school's purchase totals as a three-level expandable list: month rows for the current
 * year, then week rows, then dated rows. onCreateView requests the month rows. Clicking an
 * unfetched month requests that month's purchase dates, groups them by week and splices the new
 * rows under the month in the shared list. A delayed handler message then expands that month.
 * Expansion sets a "shown" flag on row maps in the same list the adapter was given, tracked by
 * cacheMonth/cacheWeek and the weekShow/dayShow flags, and clicking a dated row opens the purchase
 * detail screen for that date.
 */
package com.dradedor.attendance;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.foodreport.FoodPurchaseDetailsActivity;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.Userinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcurementStatisticsFragment extends Fragment {

	/**
	 * Recreated on each successful month load and handed the same list object that later inserts
	 * and flag changes edit in place, so those only need notifyDataSetChanged.
	 */
	private TreeAda ada;
	/**
	 * Flat row store for all three levels. Each map has "type" ("0" month, "1" week, "2" date) and
	 * "month"; week and date rows also carry "week", date rows "date" and "total_price", month
	 * rows "isget" and "total_price". Child rows sit directly after their month row, which the
	 * scans in showItem rely on.
	 */
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	private ListView lv;
	/**
	 * Row index where the open month or week starts. It is -1 until the first expand and is only
	 * read once weekShow or dayShow is true, by which point it has been assigned.
	 */
	private int cacheMonthposition = -1;
	private int cacheWeekposition = -1;
	// 之前点击的月份
	private String cacheMonth;
	// 之前点击的星期
	private String cacheWeek;
	// 是否显示周
	private boolean weekShow = false;
	// 是否显示天
	private boolean dayShow = false;
	
	/**
	 * Progress bar inside the row of the month being fetched; set on click and hidden again by the
	 * fetch's failure paths or by the delayed handler message.
	 */
	private LinearLayout bar;//进度条控件
	private ProgressDialog pd;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Non-cancelable dialog that the month request's onStart and onFinish callbacks show and
		// dismiss.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("加载中，请稍候。。");
		pd.setCancelable(false);
		
		View rootView = inflater.inflate(R.layout.layout_procurementstatistics, container,
				false);
		lv = (ListView)rootView.findViewById(R.id.lv_tree);
		// Months are requested for the device's current calendar year only.
		getMonthFromService(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,String> m = list.get(position);
				// A month whose children were never fetched triggers a request instead of
				// expanding, and expansion waits until the rows arrive. Already fetched months,
				// week rows and date rows go straight to showItem.
				if(m.get("type").equals("0")  && m.get("isget").equals("false")){
					bar = (LinearLayout)view.findViewById(R.id.prograssbar_month);
					bar.setVisibility(View.VISIBLE);
					getWeekFromService(m.get("month"),position);
					// Re-enabled on failure or when the delayed handler message runs.
					lv.setClickable(false);
				}else{
					showItem(position);
				}
				
			}
		});
		return rootView;
	}
	
	/**
	 * Appends one month row per entry of data to list and never clears it; an empty result still
	 * installs an adapter after the toast.
	 */
	private void getMonthFromService(String year){
		RequestParams requestParams = new RequestParams();
		requestParams.put("purchaseyear", year);
		requestParams.put("schoolId", Userinfo.getInstance().schoolid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"purchasestatis/purchaseyearList.do", requestParams, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
			}

			// Runs after success and failure alike, so the dialog is always dismissed.
			@Override
			public void onFinish() {
				super.onFinish();
				pd.dismiss();
			}

			@Override
			public void onStart() {
				super.onStart();
				pd.show();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				System.out.println("<<<!>>>"+response);
				try {
					if(response.getBoolean("success")){
						JSONArray ja = response.getJSONArray("data");
						int n = ja.length();
						for(int i =0;i<n;i++){
							Map<String, String> m = new HashMap<String,String>();
							JSONObject jo1 = (JSONObject)ja.opt(i);
							m.put("total_price", jo1.getString("total_price"));
							// The server's purchaseyear field becomes this row's month key, which
							// is later sent back as purchaseDate in getWeekFromService.
							m.put("month", jo1.getString("purchaseyear"));
							m.put("type", "0");
							m.put("isget", "false");
							list.add(m);
						}
						if(list.size() == 0){
							Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
						}
						ada = new TreeAda(getActivity(), list);
						lv.setAdapter(ada);
					}else{
						//失败
						Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
	
	/**
	 * Fetches one month's purchase dates and splices them as week and date rows after the month
	 * row, so position must still index that month row when the reply arrives.
	 */
	private void getWeekFromService(final String month,final int position){
		RequestParams requestParams = new RequestParams();
		requestParams.put("purchaseDate", month);
		requestParams.put("schoolId", Userinfo.getInstance().schoolid);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"purchasestatis/purchaseList.do", requestParams, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(getActivity(), "获取失败，请重试", Toast.LENGTH_SHORT).show();
				lv.setClickable(true);
				bar.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				
			}

			@Override
			public void onStart() {
				super.onStart();
				
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				System.err.println("-------response------->"+response);
				try {
					if(response.getBoolean("success")){
						JSONArray ja = response.getJSONArray("data");
						list.get(position).put("isget","true");
						List<Map<String,String>> list1 = new ArrayList<Map<String,String>>();
						String nowWeek = "";
						int n = ja.length();
						for(int i=0;i<n;i++){
							Map<String,String> m = new HashMap<String, String>();
							JSONObject jo1 = (JSONObject) ja.opt(i);
							String dateString = jo1.getString("purchaseDate");
							// A new week row is emitted whenever a date's week label differs from
							// the previous date's, so dates are grouped only when same-week dates
							// arrive one after another: labels A, A, B give week A, date, date,
							// week B, date.
							if(getWeek(dateString).equals(nowWeek)){
								Map<String, String> m1 = new HashMap<String,String>();
								m1.put("type", "2");
								m1.put("month", month);
								m1.put("week", nowWeek);
								m1.put("date", dateString);
								m1.put("total_price", jo1.getString("total_price"));
								list1.add(m1);
							}else{
								Map<String, String> m2 = new HashMap<String,String>();
								m2.put("type", "1");
								m2.put("month", month);
								nowWeek = getWeek(dateString);
								m2.put("week", nowWeek);
								list1.add(m2);
								
								Map<String, String> m1 = new HashMap<String,String>();
								m1.put("type", "2");
								m1.put("month", month);
								m1.put("week", nowWeek);
								m1.put("date", dateString);
								m1.put("total_price", jo1.getString("total_price"));
								list1.add(m1);
							}
						}
						// Inserted right after the month row so every child shares its month and
						// sits before the next month row.
						list.addAll(position+1, list1);
						ada.notifyDataSetChanged();
						//展示item 内容
						new Thread(){
							public void run() {
								Message msg = handler.obtainMessage();
								msg.arg1 = position;
								msg.what = 123;
								handler.sendMessageDelayed(msg, 1000);
							}
						}.start();
					}else{
						//失败
						Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
						lv.setClickable(true);
						bar.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
	/**
	 * Created when the fragment is constructed, so messages are handled on that thread's looper.
	 * what 123 carries the month row index in arg1 and finishes the click begun in onItemClick.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 123){
				showItem(msg.arg1);
				lv.setClickable(true);
				bar.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Function: 获取日期所在月份的第几周
	 * @param dateString yyyy-MM-dd 格式的日期
	 * @return
	 * @throws ParseException 
	 */
	private String getWeek(String dateString) throws ParseException {
		String s="";
		SimpleDateFormat fmDay = new SimpleDateFormat("yyyy-MM-dd");
        Date date = fmDay.parse(dateString);
        Calendar cal = Calendar.getInstance();
        // Weeks of the month are counted from Monday. Values 1 to 6 map to labels and any other
        // value leaves s unchanged.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(date);
        
        switch(cal.get(Calendar.WEEK_OF_MONTH)){
        case 1:
            s = "第一周";
            break;
        case 2 :
            s = "第二周";
            break;
        case 3 :
            s = "第三周";
            break;
        case 4 :
            s = "第四周";
            break;
        case 5:
            s = "第五周";
            break;
        case 6:
            s = "第六周";
            break;
        }
        return s;
	}
	
	
	/**
	 * Toggles visibility flags for the clicked row and refreshes the list. Month clicks manage
	 * week rows, week clicks manage date rows within cacheMonth, and date clicks only open the
	 * detail screen.
	 */
	private void showItem(int position){
		Map<String,String> m = list.get(position);
		if(m.get("type").equals("0")){
			// Clicking the month already open collapses it. Clicking another month first collapses
			// the previous one from cacheMonthposition, then opens this one.
			if(weekShow){
				if(m.get("month").equals(cacheMonth)){
					//再次点击则隐藏
					for(int i=position, n = list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth)){
							if(list.get(i).get("type").equals("1")){
								list.get(i).put("shown", "false");
							}
							if(list.get(i).get("type").equals("2")){
								list.get(i).put("shown", "false");
							}
						}else{
							break;
						}
						weekShow = false;
						dayShow = false;
					}
					
				}else{
					//先隐藏以前的 再展示现在的
					for(int i=cacheMonthposition , n = list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth)){
							if(list.get(i).get("type").equals("1")){
								list.get(i).put("shown", "false");
							}
							if(list.get(i).get("type").equals("2")){
								list.get(i).put("shown", "false");
							}
						}else{
							break;
						}
					}
					// The previous month's date rows were hidden above, so no week is open any
					// more.
					dayShow = false;
					
					cacheMonthposition = position;
					cacheMonth = m.get("month");
					// Only week rows are shown; date rows stay hidden until a week is clicked.
					for(int i=position,n = list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth)){
							if(list.get(i).get("type").equals("1")){
								list.get(i).put("shown", "true");
							}
						}else{
							break;
						}
						weekShow = true;
					}
				}
				
			}else{
				//记录点击的item position
				cacheMonthposition = position;
				cacheMonth = m.get("month");
				for(int i=position,n = list.size();i<n;i++){
					if(list.get(i).get("month").equals(cacheMonth)){
						if(list.get(i).get("type").equals("1")){
							list.get(i).put("shown", "true");
						}
					}else{
						break;
					}
				}
				weekShow = true;
			}
		}
		
		// Week clicks match date rows on cacheMonth as well as week because the same week labels
		// recur in every month. These scans run to the end of the list instead of stopping at the
		// month boundary.
		if(m.get("type").equals("1")){
			if(dayShow){
				if(m.get("week").equals(cacheWeek)){
					//和上一次一样就代表过来是隐藏view
					for(int i=cacheWeekposition,n=list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth) && list.get(i).get("week").equals(cacheWeek) && list.get(i).get("type").equals("2")){
							list.get(i).put("shown", "false");
						}
					}
					dayShow = false;
				}else{
					// 两次点击的不一样 先把原先的周隐藏 再展示点击的 周
					for(int i=cacheWeekposition,n=list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth) && list.get(i).get("week").equals(cacheWeek) && list.get(i).get("type").equals("2")){
							list.get(i).put("shown", "false");
						}
					}
					cacheWeekposition = position;
					cacheWeek = m.get("week");
					for(int i=position,n=list.size();i<n;i++){
						if(list.get(i).get("month").equals(cacheMonth) && list.get(i).get("week").equals(cacheWeek) && list.get(i).get("type").equals("2")){
							list.get(i).put("shown", "true");
						}
					}
					dayShow = true;
				}
			}else{
				cacheWeekposition = position;
				cacheWeek = m.get("week");
				for(int i=position,n=list.size();i<n;i++){
					if(list.get(i).get("month").equals(cacheMonth) && list.get(i).get("week").equals(cacheWeek) && list.get(i).get("type").equals("2")){
						list.get(i).put("shown", "true");
					}
				}
				dayShow = true;
			}	
			
		}
		// Refreshes for every row type, including date rows, which change no flags.
		ada.notifyDataSetChanged();
		if(m.get("type").equals("2")){
			// Only the date string is passed to the detail screen.
			Intent i = new Intent();
			i.putExtra("date", m.get("date"));
			i.setClass(getActivity(),FoodPurchaseDetailsActivity.class);
			startActivity(i);
		}
	}
	
}
