/*
 * A BRItem extended with list-row UI state: a selection flag, an icon and a display name; every
 * constructor passes straight through to the matching BRItem one.
 */
package com.miui.backup.bean;

import android.graphics.drawable.Drawable;
import android.os.Parcel;

import com.miui.backup.service.BRItem;

public class ChildInfo extends BRItem {

    public ChildInfo() {
    }

    public ChildInfo(int type) {
        super(type);
    }

    public ChildInfo(Parcel in) {
        super(in);
    }

    public ChildInfo(BRItem brItem){
        super(brItem);
    }

    public boolean isSelected;
    public Drawable appIcon;
    public String appName;
}
