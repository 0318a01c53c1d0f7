/*
 * Builds a command on one path, converted from the app-visible storage prefix and then quoted;
 * subclasses change only the command word through getCmdStr.
 */
package com.miui.backup;

class ScriptRmItem extends ScriptItem {
    /**
     * Holds the path exactly as given, not the converted one, so ScriptMkdirsItem checks it
     * through File.
     */
    protected String mFileName = null;

    public ScriptRmItem(String filePath) {
        mFileName = filePath;
    }

    @Override
    public String genScript() {
        return getCmdStr() + " " + shellQuote(ScriptItem.tryTransferSdardPathToShellAccessible(mFileName));
    }

    private static String shellQuote(String s) {
        if (s == null) {
            return null;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }

    protected String getCmdStr() {
        return "rm";
    }

}
