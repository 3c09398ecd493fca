/*
 * Shows one day's student transfer records for the user's school, grouped by class, in an
 * expandable list. The day comes from the "occurdate" Intent extra. onCreate starts an
 * asynchronous GET and attaches the adapter. The success callback walks the returned rows and
 * fills parentList (one class name per group) and childList (that group's row maps) in step. The
 * adapter then reads both lists by the same group position. Only consecutive rows with the same
 * classname fall into one group.
 */
package com.dradedor.attendance;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异动详情
 * 
 */
public class ChangesDetailActivity extends MyBaseActivity implements View.OnClickListener{
	private ScrollView sv;
	private TextView back;
	private ExpandableListView expandableListView;  
    private ExpandableListAdapter adapter;  
    /**
     * parentList and childList must stay the same length: the adapter counts groups with
     * parentList.size() and uses that position to index childList.
     */
    private List<String> parentList = new ArrayList<String>();// 存放一级条目  
    private List<List<Map<String, String>>> childList = new ArrayList<List<Map<String, String>>>();// 存放二级条目 
    /**
     * Holds the classname of the last row seen, and is used to decide whether a row continues the
     * current group. It is kept across responses.
     */
    private String cacheClassname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_changesdetailactivity);
		sv = (ScrollView) this.findViewById(R.id.changesdetail_sv);
		// Starts the screen scrolled to the top.
		sv.smoothScrollTo(0, 0);
		back = (TextView) this.findViewById(R.id.changesdetailactivity_textBack);
		showMyDialog();
		// The date is read from the launching Intent, and the request runs asynchronously while
		// the rest of onCreate continues.
		getDataFromeServer(Userinfo.getInstance().schoolid,this.getIntent().getStringExtra("occurdate"));		
		expandableListView = (ExpandableListView) findViewById(R.id.changesdetail_list);
		adapter = new ExpandableListAdapter();
		// The success callback calls adapter.notifyDataSetChanged(), so adapter must be assigned
		// before a response is handled.
		expandableListView.setAdapter(adapter);  
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {  
            // 点击时触发的事件  
            @Override  
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {  
                // Returning false lets the list apply its default expand/collapse on a group tap.
                return false;  
            }  
        });
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {  
            // 点击二级条目时触发的事件  
            @Override  
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {  
                // Returning false leaves child taps unhandled; isChildSelectable returns false
                // anyway.
                return false;  
            }  
        });
		back.setOnClickListener(this);
	}
	
	/**
	 * 获取相应的数据，按班级分组
	 */
	private  void getDataFromeServer(String schoolid ,String occurdate){
		RequestParams params = new RequestParams();
		params.put("schoolId", schoolid);
		params.put("occurdate", occurdate);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"schooltransfer/findAllList.do",params,new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error,
							JSONObject errorResponse) {
						// A failure shows nothing to the user; the dialog is still closed in
						// onFinish.
						super.onFailure(error, errorResponse);
					}
					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// When the server sets "success" to false, its "msg" text is shown as
							// a toast and the lists are left unchanged.
							if(response.getBoolean("success")){
								JSONArray ja = response.getJSONArray("data");
								// list1 collects the rows of the class group currently being
								// built.
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo = (JSONObject) ja.opt(i);
									m.put("classname", jo.getString("classname"));
									m.put("studentname", jo.getString("studentname"));
									m.put("detail", jo.getString("detail"));
									m.put("type", jo.getString("type"));
									m.put("bak", jo.getString("bak"));
									// The server key "mobile" is stored as "phone", which is the
									// key getChildView reads.
									m.put("phone", jo.getString("mobile"));
									m.put("listing", jo.getString("listing"));
									// Trace for rows with classnames A, A, B. At i=0, A differs
									// from the cache, so A becomes a group and list1=[r0]. At i=1,
									// A matches, so list1=[r0,r1]. At i=2, B starts a group,
									// [r0,r1] is flushed, and list1=[r2], which the last-row check
									// flushes too. The result is 2 groups.
									if(jo.getString("classname").equals(cacheClassname)){
										list1.add(m);
									}else{
										cacheClassname = jo.getString("classname");
										parentList.add(jo.getString("classname"));
										// At i=0, list1 is only the empty starting list, so
										// flushing it would add a group with no header.
										if(i!=0){
											childList.add(list1);
										}
										list1 = new ArrayList<Map<String, String>>();
										list1.add(m);
									}
									// The last row flushes the group in progress. With zero rows,
									// nothing is added to either list.
									if(i==n-1){
										childList.add(list1);
									}
								}
								adapter.notifyDataSetChanged();
								System.err.println("plist==>"+parentList);
								System.err.println("clist==>"+childList);
							}else{
								Toast.makeText(ChangesDetailActivity.this, response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
								
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
				});
	}



	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
      // Back closes the activity; false is returned for every key.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
		   ChangesDetailActivity.this.finish();
	}
        return false;   
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changesdetailactivity_textBack:
			this.finish();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Reads the activity's parentList and childList directly instead of keeping copies.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter{

		@Override
		public int getGroupCount() {
			return parentList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Groups are identified by position only: getGroup returns the index, getChild returns
			// null, IDs equal positions, and hasStableIds is false.
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(ChangesDetailActivity.this).inflate(R.layout.changesdetail_group_item, null);
			TextView tv1 = (TextView) view.findViewById(R.id.changesdetail_group_item_class);
			TextView tv2 = (TextView) view.findViewById(R.id.changesdetail_group_item_snum);
			tv1.setText(parentList.get(groupPosition));
			// The header shows the group's row count, for example 3 rows gives "异动3人".
			tv2.setText("异动"+childList.get(groupPosition).size()+"人");
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(ChangesDetailActivity.this).inflate(R.layout.changesdetail_child_item, null);
			TextView tv1 = (TextView) view.findViewById(R.id.changesdetail_child_name);
			TextView tv2 = (TextView) view.findViewById(R.id.changesdetail_child_type);
			TextView tv3 = (TextView) view.findViewById(R.id.changesdetail_child_reason);
			TextView tv4 = (TextView) view.findViewById(R.id.changesdetail_child_remarks);
			TextView tv5 = (TextView) view.findViewById(R.id.changesdetail_child_phone);
			TextView tv6 = (TextView) view.findViewById(R.id.changesdetail_child_listing);
			tv1.setText(childList.get(groupPosition).get(childPosition).get("studentname"));
			// A type of "1" is shown as 转出, and any other value is shown as 转进.
			if(childList.get(groupPosition).get(childPosition).get("type").equals("1")){
				tv2.setText("转出");	
			}else{
				tv2.setText("转进");	
			}
			tv3.setText(childList.get(groupPosition).get(childPosition).get("detail"));
			tv4.setText(childList.get(groupPosition).get(childPosition).get("bak"));
			tv5.setText(childList.get(groupPosition).get(childPosition).get("phone"));
			tv6.setText(childList.get(groupPosition).get(childPosition).get("listing"));
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
	}
	
	
	
	
	
}
