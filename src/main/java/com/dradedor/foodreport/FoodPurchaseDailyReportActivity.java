/*
 * Collects a single food purchase record and posts it to the server. getType fetches the school's
 * purchase types into the spinner with a placeholder at index 0, and the spinner listener copies
 * the chosen name and id into type and typeID. A calendar dialog sets date and refuses days after
 * today, while text watchers on price and quantity keep the total label equal to their product.
 * The save button checks type, title, date, price, unit and quantity in that order, and save()
 * then posts every field, setting result 1000 and closing when the server reports success.
 */
package com.dradedor.foodreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPurchaseDailyReportActivity extends MyBaseActivity {
	private TextView back;
	private TextView saveView;
	private TextView dateView;
	private TextView totalPriceText;
	private Spinner typeSpinner;
	private CheckBox hasreceiptCB;
	private EditText supplierEdit;
	private EditText supplierQuEdit;
	private EditText purchaserEdit;
	private EditText signerEdit;
	private EditText priceEdit;
	private EditText unitEdit;
	private EditText numEdit;
	private EditText remarkEdit;
	private EditText titleEdit;
	private String type;
	/**
	 * Sent as purchaseType; it stays null until the spinner first reports a selection, and save is
	 * refused while it is null.
	 */
	private String typeID;
	/**
	 * types and typeIDs are parallel arrays filled by getType, so one spinner position indexes
	 * both.
	 */
	private String[] types;
	private String[] typeIDs;
	/**
	 * Holds the confirmed day as yyyy-MM-dd; it is null until a day that is not in the future has
	 * been accepted.
	 */
	private String date;
	private AlertDialog theDialog;
	private CalendarPickerView dialogView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setNoTitle(this);
		setContentView(R.layout.layout_foodpurchasedailyreport);
		back = (TextView) this
				.findViewById(R.id.textBack_foodpurchasedailyreport);
		saveView = (TextView) this.findViewById(R.id.foodreport_save);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FoodPurchaseDailyReportActivity.this.finish();

			}
		});
		typeSpinner = (Spinner) this.findViewById(R.id.foodreport_type);
		dateView = (TextView) this.findViewById(R.id.foodreport_date);
		totalPriceText = (TextView) this.findViewById(R.id.foodreport_totalPrice);
		hasreceiptCB = (CheckBox) this
				.findViewById(R.id.foodreport_hasreceipt);
		supplierEdit = (EditText) this.findViewById(R.id.foodreport_supplier);
		supplierQuEdit = (EditText) this
				.findViewById(R.id.foodreport_supplierQu);
		purchaserEdit = (EditText) this.findViewById(R.id.foodreport_purchaser);
		signerEdit = (EditText) this.findViewById(R.id.foodreport_signer);
		priceEdit = (EditText) this.findViewById(R.id.foodreport_price);
		unitEdit = (EditText) this.findViewById(R.id.foodreport_unit);
		numEdit = (EditText) this.findViewById(R.id.foodreport_num);
		remarkEdit = (EditText) this.findViewById(R.id.foodreport_remark);
		titleEdit = (EditText) this.findViewById(R.id.foodreport_title);
		
		// The request is asynchronous, so the spinner has no adapter, and fires no selection,
		// until the reply arrives.
		getType();
		
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				type = types[position];
				typeID = typeIDs[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Falls back to the placeholder id, which the save check treats as no type chosen.
				typeID = typeIDs[0];
			}
		});
		
		hasreceiptCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Only the label changes here; save() reads isChecked() and sends "1"
							// or "0".
							hasreceiptCB.setText("有");
						} else {
							hasreceiptCB.setText("无");
						}

					}
				});
		
		
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The picker spans one year back to one year ahead with today preselected; future
				// days are still rejected when the dialog is confirmed.
				Calendar nextYear = Calendar.getInstance();
				nextYear.add(Calendar.YEAR, 1);
				Calendar lastYear = Calendar.getInstance();
				lastYear.add(Calendar.YEAR, -1);

				dialogView = (CalendarPickerView) getLayoutInflater().inflate(
						R.layout.datedialog, null, false);
				dialogView.init(lastYear.getTime(), nextYear.getTime())
						.withSelectedDate(new Date());
				theDialog = new AlertDialog.Builder(FoodPurchaseDailyReportActivity.this)
						.setTitle("选择采购日期")
						.setView(dialogView)
						.setNeutralButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Date selectDate = dialogView
												.getSelectedDate();
										SimpleDateFormat formatter = new SimpleDateFormat(
												"yyyy-MM-dd");
										String dateString = formatter
												.format(selectDate);
										try {
											// Formatting and then parsing drops the time of day,
											// so selectedDay is midnight of the chosen day; today
											// or any earlier day gives a difference of zero or
											// more, while tomorrow gives a negative one.
											Date selectedDay = formatter
													.parse(dateString);
											Date now = new Date();
											if (now.getTime()
													- selectedDay.getTime() >= 0) {
												// 对话框不会自动消失，设置对话框的mShowing属性已达到手动控制dialog的消失
												dateView.setText(dateString);
												date = dateString;
												Field field = theDialog
														.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												// 将mShowing变量设为true，使对话框可以被关闭

												field.set(theDialog, true);
												theDialog.cancel();
											} else {
												showToast("您选的日期还没到，请重新选择");
												// Marking the dialog as not showing makes the close
												// that follows the button click skip it, so the
												// dialog stays open for another choice.
												Field field = theDialog
														.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												// 将mShowing变量设为false，表示对话框已关闭

												field.set(theDialog, false);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}).create();
				theDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						// Called once the dialog is on screen, so the picker's dimensions are
						// adjusted after its window exists.
						dialogView.fixDialogDimens();

					}
				});
				theDialog.show();

			}
		});
		
		priceEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//删除多余输入的字（不会显示出来）  
				String temp = s.toString();  
				int posDot = temp.indexOf(".");  
				// Trims extra decimals one at a time: "12.345" has its dot at 2 and three digits
				// after it, so the character at 5 is removed, giving "12.34"; the edit triggers
				// this watcher again. A leading dot, as in ".555", gives posDot 0 and is not
				// trimmed.
				if (posDot > 0 && temp.length() - posDot - 1 > 2){  
					s.delete(posDot + 3, posDot + 4);  
				}  
				// The total is only recomputed when both price and quantity hold text. Clearing
				// the price, or leaving a lone ".", clears the total.
				if (numEdit.getText().toString().equals("") || numEdit.getText().toString().equals(".")) {
					return;
				}
				if (temp.equals("") || temp.equals(".")) {
					totalPriceText.setText("");
				}else {
					
					// BigDecimal keeps the product exact: "2.50" times "3" shows "7.50".
					BigDecimal unitPrice = new BigDecimal(s.toString());
					BigDecimal num = new BigDecimal(numEdit.getText().toString());
					totalPriceText.setText(unitPrice.multiply(num).toString());
				}
			}
		});
		
		numEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A quantity of exactly "0" is cleared at once; clearing re-enters the watcher
				// with empty text, which clears the total if a price is set.
				if (s.toString().equals("0")) {
					s.clear();
					return;
				}
				// Without a usable price the total is left as it is.
				if (priceEdit.getText().toString().equals("") || priceEdit.getText().toString().equals(".")) {
					return;
				}
				if (s.toString().equals("") || s.toString().equals(".")) {
					totalPriceText.setText("");
				}else {
					
					BigDecimal num = new BigDecimal(s.toString());
					BigDecimal unitPrice = new BigDecimal(priceEdit.getText().toString());
					totalPriceText.setText(unitPrice.multiply(num).toString());
				}
				
			}
		});
		
		saveView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The placeholder id and a null typeID both block saving before any other field is
				// checked.
				if (typeID != null && !typeID.equals("-10000")) {
					if (titleEdit.getText().toString().equals("")) {
						showToast("请输入名称");
					}else if (date == null){
						showToast("请选择日期");
					}  else if(priceEdit.getText().toString().equals("")){
						showToast("请输入单价");
					}else if(unitEdit.getText().toString().equals("")){
						showToast("请输入计量单位");
					}else if(numEdit.getText().toString().equals("")){
						showToast("请输入数量");
					}else {
						
						// Supplier, purchaser, signer and remark are optional and may be sent
						// empty.
						save();
					}
				}else {
					showToast("请选择采购类型");
				}
				
			}
		});
		
	}
	
	/**
	 * 加载种类的spinner
	 */
	private void getType() {

		
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", Userinfo.getInstance().schoolid);
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpUtils.BASEURL + "purchase/purchasetypeList.do";
		client.get(url, requestParams, new JsonHttpResponseHandler() {

			public void onStart() {
				super.onStart();
				showMyDialog();
			};

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// When success is false, or the reply lacks the expected keys, no adapter is
					// set and the spinner stays empty.
					if (response.getBoolean("success")) {
						JSONArray ja = response.getJSONObject("data")
								.getJSONArray("rows");
						int n = ja.length();
						
						// One extra slot holds the placeholder, so server row i lands at index i +
						// 1; with two rows the arrays have three entries.
						types = new String[n + 1];
						types[0] = "请选择采购类型";
						typeIDs = new String[n + 1];
						typeIDs[0] = "-10000";
						for (int i = 0; i < n; i++) {
							JSONObject jo1 = ja.optJSONObject(i);
							types[i + 1] = jo1.getString("name");
							typeIDs[i + 1] = jo1.getString("id");
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								FoodPurchaseDailyReportActivity.this,
								android.R.layout.simple_spinner_item, types);

						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						typeSpinner.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
			}

			public void onFinish() {
				super.onFinish();
				// onFinish closes the progress dialog opened in onStart after both success and
				// failure.
				closeDiaolg();
			};

		});

	}
	
	/**
	 * 保存
	 */
	private void save() {
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", Userinfo.getInstance().userid);
		requestParams.put("purchaseType", typeID);
		requestParams.put("purchaseDate", date);
		requestParams.put("title", titleEdit.getText().toString());
		requestParams.put("supplier", supplierEdit.getText().toString());
		requestParams.put("supplierQu", supplierQuEdit.getText().toString());
		requestParams.put("num", numEdit.getText().toString());
		requestParams.put("unit", unitEdit.getText().toString());
		requestParams.put("schoolId", Userinfo.getInstance().schoolid);
		// The receipt flag is sent as "1" when checked and "0" otherwise.
		if (hasreceiptCB.isChecked()) {
			
			requestParams.put("hasReceipt", "1");
		}else {
			
			requestParams.put("hasReceipt", "0");
		}
		requestParams.put("price", priceEdit.getText().toString());
		// The total is taken from the label, so it is the product last computed by the price or
		// quantity watcher.
		requestParams.put("totalPrice", totalPriceText.getText().toString());
		requestParams.put("purchaser", purchaserEdit.getText().toString());
		requestParams.put("signer", signerEdit.getText().toString());
		requestParams.put("remark", remarkEdit.getText().toString());
		
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpUtils.BASEURL + "purchase/save.do";
		client.post(url, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
				System.err.println("param==?>"+requestParams.toString());
			}

			@Override
			public void onSuccess(JSONObject re) {
				super.onSuccess(re);
				System.err.println("re==?>"+re);
				try {
					// Result code 1000 tells the caller a record was saved. When success is false,
					// the reply's msg is shown and the form stays open.
					if (re.getBoolean("success")) {
						FoodPurchaseDailyReportActivity.this.setResult(1000);
						showToast("保存成功");
						FoodPurchaseDailyReportActivity.this.finish();
						
					} else {
						showToast(re.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Failure covers network errors and replies that are not parsed as a JSON object;
				// the form stays open with its input kept.
				showToast("保存失败，请检查您的网络");
			}

			public void onFinish() {
				super.onFinish();
				System.err.println("finish============");
				closeDiaolg();
			};
		});

		
		
	}

}
