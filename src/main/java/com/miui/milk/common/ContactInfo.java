/*
 * Mutable record for one contact entry, starting with id -1, no contact data, and neither checked
 * nor in error.
 */
package com.miui.milk.common;

import com.miui.milk.model.ContactProtos2;

public class ContactInfo {
    public int id = -1;
    public ContactProtos2.Contact contact = null;
    public String name = null;
    public String summary = null;
    public boolean checked = false;
    public boolean error = false;
}
