/*
 * Loads package icons and caches them as Drawables keyed by package name. A lookup returns the
 * icon from the first source that has one: the installed app, the cache, a temp icon file, then a
 * styled default built once in the constructor. add decodes a file into the cache and notifies
 * ListenHandler listeners, and cached and getIconDrawable read the same map. Every map access
 * holds the static sLock.
 */
package com.miui.backup.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import miui.content.res.IconCustomizer;

/**
 * IconLoader caches the icons of pkgs
 */
public class IconLoader {
    private static final String TAG = IconLoader.class.getSimpleName();

    private Context mContext;

    private Drawable mDefaultIcon;

    /**
     * Created by the first init call; later calls return it and ignore their context.
     */
    private static IconLoader sSelf;

    private final Map<String, Drawable> mIconDrawableMap = new HashMap<String, Drawable>();

    private static final Object sLock = new Object();

    static synchronized IconLoader init(Context context) {
        if (sSelf == null) {
            sSelf = new IconLoader(context);
        }
        return sSelf;
    }

    private IconLoader(Context context) {
        mContext = context;
        //the default icon is generated once and reused
        mDefaultIcon = IconCustomizer.generateIconStyleDrawable(
                            mContext.getResources().getDrawable(R.drawable.cloud_app_default_icon));
    }

    boolean add(String pkgName, String iconFilePath) {
        File iconFile = null;
        // Returns false for a null name or path or a missing file; a name already cached returns
        // true without reading the file again.
        if (pkgName == null || iconFilePath == null || 
                !((iconFile = new File(iconFilePath)).exists())) {
            return false;
        }
        boolean result = false;
        synchronized (sLock) {
            if (mIconDrawableMap.get(pkgName) != null) {
                return true;
            }
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(iconFilePath);
                // Any exception while opening or decoding is swallowed and leaves result false;
                // the finally block closes the stream either way.
                Drawable icon = Drawable.createFromResourceStream(
                        mContext.getResources(), null, inputStream, iconFilePath);
                if (icon != null) {
                    //notify the listeners
                    notifyListenersUpdateIconLI(new IconInfo(pkgName, icon));
                    mIconDrawableMap.put(pkgName, icon);
                    result = true;
                }
            } catch (Exception ex) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) { }
                }
            }
        }
        return result;
    }

    /**
     * Check whether the icon has been cached
     * @param pkgName the name of pkg
     * @return true cached, false no
     */
    boolean cached(String pkgName){
        boolean result = false;
        synchronized (sLock) {
            result = mIconDrawableMap.get(pkgName) != null;
        }
        return result;
    }

    /**
     * Retrieve icon from installed app, cached or icon tmp file
     * @param pkgName the name of pkg
     * @return icon of the pkg
     */
    Drawable getIconDrawable(String pkgName) {
        Drawable icon = null;
        //Icon from installed app
        icon = BackupUtils.getDrawable(mContext, pkgName);
        if (icon == null) {
            synchronized(sLock) {
                //Icon from cached
                icon = mIconDrawableMap.get(pkgName);
            }
        }
        if (icon == null) {
            // Icon from tmp dir
            File iconFile = new File(BackupUtils.getIconTmpDir(mContext), 
                                BackupUtils.getIconFileName(pkgName)); 
            if (iconFile.exists()) {
                // Loaded through add, so the file is decoded, cached and announced to listeners
                // before the map is read back.
                if (add(pkgName, iconFile.getPath())) {
                    synchronized(sLock) {
                        icon = mIconDrawableMap.get(pkgName);
                    }
                }
            }
        }
        if (icon == null) {
            // Icon from default
            icon = mDefaultIcon;
        }
        return icon;
    }
    
    private void notifyListenersUpdateIconLI(IconInfo iconInfo){
        ListenHandler.getInstance().onIconUpdate(iconInfo);
    }
}
