/*
 * Holds the result of an update check; type is never filled by CheckUpdateHandler.
 */
package com.dradedor.main;

import java.io.Serializable;

public class CheckUpdateBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String type;
	public String version;
	public String message;
	public String url;
}
