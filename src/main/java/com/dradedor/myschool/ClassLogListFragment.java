/*
 * Shows a school's daily logs in a pull-to-refresh list, ten rows per page, and opens the detail
 * screen for a tapped row. getDataFromeServer appends each page's rows to the shared list that the
 * inner adapter draws from. onRefresh and onLoadMore drive those requests, with num holding the
 * last page asked for. A tap first reads the time from a web server on a background thread. The
 * handler then, on the thread that created it, packs the row and that time into an Intent for
 * DialyDetailActivity.
 */
package com.dradedor.myschool;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.PubF;
import com.dradedor.utils.Userinfo;
import com.lj.listview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassLogListFragment extends Fragment implements XListView.IXListViewListener{
	
	private XListView listViewData;
	
	/**
	 * Rows in server order, each a map with id, attr1, createDate, creatorName and dailyTitle; the
	 * adapter reads this same list, so every change must be followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	private ClassLogListAdapter ada;
	private ProgressDialog pd;
	/**
	 * Page number of the latest request; onRefresh resets it to 1, onLoadMore raises it, and a
	 * failed load-more lowers it again.
	 */
	private int num = 1;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Non-cancelable, so the list can't be touched while a page loads; onStart shows it and
		// onFinish dismisses it.
		pd = new ProgressDialog(getActivity());
        pd.setMessage("加载中，请稍候。。。");
        pd.setCancelable(false);
        
        
        imageLoader = ImageLoader.getInstance();
		// Stub, empty-URI and failure images are all empty_photo; images are cached in memory and
		// on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
        
		View messageLayout = inflater.inflate(R.layout.class_log_list_fragem, container, false);
		listViewData = (XListView) messageLayout.findViewById(R.id.listViewData);
		// The first page uses the same paging as onRefresh: page "1", ten rows.
		getDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		ada = new ClassLogListAdapter();
		listViewData.setAdapter(ada);
		// Pull-down refresh is on from the start, but load-more stays off until a page returns a
		// full ten rows.
		listViewData.setPullRefreshEnable(true);
		listViewData.setXListViewListener(this);
		listViewData.setPullLoadEnable(false);
		listViewData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				getTime(position);
			}
		});
		return messageLayout;
	}
	
	/**
	 * Server time in milliseconds from the latest tap, passed on to the detail screen as "lg".
	 */
	private long lg;
	/**
	 * Created as a field, so messages from getTime's thread are handled on the thread that built
	 * the fragment, where starting an Activity is allowed.
	 */
	Handler handler = new Handler(){
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) {
			
			lg = msg.getData().getLong("ld");//网络时间
			
			Intent mIntent = new Intent();
			// 列表头部占一个位置，所以减一
			Map<String, String> m = list.get(msg.getData().getInt("position")-1);
			// attr1 goes out as publishID and createDate as startTime; DialyDetailActivity parses
			// startTime as yyyy-MM-dd HH:mm:ss and compares it with lg.
			mIntent.putExtra("id", m.get("id"));
	        mIntent.putExtra("publishID", m.get("attr1"));
	        mIntent.putExtra("startTime", m.get("createDate"));
	        mIntent.putExtra("lg", lg);
			mIntent.setClass(getActivity(), DialyDetailActivity.class);
			startActivity(mIntent);
		};
	};
	
	/**
	 * Blocking network I/O can't run on the UI thread, so the connection is made on a fresh thread
	 * and only the result crosses over to handler.
	 */
	protected void getTime(final int position) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL("http://www.bjtime.cn");
					URLConnection uc = url.openConnection();
					uc.connect();
					// getDate returns the response's Date header in milliseconds since the epoch,
					// or 0 when the header is absent.
					long ld = uc.getDate();
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putLong("ld", ld);
					bundle.putInt("position", position);
					message.setData(bundle);
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * The arguments are strings because they go straight into the query as schoolId, page and
	 * rows.
	 */
	private void getDataFromeServer(String schoolid ,String page,String rows){
		// 请求参数
				RequestParams requestParams = new RequestParams();
				requestParams.put("schoolId", schoolid);
				requestParams.put("page", page);
				requestParams.put("rows", rows);
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(HttpUtils.BASEURL+"SchoolDaily/findPageList.do", requestParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onStart() {
								super.onStart();
								System.out.println("--------sys---requestParams----->" + requestParams);
								pd.show();
							}

							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								// The user left the screen before the reply came: nothing is left to show it in.
								if (!isAdded()) {
									return;
								}
								System.out.println("-------sys----->"+response);
								try {
									// A reply with success false shows its msg and leaves the list
									// as it was.
									if(response.getBoolean("success")){
									JSONArray ja = response.getJSONObject("data")
											.getJSONArray("rows");
								
									List<Map<String, String>> list1 = new ArrayList<Map<String,String>>();
									Map<String, String> m;
									int n = ja.length();
									for (int i = 0; i < n; i++) {
										m = new HashMap<String, String>();
										JSONObject jo1 = (JSONObject) ja.opt(i);
										m.put("id", jo1.getString("id"));
										// A null attr1 becomes "" so the detail screen always gets
										// a string for publishID.
										if (jo1.isNull("attr1")) {
											m.put("attr1", "");
										} else {
											m.put("attr1", jo1.getString("attr1"));
										}
										m.put("createDate", jo1.getString("createDate"));
										m.put("creatorName", jo1.getString("creatorName"));
										m.put("dailyTitle",
												jo1.getString("dailyTitle"));

										list1.add(m);
									}
									// A page shorter than ten rows is taken as the last one: 23
									// logs load as 10, 10, then 3, and the third reply turns
									// load-more off and shows the no-more-data toast.
									if (list1.size() < 10) {
										listViewData.setPullLoadEnable(false);
										Toast.makeText(getActivity(),
												"没有更多数据", Toast.LENGTH_LONG).show();
									} else {
										listViewData.setPullLoadEnable(true);
									}
									// Rows are appended, not replaced; onRefresh clears the list
									// first so that page 1 starts fresh.
									list.addAll(list1);
									ada.notifyDataSetChanged();
									}else{
										Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable e, String errorResponse) {
								super.onFailure(e, errorResponse);
								// A failed load-more gives its page back, so the next one asks for it again.
								if (!page.equals("1")) {
									num--;
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// The page argument tells which gesture started the request, so
								// the matching XListView header or footer stops spinning; page 1
								// also stamps the refresh time.
								if (page.equals("1")) {
									listViewData.setRefreshTime(PubF.getTime1());
									listViewData.stopRefresh();
								} else {
									listViewData.stopLoadMore();
								}
								pd.dismiss();
							}													
						});
	}
	
	@Override
	public void onRefresh() {
		// The list is cleared and redrawn before the request, so the old rows vanish at once.
		list.clear();
		ada.notifyDataSetChanged();
		num =1;
		getDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
	}

	@Override
	public void onLoadMore() {
		// After pages 1 and 2, num becomes 3 and "3" is requested.
		num ++;
		getDataFromeServer(Userinfo.getInstance().schoolid, num+"", "10");
	}
	
	/**
	 * Lets code outside the fragment reload from page 1.
	 */
	public void updataView(){
		onRefresh();
	}

	private class ClassLogListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so both texts are set on every call to replace the
			// values of the row it showed before.
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.class_log_item_fragmnt,null);
			}
			Map<String, String> m = list.get(position);
			TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			TextView textViewUserName = (TextView) convertView.findViewById(R.id.textViewUserName);
			
			textViewTitle.setText(m.get("dailyTitle"));
			textViewUserName.setText("发布者:"+m.get("creatorName"));
			
			return convertView;
		}
		
	}
}
