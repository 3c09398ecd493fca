/*
 * Holds one page of log rows as DialyListItemBean entries; the list starts empty, so a reply with
 * no rows gives an empty list, never null.
 */
package com.dradedor.myschool;

import java.io.Serializable;
import java.util.ArrayList;

public class DialyListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public ArrayList<DialyListItemBean> mDialyListItemBeans = new ArrayList<DialyListItemBean>();

	public static class DialyListItemBean implements Serializable {

		private static final long serialVersionUID = 1L;
		public String id;
		public String status;
		public String creatorName;
		public String dailyTitle;
		public String createDate;
		public String type;
		public String fileid;
		public String attr1;
		
	}
}
