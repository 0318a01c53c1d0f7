/*
 * Script item that runs "chown -R", applying the given owner to a path and everything below it.
 */
package com.miui.backup;

final class ScriptChownRecurseItem extends ScriptChangePermissionItem {
    
    public ScriptChownRecurseItem(String permission, String dir){
        super(permission, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "chown -R";
    }

}
