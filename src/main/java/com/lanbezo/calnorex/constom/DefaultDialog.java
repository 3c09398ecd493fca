/*
 * An AlertDialog whose legacy setButton2 and setButton3 calls are mapped to the neutral and
 * negative buttons, with getters that build the dialog first so the buttons exist.
 */
package com.lanbezo.calnorex.constom;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

/**
 * 系统对话框:按钮1为确定(positive),按钮2为中间(neutral),按钮3为取消(negative)
 */
public class DefaultDialog extends AlertDialog {

	/**
	 * @param type 对话框主题(如AlertDialog.THEME_HOLO_LIGHT),0为默认主题
	 */
	public DefaultDialog(Context context, int type) {
		super(context, type);
	}

	/**
	 * 设置按钮2
	 */
	@Override
	public void setButton2(CharSequence text, OnClickListener listener) {
		// Replaces the platform's mapping of setButton2, so a caller gets the neutral slot.
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	/**
	 * 设置按钮3
	 */
	@Override
	public void setButton3(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	/**
	 * 获得按钮2。按钮在对话框建立时才有,所以先建立(不显示)。
	 */
	public Button getButton2() {
		create();
		return getButton(BUTTON_NEUTRAL);
	}

	/**
	 * 获得按钮3。按钮在对话框建立时才有,所以先建立(不显示)。
	 */
	public Button getButton3() {
		create();
		return getButton(BUTTON_NEGATIVE);
	}
}
