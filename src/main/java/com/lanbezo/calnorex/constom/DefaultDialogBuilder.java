/*
 * Maps the AlertDialog.Builder calls onto one DefaultDialog built in the constructor. Every setter
 * forwards to that dialog and returns this for chaining, and the resource-id overloads first
 * resolve the string through the stored context. Positive, neutral and negative map to buttons 1,
 * 2 and 3 of the dialog, and create hands back that same instance.
 */
package com.lanbezo.calnorex.constom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 系统对话框的Builder
 */
public class DefaultDialogBuilder extends AlertDialog.Builder {

	/**
	 * The single dialog that every call configures. create and getDefaultDialog both return it, so
	 * calling create twice gives the same dialog.
	 */
	private DefaultDialog md;
	private Context context;
	/**
	 * type is passed straight to the DefaultDialog constructor.
	 */
	public DefaultDialogBuilder(Context context, int type){
		super(context);
		md = new DefaultDialog(context, type);
		this.context = context;
	}
	/**
	 * 仅按钮1可见
	 */
	public void setButton1Visible(){
		// Hides buttons 2 and 3 whether or not they were set, leaving only button 1 shown.
		md.getButton2().setVisibility(View.GONE);
		md.getButton3().setVisibility(View.GONE);
	}
	
	/**
	 * 设置对话框文本资源ID
	 */
	@Override
	public DefaultDialogBuilder setMessage(int messageId) {
		md.setMessage(context.getResources().getString(messageId));
		return this;
	}

	/**
	 * 设置对话框文本
	 */
	@Override
	public DefaultDialogBuilder setMessage(CharSequence message) {
		md.setMessage(message);
		return this;
	}

	/**
	 * 设置对话框标题资源ID
	 */
	@Override
	public DefaultDialogBuilder setTitle(int titleId) {
		md.setTitle(context.getResources().getString(titleId));
		return this;
	}

	/**
	 * 设置对话框标题
	 */
	@Override
	public DefaultDialogBuilder setTitle(CharSequence title) {
		md.setTitle(title);
		return this;
	}

	/**
	 * 设置按钮1
	 */
	@Override
	public DefaultDialogBuilder setPositiveButton(int textId,
			DialogInterface.OnClickListener listener) {
		md.setButton(context.getResources().getString(textId), listener);
		return this;
	}

	/**
	 * 设置按钮1
	 */
	@Override
	public DefaultDialogBuilder setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton(text, listener);
		return this;
	}

	/**
	 * 设置按钮2
	 */
	@Override
	public DefaultDialogBuilder setNeutralButton(int textId,
			DialogInterface.OnClickListener listener) {
		md.setButton2(context.getResources().getString(textId), listener);
		return this;
	}

	/**
	 * 设置按钮2
	 */
	@Override
	public DefaultDialogBuilder setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton2(text, listener);
		return this;
	}

	/**
	 * 设置按钮3
	 */
	@Override
	public DefaultDialogBuilder setNegativeButton(int textId,
			DialogInterface.OnClickListener listener) {
		md.setButton3(context.getResources().getString(textId), listener);
		return this;
	}

	/**
	 * 设置按钮3
	 */
	@Override
	public DefaultDialogBuilder setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton3(text, listener);
		return this;
	}

	/**
	 * 创建并获得Dialog
	 */
	@Override
	public DefaultDialog create() {
		// No new dialog is built here, so settings made after create still change the dialog it
		// returned.
		return md;
	}

	/**
	 * 获得Dialog
	 */
	public DefaultDialog getDefaultDialog() {
		return md;
	}

	/**
	 * 对话框取消
	 */
	public void cancle() {
		// Only dismisses the dialog; no setting is reset.
		if (md != null) {
			md.dismiss();
		}
	}

}
