/*
 * Script item that runs plain "chown" with the given owner string on a single path.
 */
package com.miui.backup;

final class ScriptChownItem extends ScriptChangePermissionItem {
    
    public ScriptChownItem(String permission, String dir){
        super(permission, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "chown";
    }

}
