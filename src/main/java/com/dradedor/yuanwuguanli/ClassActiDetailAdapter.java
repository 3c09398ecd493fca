/*
 * Reuses NoticeDetailAdapter unchanged for activity comments, passing the same comment bean
 * through.
 */
package com.dradedor.yuanwuguanli;

import android.content.Context;

/**
 * 活动评论列表，与公告评论的行相同
 */
public class ClassActiDetailAdapter extends NoticeDetailAdapter {

	public ClassActiDetailAdapter(Context context, GongGaoCommentBean mGongGaoCommentBean) {
		super(context, mGongGaoCommentBean);
	}
}
