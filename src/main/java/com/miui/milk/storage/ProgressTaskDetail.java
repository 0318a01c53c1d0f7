/*
 * Mutable holder mirroring a task_detail row. taskId refers to the parent task, and the three
 * counts mirror c_new, c_update and c_delete.
 */
package com.miui.milk.storage;

public class ProgressTaskDetail {

	public long id;
	public long taskId;
	public String name;
	public String title;
	public int type;
	public long date;
	public int max;
	public int current;
	public int statusCode;
	public int status;
	public String description;

	public int newCount;
	public int updateCount;
	public int deleteCount;
}
