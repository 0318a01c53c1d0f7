/*
 * Builds a setprop command with the key and the value each single-quoted, so spaces or quotes
 * inside the value stay one argument.
 */
package com.miui.backup;

class ScriptSetPropItem extends ScriptItem {
    private String mKey;
    private String mValue;

    public ScriptSetPropItem(String key, String value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public String genScript() {
        // A null key or value quotes to null, and string concatenation then writes the text null
        // into the command.
        return getCmdStr() + " " + shellQuote(mKey) + " " + shellQuote(mValue);
    }

    private static String shellQuote(String s) {
        if (s == null) {
            return null;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }

    protected String getCmdStr() {
        return "setprop ";
    }

}
