/*
 * Serializable holder for one class activity's creator, title, content, date and raw file list.
 */
package com.dradedor.yuanwuguanli;

import java.io.Serializable;

import org.json.JSONArray;

public class ActiDetialBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String creatorName;
	public String activityTitle;
	public String activityContent;
	public String createDate;
	public JSONArray ja;
	public String fileid;
}
