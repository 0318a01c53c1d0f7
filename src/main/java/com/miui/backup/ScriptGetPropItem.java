/*
 * Builds a getprop command whose output is redirected into a file, either for one quoted key or,
 * with no key, for getprop without arguments.
 */
package com.miui.backup;

import android.text.TextUtils;

class ScriptGetPropItem extends ScriptItem {
    private String mKey;
    private String mDestFilePath;

    public ScriptGetPropItem(String key, String destFilePath) {
        mKey = key;
        mDestFilePath = destFilePath;
    }

    @Override
    public String genScript() {
        String cmd;
        if (!TextUtils.isEmpty(mKey)) {
            // getCmdStr already ends in a space, so two spaces come before the key; the shell
            // treats them as one separator.
            cmd = getCmdStr() + " " + shellQuote(mKey) + ">" + shellQuote(mDestFilePath);
        } else {
            // A null or empty key passes no argument, so getprop writes every property to the
            // file.
            cmd = getCmdStr() + ">" + shellQuote(mDestFilePath);
        }
        return cmd;
    }

    private static String shellQuote(String s) {
        if (s == null) {
            return null;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }

    protected String getCmdStr() {
        return "getprop ";
    }
}
