/*
 * Shows one class's morning or afternoon health check for a single date. The launching Intent
 * supplies examinetype, time, class_name and classid. getList sends these with the user id to
 * examine/findPageList.do. The reply refills the list that the grid adapter shares, leaving out
 * students whose situationtype is "1", while the normal, abnormal and absent totals come from the
 * reply's examineMap. While parsing, the highest sort seen is kept in maxSort, and tapping a
 * student hands that value and the student's fields to HealthCheckEditAct.
 */
package com.dradedor.healthcheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 晨检或者午检公用页面
 */
public class HealthCheckClassDetailActivity extends MyBaseActivity {

    /**
     * Check kind from the "examinetype" extra: "1" means morning, and any other value is treated
     * as afternoon.
     */
    private String type;
    private HealthCheckClassDetailAda ada;
    private TextView back;
    private TextView title;
    private GridView gv;
    /**
     * Backing list shared by reference with the grid adapter; getList clears and refills it in
     * place, so the adapter must keep this same instance.
     */
    private List<Map<String,String>> list;
    private TextView zc;
    private TextView yc;
    private TextView qq;
    //最大的sort
    private int maxSort=0;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setNoTitle(this);
        setContentView(R.layout.layout_healthcheckclassdetail);
        // The progress dialog stays up until the request started in getList fails or finishes.
        showMyDialog();
        type=getIntent().getStringExtra("examinetype");
        back=(TextView)findViewById(R.id.healthcheckclassdetail_textBack);
        title=(TextView)findViewById(R.id.healthcheckclassdetail_title);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // examinetype must be present, since equals is called on it.
        if(type.equals("1")){
            title.setText(getIntent().getStringExtra("time")+" "+getIntent().getStringExtra("class_name")+"晨检");
        }else{
            title.setText(getIntent().getStringExtra("time")+" "+getIntent().getStringExtra("class_name")+"午检");
        }
        gv=(GridView)findViewById(R.id.healthcheckclassdetail_grid);
        zc=(TextView)findViewById(R.id.healthcheckclassdetail_normal);
        yc=(TextView)findViewById(R.id.healthcheckclassdetail_abnormal);
        qq=(TextView)findViewById(R.id.healthcheckclassdetail_absence);
        list=new ArrayList<Map<String, String>>();
        // The request is asynchronous, so its reply is handled after the adapter below is created
        // and attached, and notifyDataSetChanged then finds ada set.
        getList();
        ada=new HealthCheckClassDetailAda(list,this);
        gv.setAdapter(ada);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A GridView has no header rows, so the position indexes list directly.
                Map<String,String> m=list.get(position);
                Intent i=new Intent(HealthCheckClassDetailActivity.this,HealthCheckEditAct.class);
                // Highest sort other than 999 among the loaded students, or 0 if none was found.
                i.putExtra("maxsort",maxSort);
                // HealthCheckEditAct reads the type as an int
                i.putExtra("type","1".equals(type)?1:2);
                i.putExtra("examinedate",m.get("examinedate"));
                i.putExtra("studentid",m.get("studentid"));
                i.putExtra("situationtype",m.get("situationtype"));
                i.putExtra("studentName",m.get("studentName"));
                i.putExtra("class_name",getIntent().getStringExtra("class_name"));
                i.putExtra("time",getIntent().getStringExtra("time"));
                i.putExtra("temperature",m.get("temperature"));
                i.putExtra("detail",m.get("detail"));
                i.putExtra("sort",m.get("sort"));
                i.putExtra("id",m.get("id"));
                i.putExtra("mobile",m.get("mobile"));
                startActivityForResult(i, 1234);
            }
        });
    }

    //异常、正常、缺勤人数
    private int yccount;
    private int zccount;
    private int qqcount;
    /**
     * Builds the query from the Intent extras and the signed-in user, then on success rebuilds
     * list, maxSort and the three totals.
     */
    private void getList(){
        RequestParams requestParams=new RequestParams();
        requestParams.put("examinetype",type);
        System.out.println("---type--->>>" + type);
        requestParams.put("examinedate",getIntent().getStringExtra("time"));
        System.out.println("---examinedate---" + getIntent().getStringExtra("time"));
        requestParams.put("classid",getIntent().getStringExtra("classid"));
        System.out.println("---classid---" + getIntent().getStringExtra("classid"));
        requestParams.put("userid", Userinfo.getInstance().userid);
        AsyncHttpClient client=new AsyncHttpClient();
        client.get(HttpUtils.BASEURL+"examine/findPageList.do",requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                closeDiaolg();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                closeDiaolg();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                System.out.println("amre===>"+response);
                try{
                    boolean result=response.getBoolean("success");
                    if(result){
                        JSONObject data=response.getJSONObject("data");
                        JSONArray ja=data.getJSONArray("list");
                        // Cleared only once the reply reports success, so a failed request leaves
                        // the grid as it was.
                        list.clear();
                        int n=ja.length();
                        for(int i=0;i<n;i++){
                            JSONObject jo=ja.optJSONObject(i);
                            Map<String,String> m=new HashMap<String, String>();
                            m.put("studentid",jo.getString("studentid"));
                            m.put("examinedate",jo.getString("examinedate"));
                            m.put("situationtype",jo.getString("situationtype"));
                            m.put("studentName",jo.getString("studentName"));
                            m.put("temperature",jo.getString("temperature"));
                            m.put("detail",jo.getString("detail"));
                            m.put("mobile",jo.getString("mobile"));
                            m.put("sort",jo.getString("sort"));
                            m.put("fileid",jo.getString("fileid"));
                            m.put("id", jo.getString("id"));
                            // sort must be an integer string. 999 is left out of the maximum; e.g.
                            // sorts 3, 999 and 7 give maxSort 7. maxSort is never lowered, so a
                            // reload can only raise it.
                            int cacheSort=Integer.parseInt(jo.getString("sort"));
                            if(cacheSort!=999){
                                if(cacheSort>maxSort){
                                    maxSort=cacheSort;
                                }
                            }
                            // Students with situationtype "1" are dropped from the grid, yet their
                            // sort still counts toward maxSort above and they are included in the
                            // totals from examineMap.
                            if(!jo.getString("situationtype").equals("1")) {
                                list.add(m);
                            }
                        }
                        // The totals are read from the server's summary rather than counted from
                        // list, so they include the students hidden from the grid.
                        JSONObject map=data.getJSONObject("examineMap");
                        ada.notifyDataSetChanged();
                        zccount=map.getInt("okcount");
                        yccount=map.getInt("yccount");
                        qqcount=map.getInt("qqcount");
                        zc.setText("正常"+zccount+"人");
                        qq.setText("缺勤"+qqcount+"人");
                        yc.setText("异常"+yccount+"人");
                    }else{
                        // When success is false the server's msg is shown, and the grid and totals
                        // keep their previous values.
                        Toast.makeText(HealthCheckClassDetailActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        });
    }
    /**
     * Passes every key on unchanged, so Back behaves as in MyBaseActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
