/*
 * Shows one food purchase read-only. Each detail field is copied into its TextView from a string
 * extra of the launching Intent, and the back label closes the screen.
 */
package com.dradedor.foodreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.MyBaseActivity;

public class FoodDetailsAct extends MyBaseActivity{
	private TextView back;
	private TextView typeText;
	private TextView dateText;
	private TextView supplierText;
	private TextView supplierQuText;
	private TextView purchaserText;
	private TextView signerText;
	private TextView priceText;
	private TextView unitText;
	private TextView numText;
	private TextView totalPriceText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.fooddetail);
		back = (TextView) this.findViewById(R.id.textBack_fooddetails);
		typeText = (TextView) this.findViewById(R.id.food_type);
		dateText = (TextView) this.findViewById(R.id.food_date);
		supplierText = (TextView) this.findViewById(R.id.food_supplier);
		supplierQuText = (TextView) this.findViewById(R.id.food_supplierQu);
		purchaserText = (TextView) this.findViewById(R.id.food_purchaser);
		signerText = (TextView) this.findViewById(R.id.food_signer);
		priceText = (TextView) this.findViewById(R.id.food_price);
		unitText = (TextView) this.findViewById(R.id.food_unit);
		numText = (TextView) this.findViewById(R.id.food_num);
		totalPriceText = (TextView) this.findViewById(R.id.food_totalPrice);
		
		// Finishing returns to the previous activity with no result set.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FoodDetailsAct.this.finish();
				
			}
		});
		// Extras are read by fixed keys such as "typeName" and "purchaseDate"; a key the sender
		// did not supply gives null, which leaves that field blank.
		Intent i = getIntent();
		typeText.setText(i.getStringExtra("typeName"));
		dateText.setText(i.getStringExtra("purchaseDate"));
		supplierText.setText(i.getStringExtra("supplier"));
		supplierQuText.setText(i.getStringExtra("supplierQu"));
		purchaserText.setText(i.getStringExtra("purchaser"));
		signerText.setText(i.getStringExtra("signer"));
		priceText.setText(i.getStringExtra("price"));
		unitText.setText(i.getStringExtra("unit"));
		numText.setText(i.getStringExtra("num"));
		totalPriceText.setText(i.getStringExtra("totalPrice"));
	}
	
	
}
