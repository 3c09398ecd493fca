/*
 * Lists the school's afternoon checks (examinetype "2") by date, ten rows per page, each with
 * expected, normal, abnormal and absent counts. The fragment's list backs the inner adapter, and
 * getDataFromeServer appends each page to it. Pull-to-refresh clears the list and requests page 1,
 * while load-more advances num and requests the next page. The page string decides whether the
 * refresh header or the load-more footer is stopped, and a failed later page steps num back.
 * Tapping a row opens HealthCheckAllClassActivity for that date.
 */
package com.dradedor.healthcheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卫生检查下午验证
 */
public class HealthCheckPMFragment extends Fragment implements XListView.IXListViewListener{

    private XListView hc_list;
    private HealthCheckPMAdapter pmadpter;
    private ProgressDialog pd;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One non-cancelable dialog is shown in onStart and dismissed in onFinish of every
        // request.
        pd=new ProgressDialog(getActivity());
        pd.setMessage("加载中，请稍候。。");
        pd.setCancelable(false);
        View messageLayout = inflater.inflate(R.layout.layout_healthcheck_pm,container,false);
        hc_list=(XListView)messageLayout.findViewById(R.id.hc_pm_list);
        // Called before the adapter is set; the reply arrives asynchronously, after setAdapter
        // below.
        getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
        pmadpter=new HealthCheckPMAdapter();
        hc_list.setAdapter(pmadpter);
        hc_list.setPullRefreshEnable(true);
        hc_list.setXListViewListener(this);
        // Load-more stays off until a page comes back with at least 10 rows.
        hc_list.setPullLoadEnable(false);
        hc_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent();
                // XListView puts its refresh header at position 0, so the tapped row is list entry
                // position - 1. The date goes out under "data" and the check type as the string
                // "2".
                i.putExtra("data",list.get(position-1).get("time"));
                i.putExtra("examinetype", "2");
                i.setClass(getActivity(), HealthCheckAllClassActivity.class);
                startActivity(i);
            }
        });
        return messageLayout;
    }

    //日期,应检,正常,异常,缺勤
    private List<Map<String,String>> list=new ArrayList<Map<String, String>>();
    /**
     * page is final so the callbacks can tell a refresh ("1") from a later page; rows must stay
     * "10" to match the size test in onSuccess.
     */
    private void getDataFromeServer(String schoolId,final String page,String rows){
        RequestParams requestParams=new RequestParams();
        requestParams.put("schoolId", schoolId);
        requestParams.put("page", page);
        requestParams.put("rows", rows);
        requestParams.put("examinetype", "2");
        AsyncHttpClient client=new AsyncHttpClient();
        client.get(HttpUtils.BASEURL+"examine/schoolpageList.do", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                // A failed load-more gives its page back, so the next one asks for it again.
                if(!page.equals("1")){
                    num--;
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Page 1 comes from the first load or a refresh, so the refresh header is stamped
                // and stopped; later pages stop the load-more footer.
                if(page.equals("1")){
                    hc_list.setRefreshTime(PubF.getTime1());
                    hc_list.stopRefresh();
                }else{
                    hc_list.stopLoadMore();
                }
                pd.dismiss();
            }

            @Override
            public void onStart() {
                super.onStart();
                pd.show();
            }
            //日期,应检,正常,异常,缺勤
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // The user left the screen before the reply came: nothing is left to show it in.
                if(!isAdded()){
                    return;
                }
                try{
                    boolean result=response.getBoolean("success");
                    if(result){
                        JSONObject data=response.getJSONObject("data");
                        // Server keys map as acount to should, bcount to normal, dcount to
                        // abnormal and ccount to absence; a row with dcount 2 and ccount 1 shows 2
                        // abnormal and 1 absent.
                        JSONArray ja=data.getJSONArray("rows");
                        List<Map<String,String>> list1=new ArrayList<Map<String, String>>();
                        int n=ja.length();
                        for(int i=0;i<n;i++){
                            Map<String,String> m=new HashMap<String, String>();
                            JSONObject itemJson=(JSONObject)ja.opt(i);
                            m.put("time",itemJson.getString("examinedate"));
                            m.put("should",itemJson.getString("acount"));
                            m.put("normal",itemJson.getString("bcount"));
                            m.put("abnormal",itemJson.getString("dcount"));
                            m.put("absence",itemJson.getString("ccount"));
                            list1.add(m);
                        }
                        // A short page means the end: 7 rows turn load-more off with a toast,
                        // while exactly 10 keep it on, so the toast only comes when a following
                        // page returns fewer.
                        if(list1.size()<10){
                            hc_list.setPullLoadEnable(false);
                            Toast.makeText(getActivity(),"没有更多数据",Toast.LENGTH_LONG).show();
                        }else{
                            hc_list.setPullLoadEnable(true);
                        }
                        // Pages are appended in arrival order; only onRefresh clears the list.
                        list.addAll(list1);
                        pmadpter.notifyDataSetChanged();
                    }else{
                        // Same step back as in onFailure, so the next load-more asks for this page
                        // again.
                        if(!page.equals("1")){
                            num--;
                        }
                        Toast.makeText(getActivity(),response.getString("msg"),Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The list empties at once and stays empty until page 1 returns.
        list.clear();
        pmadpter.notifyDataSetChanged();
        num=1;
        getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
    }
    /**
     * Number of the last page requested; it starts at 1 for the page loaded in onCreateView.
     */
    private int num=1;
    @Override
    public void onLoadMore() {
        // Raised before the request, so from num 1 this asks for page 2.
        num++;
        getDataFromeServer(Userinfo.getInstance().schoolid,num+"","10");
    }

    public class HealthCheckPMAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed through getItem or getItemId; getView and the click listener
            // read list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView= LayoutInflater.from(getActivity()).inflate(R.layout.layout_healthcheck_item,null);
            }
            TextView date=(TextView)convertView.findViewById(R.id.healthcheck_item_date);
            TextView should=(TextView)convertView.findViewById(R.id.healthcheck_item_should);
            TextView normal=(TextView)convertView.findViewById(R.id.healthcheck_item_normal);
            TextView abnormal=(TextView)convertView.findViewById(R.id.healthcheck_item_abnormal);
            TextView absence=(TextView)convertView.findViewById(R.id.healthcheck_item_absence);
            Map<String,String> m=list.get(position);
            date.setText(m.get("time"));
            should.setText(m.get("should"));
            normal.setText(m.get("normal"));
            abnormal.setText(m.get("abnormal"));
            absence.setText(m.get("absence"));
            return convertView;
        }
    }
}
