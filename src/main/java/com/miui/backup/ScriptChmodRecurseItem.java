/*
 * Script item that runs "chmod -R", applying the given mode to a path and everything below it.
 */
package com.miui.backup;

final class ScriptChmodRecurseItem extends ScriptChangePermissionItem {
    
    public ScriptChmodRecurseItem(String permission, String dir){
        super(permission, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "chmod -R";
    }

}
