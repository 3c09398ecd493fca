/*
 * Eager singleton whose public, mutable fields hold the current user's and school's details;
 * screens read them directly, for example the user id sent with requests.
 */
package com.dradedor.utils;

import org.json.JSONArray;

public class Userinfo {
	private static final Userinfo info = new Userinfo();
	private Userinfo(){
		
	}
	public static Userinfo getInstance() {
		return info;
	}
	
	public String schoolnum;//学校电话
	public String schoolname;//学校名称
	public String schoolid;//学校id
	public String userName;
	public String userAge;
	public String userSex;
	public String userFileid;
	public String userRoletype;
	public String userid;
	public String msg;
	public String uId;
	public JSONArray controllist;
	public boolean haveShenhe=false;
}
