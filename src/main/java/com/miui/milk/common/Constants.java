/*
 * Holds five system data category names and three prompt strings that start empty and can be
 * reassigned at runtime.
 */
package com.miui.milk.common;

public class Constants {
    public static final String[] SYSTEM_DATA = new String[] {
            "ADDRESSBOOK", "CALLLOG", "SMS", "WIFI", "NOTE" };
    public static String PROMPT_WRITING = "";
    public static String PROMPT_READING = "";
    public static String PROMPT_SENDING = "";
}
