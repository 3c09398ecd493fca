/*
 * Plain holder for one video's id, title, file path, size and duration.
 */
package com.dradedor.utils;

public class VideoEntity {
	public int ID;
	public String title;
	public String filePath;
	public int size;
	public int duration;
}
