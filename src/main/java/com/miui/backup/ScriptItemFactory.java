/*
 * Maps an integer command code to the ScriptItem subclass that renders that command, handing on
 * the two string options in the order that subclass's constructor takes them.
 */
package com.miui.backup;

class ScriptItemFactory {
    public static ScriptItem createItem(int command, String opt1, String opt2) {
        ScriptItem item = null;
        // Codes 2, 3 and 10 use only opt1 and ignore opt2. Any code outside 0 to 13 leaves item
        // null, and that null is returned to the caller unchanged.
        switch (command) {
            case 0:
                item = new ScriptCpItem(opt1, opt2);
                break;
            case 1:
                item = new ScriptCpDirItem(opt1, opt2);
                break;
            case 2:
                item = new ScriptRmItem(opt1);
                break;
            case 3:
                item = new ScriptRmDirItem(opt1);
                break;
            case 4:
                item = new ScriptChmodItem(opt1, opt2);
                break;
            case 5:
                item = new ScriptChgrpItem(opt1, opt2);
                break;
            case 6:
                item = new ScriptChownItem(opt1, opt2);
                break;
            case 7:
                item = new ScriptChmodRecurseItem(opt1, opt2);
                break;
            case 8:
                item = new ScriptChgrpRecurseItem(opt1, opt2);
                break;
            case 9:
                item = new ScriptChownRecurseItem(opt1, opt2);
                break;
            case 10:
                item = new ScriptMkdirsItem(opt1);
                break;
            case 11:
                item = new ScriptMvItem(opt1, opt2);
                break;
            // Code 12 passes a property key and value; code 13 passes a key and the path of the
            // file that receives the output.
            case 12:
                item = new ScriptSetPropItem(opt1, opt2);
                break;
            case 13:
                item = new ScriptGetPropItem(opt1, opt2);
                break;
            default:
                break;
        }
        return item;
    }
}
