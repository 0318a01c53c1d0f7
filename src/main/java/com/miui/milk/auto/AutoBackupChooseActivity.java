/*
 * Lists the items that can be auto backed up, each with a checkbox, and saves the ticks when OK is
 * pressed. Items come from SysHelpers.getCloudApp. A tap flips an item's checked field in memory
 * and redraws the list. Only the OK menu item writes each item's state through
 * AutoBackup.setAppCheck before finishing, so leaving any other way drops the changes.
 */
package com.miui.milk.auto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.milk.common.AppInfo;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;

/**
 * List activity for choosing auto backup items
 */
public class AutoBackupChooseActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private final static int MENU_OK = Menu.FIRST;

    /**
     * Backs the adapter: taps change these same objects and OK reads them, so list positions index
     * this list directly.
     */
    private ArrayList<AppInfo> mAppInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each item starts ticked as AutoBackup last saved it.
        mAppInfos = SysHelpers.getCloudApp(this);
        // getView sets the title and checkbox from the AppInfo on every call, so recycled rows
        // show the current state; the checked state changes only in onItemClick.
        setListAdapter(new ArrayAdapter<AppInfo>(this, R.layout.cloud_select_item, android.R.id.title, mAppInfos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AppInfo app = getItem(position);
                ((TextView) view.findViewById(android.R.id.title)).setText(app.name);
                ((CheckBox) view.findViewById(android.R.id.checkbox)).setChecked(app.checked);
                return view;
            }
        });
        getListView().setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_OK, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * OK saves the ticks for the next auto backup and closes the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_OK) {
            return super.onOptionsItemSelected(item);
        }
        for (AppInfo app : mAppInfos) {
            AutoBackup.setAppCheck(this, app.packageName, app.checked);
        }
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo app = mAppInfos.get(position);
        // notifyDataSetChanged makes getView redraw the checkbox from the flipped flag.
        app.checked = !app.checked;
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }
}
