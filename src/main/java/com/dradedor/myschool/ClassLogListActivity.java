/*
 * Form for submitting a daily school log, made of attendance counts, free event text and a date
 * chosen from a calendar picker. onCreate reads the user id and school headcount from the Userinfo
 * singleton, prefills today's date and the headcount, and wires up the date picker. The commit
 * button checks the four counts against the headcount before posting everything to
 * SchoolDaily/save.do. On a successful save the activity returns result code 2220 to its caller
 * and closes; otherwise it stays open and shows a toast.
 */
package com.dradedor.myschool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.lanbezo.calnorex.constom.DefaultDialogBuilder;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassLogListActivity extends MyBaseActivity implements
		View.OnClickListener {

	private TextView textBack;
	private TextView textViewDate;
	private TextView textCommit;
	private EditText editClassNum;
	private EditText editWorkNum;
	private EditText editIllNum;
	private EditText editAffairNum;
	private EditText editLateNum;
	private EditText editEvent;
	private AlertDialog theDialog;
	private DefaultDialogBuilder ib;
	private String uid;
	private String schoolnum;
	private CalendarPickerView dialogView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitle(this);
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the form first appears, even though the form is made
		// of edit fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_class_log_list);
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		uid = Userinfo.getInstance().userid;
		schoolnum = Userinfo.getInstance().schoolnum;
		textViewDate = (TextView) findViewById(R.id.log_textViewDate);
		editWorkNum = (EditText) findViewById(R.id.log_editWorkNum);
		editIllNum = (EditText) findViewById(R.id.log_editIllNum);
		editAffairNum = (EditText) findViewById(R.id.log_editAffairNum);
		editLateNum = (EditText) findViewById(R.id.log_editLateNum);
		editClassNum = (EditText) findViewById(R.id.log_editClassNum);
		editEvent = (EditText) findViewById(R.id.log_editEvent);

		textCommit = (TextView) findViewById(R.id.log_textCommit_log);
		textCommit.setOnClickListener(this);

		// The default log date is today, formatted yyyy-MM-dd to match what the picker writes and
		// what is sent as dailytitle.
		textViewDate.setText(getStringDate());

		textViewDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 显示日期控件，开始
				Calendar nextYear = Calendar.getInstance();
				// The picker spans one year back to one year ahead of now and opens on today.
				nextYear.add(Calendar.YEAR, 1);
				Calendar lastYear = Calendar.getInstance();
				lastYear.add(Calendar.YEAR, -1);
				// A fresh picker and dialog are built on every tap, so dialogView and theDialog in
				// the button handler always refer to the ones just shown.
				dialogView = (CalendarPickerView) getLayoutInflater().inflate(
						R.layout.datedialog, null, false);
				dialogView.init(lastYear.getTime(), nextYear.getTime())
						.withSelectedDate(new Date());

				theDialog = new AlertDialog.Builder(ClassLogListActivity.this)
						.setTitle("选择日志日期")
						.setView(dialogView)
						.setNeutralButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Date selectDate = dialogView
										.getSelectedDate();
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy-MM-dd");
								String dateString = formatter
										.format(selectDate);

								// 判定日期是否合理
								try {
									// Formatting and then parsing drops the time of day, so the
									// chosen day becomes its own midnight.
									Date selectedDay = formatter
											.parse(dateString);
									Date today = new Date();
									// A day is accepted when its midnight is not after now, so
									// today and earlier days pass. Tomorrow's midnight still lies
									// ahead of the current time and is rejected.
									if (today.getTime()
											- selectedDay.getTime() >= 0) {
										textViewDate.setText(dateString);
										// mShowing is the Dialog field that dismiss checks. The
										// button dismisses the dialog automatically after this
										// handler returns, so restoring the field to true here
										// lets cancel actually close the picker.
										Field field = theDialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为true，表示对话框已显示
										field.set(theDialog, true);
										theDialog.cancel();
									} else {

										Toast.makeText(
												ClassLogListActivity.this,
												"您选的日期还没到，请重新选择", Toast.LENGTH_LONG)
												.show();
										// Setting mShowing to false makes the automatic dismiss
										// after this click do nothing, so the picker stays open
										// for another choice.
										Field field = theDialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为false，表示对话框已关闭
										field.set(theDialog, false);

									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						})
						.create();

				theDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								// Runs only after show, so the calendar can adjust to the dialog's
								// real size.
								dialogView.fixDialogDimens();
							}
						});
				theDialog.show();
				// 显示日期控件结束

			}
		});

		// The class-number field shows the school headcount that the four counts must add up to.
		editClassNum.setText(String.valueOf(schoolnum));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;

		case R.id.log_textCommit_log:
			// Counts are trimmed. An empty count stops the submit with a toast naming the missing
			// field, and break leaves the switch without posting.
			String editWorkNumString = editWorkNum.getText().toString().trim();
			String editIllNumString = editIllNum.getText().toString().trim();
			String editAffairNumString = editAffairNum.getText().toString()
					.trim();
			String editLateNumString = editLateNum.getText().toString().trim();
			String editEventString = editEvent.getText().toString().trim();
			if (editWorkNumString.length() == 0) {
				Toast.makeText(ClassLogListActivity.this, "请输入出勤人数", Toast.LENGTH_SHORT).show();
				break;
			}
			if (editIllNumString.length() == 0) {
				Toast.makeText(ClassLogListActivity.this, "请输入病假人数", Toast.LENGTH_SHORT).show();
				break;
			}
			if (editAffairNumString.length() == 0) {
				Toast.makeText(ClassLogListActivity.this, "请输入事假人数", Toast.LENGTH_SHORT).show();
				break;
			}
			if (editLateNumString.length() == 0) {
				Toast.makeText(ClassLogListActivity.this, "请输入迟到人数", Toast.LENGTH_SHORT).show();
				break;
			}

			// The four counts must sum to the headcount. With schoolnum 40, counts of 35, 2, 1 and
			// 2 pass, while 35, 2, 1 and 1 give 39 and are rejected. The event text may be empty.
			if ((Integer.parseInt(editWorkNumString)
					+ Integer.parseInt(editIllNumString)
					+ Integer.parseInt(editAffairNumString) + Integer
					.parseInt(editLateNumString)) != Integer
					.parseInt(schoolnum)) {
				Toast.makeText(ClassLogListActivity.this,
						"出勤 病假 事假 迟到 人数总和必需等于学校总人数", Toast.LENGTH_SHORT).show();
				break;
			}
			// The selected date text is sent as the log title.
			getSubmitDataFromeServer(uid, Userinfo.getInstance().schoolid,
					editEventString, editWorkNumString, editIllNumString,
					editAffairNumString, editLateNumString,
					textViewDate.getText().toString());
			break;

		default:
			break;
		}
	}

	private void getSubmitDataFromeServer(String userid, String schoolid,
			String dailycontent, String attnum, String sicknum,
			String casualnum, String latenum, String dailytitle) {
		RequestParams requestParams = new RequestParams();

		requestParams.put("userid", userid);
		// The school id is sent under the recordId key.
		requestParams.put("recordId", schoolid);
		requestParams.put("dailycontent", dailycontent);
		requestParams.put("attnum", attnum);
		requestParams.put("sicknum", sicknum);
		requestParams.put("casualnum", casualnum);
		requestParams.put("latenum", latenum);
		requestParams.put("dailytitle", dailytitle);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(
				HttpUtils.BASEURL + "SchoolDaily/save.do",
				requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// The server reports the outcome in a success flag and gives a msg
							// text, shown to the user, when that flag is false.
							if (response.getBoolean("success")) {
								Toast.makeText(ClassLogListActivity.this,
										"成功添加校务日志", Toast.LENGTH_SHORT).show();
								// Result code 2220 tells the calling screen that a log was added.
								setResult(2220);
								finish();
							} else {
								Toast.makeText(ClassLogListActivity.this,
										response.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						Toast.makeText(ClassLogListActivity.this,
								"操作失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}
				});
	}

	/**
	 * Today's date as yyyy-MM-dd in the device's default time zone.
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(currentTime);
	}

}
