/*
 * Holds the server addresses as public static strings, which request and image-loading code joins
 * with paths or file ids.
 */
package com.dradedor.utils;

public class HttpUtils {
	public static String BASEURL="http://mobile.campus-app.example/sma/";
	public static String FILEURL_UP="http://mobile.campus-app.example/file/upload.do";
	public static String FILEURL_DOWN="";
	public static String IMAGE_UP="http://mobile.campus-app.example/image/upload.do";
	public static String IMAGE_DOWN="";
}
