package com.miui.backup.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import miui.app.AlertDialog;

/**
 * Blocking dialog: every way out finishes the host activity.
 */
public class PrivacyModeDialog extends DialogFragment {

    public static final String FRAG_TAG = PrivacyModeDialog.class.getName();
    
    private String mTitle;
    private String mMessage;
    
    /**
     * Needed when the framework recreates the dialog. mTitle and mMessage then stay null.
     */
    public PrivacyModeDialog() {
        
    }
    
    public PrivacyModeDialog(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog privacyDialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).create();
        // With cancelable false and outside touches ignored, the key listener below is the only
        // back handling.
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Acts only on ACTION_UP, so one press finishes once. The down event returns
                // false.
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    getActivity().finish();
                    result = true;
                }
                return result;
            }
        });
        return privacyDialog;
    }
}
