/*
 * Lazily created singleton that loads a drawable by id, returning null when the context or its
 * resources are missing.
 */
package com.miui.backup.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceFactory {
    public static ResourceFactory getInstance() {
        return resourceFactoryHolder.INSTANCE;
    }

    public Drawable getResourceDrawable(Context context, int resId) {
        if (context == null || context.getResources() == null) {
            return null;
        }
        return context.getResources().getDrawable(resId, null);
    }

    /**
     * Initialized on the first getInstance call; class initialization runs once, even across
     * threads.
     */
    private static class resourceFactoryHolder {
        private static final ResourceFactory INSTANCE = new ResourceFactory();
    }
}
