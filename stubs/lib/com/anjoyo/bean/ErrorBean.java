// Replacement for the app's missing error bean: the message of a failed reply.
package com.anjoyo.bean;

public class ErrorBean {
	public String error_message;
}
