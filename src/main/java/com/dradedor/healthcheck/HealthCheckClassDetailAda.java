/*
 * Grid adapter that draws each student in the list it is given as a photo, a coloured status label
 * and a name. It holds the caller's list rather than a copy, so the owner edits that list and then
 * calls notifyDataSetChanged. The photo URL is HttpUtils.IMAGE_DOWN followed by the entry's
 * fileid, loaded through the shared ImageLoader with one set of display options built in the
 * constructor.
 */
package com.dradedor.healthcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class HealthCheckClassDetailAda extends BaseAdapter implements AdapterView.OnItemClickListener{

    private List<Map<String,String>> list;
    private Context con;
    private DisplayImageOptions options;
    public HealthCheckClassDetailAda(List<Map<String, String>> list, Context con) {
        this.list = list;
        this.con = con;
        // Shows empty_photo while loading, for an empty URI and on failure, and caches in memory
        // and on disc; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entry map; callers read the list instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String,String> m=list.get(position);
        // Recycled cells are reused, so every view below is set again on each call.
        if(convertView==null){
            convertView= LayoutInflater.from(con).inflate(R.layout.healthcheckdetail_item, null);
        }
        ImageView headimg=(ImageView)convertView.findViewById(R.id.hchead_pic);
        TextView ztText=(TextView)convertView.findViewById(R.id.hchead_zt);
        TextView nameText=(TextView)convertView.findViewById(R.id.hchead_name);
        ImageLoader.getInstance().displayImage(HttpUtils.IMAGE_DOWN+m.get("fileid"), headimg, options);
        // situationtype "1" is labelled normal in green, "2" absent, and any other value abnormal.
        if(m.get("situationtype").equals("1")){
            ztText.setText("正常");
            ztText.setBackgroundColor(Color.parseColor("#09f709"));
        }else if(m.get("situationtype").equals("2")){
            ztText.setText("缺勤");
            ztText.setBackgroundColor(Color.parseColor("#6c3f3f"));
        }else{
            ztText.setText("异常");
            ztText.setBackgroundColor(Color.parseColor("#999911"));
        }
        nameText.setText(m.get("studentName"));
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
