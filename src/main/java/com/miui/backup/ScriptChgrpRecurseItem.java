/*
 * Script item that runs "busybox chgrp -R", changing the group of a path and everything below it.
 */
package com.miui.backup;

final class ScriptChgrpRecurseItem extends ScriptChangePermissionItem {
    
    public ScriptChgrpRecurseItem(String user, String dir) {
        super(user, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "busybox chgrp -R";
    }

}
