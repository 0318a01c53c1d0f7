/*
 * Hands callers a Bonjour backed by the platform's NsdManager through NsdBonjourImpl.
 */
package miui.bonjour;

import android.content.Context;

import miui.bonjour.impl.NsdBonjourImpl;

public class BonjourFactory {
    /**
     * Every call builds a new, stopped instance.
     */
    public static Bonjour create(Context context) {
        return new NsdBonjourImpl(context);
    }
}
