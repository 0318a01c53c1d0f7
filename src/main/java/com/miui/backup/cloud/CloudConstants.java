/*
 * Holds the package names that are filled once at class load: an excluded set and a system-app
 * array.
 */
package com.miui.backup.cloud;

import java.util.HashSet;

public class CloudConstants
{
  public static final HashSet<String> EXCLUDED_PKGS = new HashSet();
  public static final String[] SYSTEM_APPS;

  static
  {
    SYSTEM_APPS = new String[] { "com.miui.home" };

    EXCLUDED_PKGS.add("com.mediatek.atci.service");
    EXCLUDED_PKGS.add("com.miui.voiceassist");
    EXCLUDED_PKGS.add("com.miui.userbook");
    EXCLUDED_PKGS.add("com.android.stk");
    EXCLUDED_PKGS.add("com.xiaomi.shop");
  }
}
