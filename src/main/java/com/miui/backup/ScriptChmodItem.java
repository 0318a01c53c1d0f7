/*
 * Script item that runs plain "chmod" with the given mode on a single path.
 */
package com.miui.backup;

final class ScriptChmodItem extends ScriptChangePermissionItem {
    
    public ScriptChmodItem(String permission, String dir){
        super(permission, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "chmod";
    }
}
