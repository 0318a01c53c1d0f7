package com.miui.milk.auto;

import android.app.ListActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

/**
 * List activity for choosing auto backup items
 */
public class AutoBackupChooseActivity extends ListActivity implements AdapterView.OnItemClickListener {
    /**
     * Menu.FIRST is the lowest id available for app-defined menu items.
     */
    private final static int MENU_OK = Menu.FIRST;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
