/*
 * Shared state for controllers that export data to a backup file and import it back. Subclasses
 * implement both directions and update the protected flags and counters, while callers read them
 * through the getters.
 */
package com.miui.milk.control.local;

import android.content.ContentResolver;
import android.content.Context;

import java.io.File;

public abstract class BaseController {
    protected Context mContext;
    protected ContentResolver mResolver;
    /**
     * Set by cancel and polled by subclass loops before each item; nothing shown resets it, so a
     * canceled controller stays canceled.
     */
    protected boolean mCanceled;
    protected boolean mException;
    protected long mTotalExportSize;
    protected long mCurrExportIndex;
    protected long mTotalImportSize;
    protected long mCurrImportIndex;

    public BaseController(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }
    
    public abstract void export(File file);
    public abstract void importData(File file);
    
    public void cancel(){
        mCanceled = true;
    }
    
    public boolean isException(){
        return mException;
    }
    
    public long getTotalExportSize(){
        return mTotalExportSize;
    }
    
    public long getExportedSize(){
        return mCurrExportIndex;
    }
    
    public long getTotalImportSize(){
        return mTotalImportSize;
    }
    
    public long getImportedSize(){
        return mCurrImportIndex;
    }
}
