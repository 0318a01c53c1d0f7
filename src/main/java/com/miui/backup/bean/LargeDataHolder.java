/*
 * Singleton holder of shared data keyed by string: one weakly held object, app folder path lists,
 * child-info lists, and a map from integer key to selection flag. Each map is filled and read
 * through its own methods and emptied by its own clear method, so clearing one leaves the others
 * intact.
 */
package com.miui.backup.bean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LargeDataHolder {
    private Map<String, Object> dataList = new HashMap<>();
    private Map<String, List<String>> appFolderList = new HashMap<>();
    private Map<String, ArrayList<ChildInfo>> items = new HashMap<>();
    private HashMap<Integer,Boolean> isSelectedItem = new HashMap<>();

    public ArrayList<ChildInfo> getChildInfo(String key){
        return items.get(key);
    }


    private static class LargeDataHolderWrapper {
        private static final LargeDataHolder INSTANCE = new LargeDataHolder();

        private LargeDataHolderWrapper() {
        }
    }

    public void putChildInfo(String key,ArrayList<ChildInfo> childInfos){
        items.put(key,childInfos);
    }

    public HashMap<Integer, Boolean> getIsSelectedItem() {
        return isSelectedItem;
    }

    public void setIsSelectedItem(HashMap<Integer, Boolean> isSelectedItem) {
        this.isSelectedItem = isSelectedItem;
    }

    public static LargeDataHolder getInstance() {
        return LargeDataHolder.LargeDataHolderWrapper.INSTANCE;
    }

    /**
     * Clears every earlier entry first, so only the latest key is held. The value is weakly
     * referenced, and getData returns null once it has been garbage collected or when asked for a
     * different key.
     */
    public void setData(String key, Object share) {
        dataList.clear();
        WeakReference weakReference=new WeakReference(share);
        dataList.put(key, weakReference);
    }

    public void setAppFolderList(String key, String[] paths){
        // Arrays.asList gives a fixed-size view over the passed array, so later writes to that
        // array show through and add or remove on the stored list throws.
        List<String> list = Arrays.asList(paths);

        appFolderList.put(key, list);
    }

    public List<String> getAppFolderList(String key ){
        return appFolderList.get(key);
    }

    public Object getData(String key) {
        WeakReference weakReference= (WeakReference) dataList.get(key);
        if(weakReference!=null)
            return weakReference.get();
        return null;
    }

    public void clearData(){
        dataList.clear();
    }

    public void clearItems(){
        items.clear();
    }

    public void clearSelectedItem(){
        isSelectedItem.clear();
    }

}
