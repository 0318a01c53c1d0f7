/*
 * Mutable holder whose public fields mirror the columns of the task table.
 */
package com.miui.milk.storage;

public class ProgressTask {

	public long id;
	public String title;
	public int type;
	public long date;
	public int max;
	public int current;
	public long capacity;
	public int status;
	public int statusCode;
	public String description;
}
