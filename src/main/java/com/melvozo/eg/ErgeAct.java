/*
 * Shows a categorised list of audio and video items that the server returns. gettitledata fetches
 * the categories first and builds one button per category. Only after that does it call getList
 * for page 1 of the first category. getList appends each page of up to 10 items to list. ErgeAda
 * holds the same list object and draws it in the XListView. Pull-to-refresh, load-more and
 * category taps all reset or advance listNum and typeNum before calling getList again. A row tap
 * opens or closes that row's action panel, and lvClickNum and isshow track which panel is open.
 */
package com.melvozo.eg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PubF;
import com.lj.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErgeAct extends MyBaseActivity implements XListView.IXListViewListener{
	private TextView back;
	private LinearLayout titleLay;
	private XListView lv;
	/**
	 * ErgeAda is given this same List instance, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	private List<Map<String , String >> list = new ArrayList<Map<String,String>>();
	private ErgeAda ada;
	/**
	 * onLoadMore raises it before a request. onRefresh and a category tap reset it to 1.
	 */
	private int listNum = 1;//请求加载的页码
	/**
	 * titleBtns and titlesIds are parallel arrays with one slot per category. Both stay null until
	 * the category request succeeds.
	 */
	private Button[] titleBtns;
	private String [] titlesIds;
	private int typeNum = 0;//当前选中分类的下标
	/**
	 * -100 means no row panel has been opened since the last reset.
	 */
	private int lvClickNum = -100;//上次点击展开的列表位置
	private boolean isshow = false;//listview的布局是否显示
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.erge_act);
		initView();
		// This dialog is closed in getList's onFinish, after the first page request ends, or in
		// gettitledata when the category request fails or lists no category.
		showMyDialog();
		gettitledata();
	}	
	
	 /**
	  * Reads data.total as the category count and takes that many entries from data.rows. If rows
	  * is shorter than total, getJSONObject throws and the catch only closes the dialog. Any
	  * buttons added before that point stay in place.
	  */
	 private void gettitledata() {
		 AsyncHttpClient client = new AsyncHttpClient();
		 String url = HttpUtils.BASEURL+"puzzle/puzzletypeList.do";
		 client.get(url, null, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					super.onStart();
				}
				@Override
				public void onSuccess(JSONObject response) {
					try {
						JSONObject o1 = response.getJSONObject("data");
						int num = o1.getInt("total");
						titleBtns = new Button[num];
						titlesIds = new String[num];
						JSONArray array = o1.getJSONArray("rows");
						for(int i=0;i<num;i++){
							JSONObject o2 = array.getJSONObject(i);
							titlesIds[i] = o2.getString("id");
							titleBtns[i] = new Button(ErgeAct.this);
							// Index 0 gets the selected style, matching typeNum's starting value
							// of 0.
							if(i == 0){
								titleBtns[i].setBackgroundResource(R.drawable.egbtn1);
								titleBtns[i].setTextColor(Color.WHITE);
							}else {
								titleBtns[i].setBackgroundResource(R.drawable.egbtn2);
								titleBtns[i].setTextColor(Color.parseColor("#85ba51"));
							}
							titleBtns[i].setText(o2.getString("typename"));
							titleBtns[i].setTextSize(15);
							// Width 0 with weight 1 splits the bar evenly, so 4 categories each
							// take a quarter of it.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
							titleLay.addView(titleBtns[i], params);
							titleBtns[i].setOnClickListener(new TitleListener(i));
						}
						// This must run after titlesIds is filled, because getList reads
						// titlesIds[typeNum]. With no category there is no list to load.
						if(num == 0){
							closeDiaolg();
							return;
						}
						getList();
					} catch (JSONException e) {
						e.printStackTrace();
						closeDiaolg();
					}
					
				}
				@Override
				public void onFailure(Throwable error,JSONObject errorResponse) {
					error.printStackTrace();
					super.onFailure(error,errorResponse);
					closeDiaolg();
				}
				@Override
				public void onFailure(Throwable error,String content) {
					super.onFailure(error,content);
					closeDiaolg();
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
		 });
	}
	 /**
	  * Requests page listNum of the category titlesIds[typeNum], with 10 rows per page. New rows
	  * are appended and never cleared here, so callers must clear list first when they want a
	  * fresh page 1.
	  */
	 private void getList() {
		RequestParams p = new RequestParams();
		p.put("typeid", titlesIds[typeNum]);
		p.put("page", listNum+"");
		p.put("rows", "10");
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpUtils.BASEURL+"puzzle/puzzleList.do";
		client.get(url, p, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					JSONObject o2 = response.getJSONObject("data");
					JSONArray array = o2.getJSONArray("rows");
					for(int i =0;i<array.length();i++){
						JSONObject o1 = array.getJSONObject(i);
						Map<String , String > map = new HashMap<String  , String >();
						map.put("title", o1.getString("title"));
						map.put("content", o1.getString("content"));
						// The server's path field is stored under the key url, which the play and
						// share buttons read.
						map.put("url", o1.getString("path"));
						map.put("type", o1.getString("type"));
						list.add(map);
					}
					ada.notifyDataSetChanged();
					// A short page marks the end. For example, 7 rows returned turns load-more
					// off, while exactly 10 keeps it on.
					if(array.length()<10){
						lv.setPullLoadEnable(false);
					}else lv.setPullLoadEnable(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error,JSONObject errorResponse) {
				error.printStackTrace();
				super.onFailure(error,errorResponse);
				// a failed load-more asks for the same page next time
				if(listNum > 1)listNum -= 1;
			}
			@Override
			public void onFailure(Throwable error,String content) {
				super.onFailure(error,content);
				if(listNum > 1)listNum -= 1;
			}
			@Override
			public void onFinish() {
				super.onFinish();
				closeDiaolg();
				lv.setRefreshTime(PubF.getTime1());
				lv.stopLoadMore();
				lv.stopRefresh();
			}
		 });
	}	
	private void initView() {
		back = (TextView) findViewById(R.id.textBack);
		titleLay = (LinearLayout) findViewById(R.id.titielay);
		lv = (XListView) findViewById(R.id.listeg);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		ada = new ErgeAda(list,this);
		lv.setAdapter(ada);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				System.err.println("position====>"+position+"     lvClickNum===>"+lvClickNum+"   isshow==>"+isshow);
				// Taps at position 0 do nothing.
				if(position ==0)return;
				LinearLayout lay1 = (LinearLayout) view.findViewById(R.id.erge_lay1);
				// A second tap on the same row toggles its panel. A tap on a different row opens
				// that row's panel and closes the previous one.
				if(position ==lvClickNum){
					if(isshow){
						lay1.setVisibility(View.GONE);
						isshow = false;
					}else {
						lay1.setVisibility(View.VISIBLE);
						isshow = true;
					}
				}else {
					isshow = true;
					lay1.setVisibility(View.VISIBLE);
					if(lvClickNum != -100){
						// child views are indexed from the first visible row, not by list position
						View lastItem = parent.getChildAt(lvClickNum - parent.getFirstVisiblePosition());
						// The child is null when the previous row has scrolled off screen. Its
						// panel is then hidden on its next bind, because getView always sets lay1
						// to GONE.
						if(lastItem != null){
							LinearLayout lay2 =  (LinearLayout) lastItem.findViewById(R.id.erge_lay1);
							lay2.setVisibility(View.GONE);
						}
					}
					lvClickNum = position;
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void onRefresh() {
		list.clear();
		ada.notifyDataSetChanged();
		lvClickNum = -100;
		listNum = 1;
		getList();
	}
	@Override
	public void onLoadMore() {
		listNum += 1;
		getList();
	}	
	/**
	 * Binds each map in the shared list to an erge_item row. getItem returns the position, not the
	 * map.
	 */
	private  class ErgeAda extends BaseAdapter{
		private List<Map<String , String >> list ;
		private Context con;
		public ErgeAda(List<Map<String , String >> list,Context con) {
			super();
			this.list = list;
			this.con = con;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows are safe to rebind, because every field and listener is reset below,
			// including hiding the panel.
			if(convertView == null)convertView = LayoutInflater.from(con).inflate(R.layout.erge_item, null);
			final Map<String,String > m = list.get(position);
			ImageView type = (ImageView) convertView.findViewById(R.id.egtype);
			TextView name = (TextView) convertView.findViewById(R.id.ergename);
			LinearLayout lay1 = (LinearLayout) convertView.findViewById(R.id.erge_lay1);
			RelativeLayout fenxiang = (RelativeLayout) convertView.findViewById(R.id.ergebtn1);
			RelativeLayout bofang = (RelativeLayout) convertView.findViewById(R.id.ergebtn2);
			RelativeLayout xiangqing = (RelativeLayout) convertView.findViewById(R.id.ergebtn3);
			// A type of "0" shows the mp3 icon and any other value shows the mp4 icon. getList
			// always stores type, so m.get("type") is never null here.
			if(m.get("type").equals("0"))type.setImageResource(R.drawable.mp3);
			else type.setImageResource(R.drawable.mp4);
			name.setText(m.get("title"));
			lay1.setVisibility(View.GONE);
			// The listeners are attached again on every bind, so each one captures the map of the
			// row now shown.
			bofang.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the item's url with a VIEW intent, using the same type test to choose
					// the MIME type.
					Intent it = new Intent("android.intent.action.VIEW");  
					 Uri uri = Uri.parse(m.get("url"));  
					 if(m.get("type").equals("0"))it.setDataAndType(uri,"audio/mp3");
					 else it.setDataAndType(uri,"video/mp4");
					 startActivity(it); 
				}
			});
			xiangqing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ErgeAct.this).setTitle("详情")
					 .setMessage(m.get("content"))
					 .setNegativeButton("确定", null)
					 .show();
				}
			});
			fenxiang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					// The share text combines the row's title, content and url with a fixed site
					// line.
					String s = "名称："+m.get("title")+"\n"+"详情："+m.get("content")+"\n"+"链接："+m.get("url")+"\n"+"官网：http://www.official.example";
					intent.putExtra(Intent.EXTRA_TEXT, s);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, getTitle()));
					
				}
			});
			return convertView;
		}
	}
	/**
	 * Switches the list to the category at position. It shows the dialog, resets paging and the
	 * open-row state, restyles all buttons so only this one looks selected, then loads page 1.
	 * getList's onFinish closes the dialog.
	 */
	private class TitleListener implements View.OnClickListener{
		int position ;
		
		public TitleListener(int position) {
			super();
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			showMyDialog();
			listNum = 1;
			typeNum = position;
			lvClickNum = -100;
			list.clear();
			ada.notifyDataSetChanged();
			for(int i =0;i<titlesIds.length;i++){
				if(i == position){
					titleBtns[i].setBackgroundResource(R.drawable.egbtn1);
					titleBtns[i].setTextColor(Color.WHITE);
				}else {
					titleBtns[i].setBackgroundResource(R.drawable.egbtn2);
					titleBtns[i].setTextColor(Color.parseColor("#85ba51"));
				}
			}
			getList();
		}
		
	}
}
