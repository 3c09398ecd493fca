/*
 * Holds one parsed schedule as a list of items, each with start time, end time, content and id as
 * strings; both classes are Serializable.
 */
package com.dradedor.kechengbiao;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassKeChengBean implements Serializable {
	private static final long serialVersionUID = 1L;
	static public class ClassKeChenItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String startTime;
		public String endTime;
		public String content;
		public String id;
	}
    /**
     * Starts as an empty list rather than null, so callers can loop over it even when parsing
     * stopped early.
     */
    public ArrayList<ClassKeChenItem> mClassKeChenItems = new ArrayList<ClassKeChengBean.ClassKeChenItem>(); 
}
