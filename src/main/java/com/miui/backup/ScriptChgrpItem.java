/*
 * Script item that runs "busybox chgrp" on one path, giving it the group passed in.
 */
package com.miui.backup;

final class ScriptChgrpItem extends ScriptChangePermissionItem {
    
    public ScriptChgrpItem(String user, String dir) {
        super(user, dir);
    }
    
    @Override
    protected String getCmdStr() {
        return "busybox chgrp";
    }
}
