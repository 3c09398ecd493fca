/*
 * Shows one student's health-check entry from the fields its caller puts in the Intent. The title,
 * name, detail, phone and temperature views are filled in. sort, maxsort, examinedate and
 * studentid are kept in fields. The status images are set from the student's situationtype.
 */
package com.dradedor.healthcheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.MyBaseActivity;

public class HealthCheckEditAct extends MyBaseActivity{
    private TextView back;
    private TextView titleText;
    private TextView nameTextView;
    private EditText reasonEdit;
    private EditText tempetureEdit;
    private EditText phoneEdit;


    private int nowZT=1;
    private String date;
    private String studentid;

    private int type;
    //最大的sort
    private int maxsort;
    private String id;
    private ImageView imgone;
    private ImageView imgtwo;
    private ImageView imgthree;
    private int sort=0;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setNoTitle(this);
        setContentView(R.layout.layout_healthchecksudentdetail);
        titleText=(TextView)findViewById(R.id.hctitle);
        nameTextView=(TextView)findViewById(R.id.hc_name);
        back=(TextView)findViewById(R.id.hcBack1);
        reasonEdit=(EditText)findViewById(R.id.hc_ztdetail3);
        tempetureEdit=(EditText)findViewById(R.id.hc_tem);
        phoneEdit=(EditText)findViewById(R.id.hc_phone);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Intent i=getIntent();
        // type is read as an int; a missing extra gives 0, which takes the afternoon title just as
        // 2 does.
        type=i.getIntExtra("type",0);
        if(type==1){
            titleText.setText(i.getStringExtra("time")+i.getStringExtra("class_name")+"晨检");
        }else {
            titleText.setText(i.getStringExtra("time")+i.getStringExtra("class_name")+"午检");
        }
        nameTextView.setText(i.getStringExtra("studentName"));
        reasonEdit.setText(i.getStringExtra("detail"));
        phoneEdit.setText(i.getStringExtra("mobile"));
        // The temperature extra must be present; a value of "0" leaves the field empty.
        if(i.getStringExtra("temperature").equals("0")){
            tempetureEdit.setText("");
        }else{
            tempetureEdit.setText(i.getStringExtra("temperature"));
        }
        // sort and situationtype must be integer strings, or parseInt throws.
        sort=Integer.parseInt(i.getStringExtra("sort"));
        // -10 is used when no maxsort is passed, which keeps it apart from the caller's 0 for no
        // sort found.
        maxsort=i.getIntExtra("maxsort",-10);
        // Shifted down by one: "2" gives 1 and marks imgtwo, and "3" gives 2 and marks imgthree.
        // "1" gives 0 and matches no case, so both images stay as laid out.
        int zt=Integer.parseInt(i.getStringExtra("situationtype"))-1;
        date=i.getStringExtra("examinedate");
        studentid=i.getStringExtra("studentid");

        imgtwo=(ImageView)findViewById(R.id.check_imgshow_two);
        imgthree=(ImageView)findViewById(R.id.check_imgshow_three);
        switch (zt){
            case 1:imgtwo.setImageResource(R.drawable.check_one);break;
            case 2:imgthree.setImageResource(R.drawable.check_one);break;
        }
    }


}
