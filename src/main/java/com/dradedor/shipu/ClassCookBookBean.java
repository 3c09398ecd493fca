/*
 * Serializable two-level holder whose outer list holds group entries; each group entry keeps its
 * own list of leaf entries of the same nested type, and these leaf entries carry the string
 * fields.
 */
package com.dradedor.shipu;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassCookBookBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<ClassItemCookBookBean> mClassItemCookBookBeans = new ArrayList<ClassItemCookBookBean>();
	public static class ClassItemCookBookBean implements Serializable{
		private static final long serialVersionUID = 1L;
		public String occurDate;//日期
		public int size;//记录个数
		public ArrayList<ClassItemCookBookBean> mClassItemCookBookBeans = new ArrayList<ClassItemCookBookBean>();
		public String content;
		public String id;
		public String cookbookType;
		public String fileid;
	}
}
