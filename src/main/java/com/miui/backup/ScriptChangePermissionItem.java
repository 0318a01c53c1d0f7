/*
 * Base for the chmod, chown and chgrp script items. genScript joins the subclass command, the
 * permission or owner string and the quoted target path. For example, it yields "chmod 600
 * '/data/x'" when the path transfer leaves the path unchanged.
 */
package com.miui.backup;

abstract class ScriptChangePermissionItem extends ScriptItem {

    private String mPermission = null;
    private String mDir = null;
    
    public ScriptChangePermissionItem(String permission, String dir){
        super();
        mPermission = permission;
        mDir = dir;
    }
    
    @Override
    public String genScript() {
        return getCmdStr() + " " + mPermission + " '" +  tryTransferSdardPathToShellAccessible(mDir) + "'";
    }
    
    protected abstract String getCmdStr();
}
