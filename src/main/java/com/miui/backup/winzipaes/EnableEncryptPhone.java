/*
 * Phone variant: finishes the host activity, setting RESULT_OK only on success, so a cancel leaves
 * the default result.
 */
package com.miui.backup.winzipaes;

import android.app.Activity;

public class EnableEncryptPhone extends EnableEncryptBase {

    @Override
    protected void encryptDone(boolean success) {
        if (success) {
            getActivity().setResult(Activity.RESULT_OK);
        }
        getActivity().finish();
    }

}
