/*
 * Serializable holder for a list of comments, each a GongGaoItemBean of string fields that
 * GongGaoCommentHandler fills.
 */
package com.dradedor.yuanwuguanli;

import java.io.Serializable;
import java.util.ArrayList;

public class GongGaoCommentBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ArrayList<GongGaoItemBean> mGongGaoItemBeans = new ArrayList<GongGaoItemBean>();
	
	public static class GongGaoItemBean implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String recordId;
		public String id;
		public String commentDate;
		public String userId;
		public String commentContent;
		public String userName;
		public String type;
		/**
		 * Left null by the handler when the server sends a JSON null.
		 */
		public String fileid;
		public String isdel;//是否被删除的
	}
}
