/*
 * Serializable list of notice summaries. GongGaolistHandler and GongGaoNoPublishHandler fill it,
 * each setting a different subset of fields and leaving the rest null.
 */
package com.dradedor.yuanwuguanli;

import java.io.Serializable;
import java.util.ArrayList;

public class GongGaoInfoList implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArrayList<GongGaoInfoItem> mGongGaoInfoItems = new ArrayList<GongGaoInfoItem>();
	
	public static class GongGaoInfoItem implements Serializable{

		private static final long serialVersionUID = 1L;
		public String id;
		public String creatorName;
		public String createDate;
		public String noticeTitle;
		public String noticedigest;
		public String fileid;
		public String tntype;
		public String status;
		public String modifyDate;
		/**
		 * GongGaolistHandler fills this from noticecount or nocount, with nocount taking
		 * precedence.
		 */
		public String nocount;
	}
}
