/*
 * Serializable fields for one notice's detail, filled by GongGaoDetailHandler.
 */
package com.dradedor.yuanwuguanli;

import java.io.Serializable;

public class GongGaoDetailBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String noticeContent;
	public String noticeTitle;
	public String creatorName;
	public String status;
	public String createDate;
	public String modifyDate;
}
