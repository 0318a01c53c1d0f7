/*
 * Pairs a package name with its decoded icon, passed to listeners on updates.
 */
package com.miui.backup.cloud;

import android.graphics.drawable.Drawable;

public class IconInfo {
    
    String mPkgName;
    Drawable mIconDrawable;
    
    public IconInfo(String pkgName, Drawable iconDrawable){
        mPkgName = pkgName;
        mIconDrawable = iconDrawable;
    }
}
