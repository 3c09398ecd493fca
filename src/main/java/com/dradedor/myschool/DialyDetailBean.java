/*
 * Holds one daily log as strings, exactly as DialyDetailHandler reads them from the reply;
 * DialyDetailActivity fills its form from it and reads its title when sending an update.
 */
package com.dradedor.myschool;

import java.io.Serializable;

public class DialyDetailBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String casualNum;
	public String creatorName;
	public String dailyContent;
	public String status;
	public String sickNum;
	public String attendanceNum;
	public String schoolnum;
	public String createDate;
	public String type;
	public String lateNum;
	public String dailyTitle;
	
}
