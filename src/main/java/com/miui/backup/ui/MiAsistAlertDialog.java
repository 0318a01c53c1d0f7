/*
 * Shows a fixed message in a non-cancelable dialog whose only button finishes the host activity.
 * The message is given through setMessage before the dialog is shown and kept in the saved state,
 * so a recreated fragment shows the same text.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.miui.backup.R;

import miuix.appcompat.app.AlertDialog;

/**
 * Tells the user that the phone-assistant transfer is using the backup service. The page can't
 * be used meanwhile, so closing the dialog finishes the host activity.
 */
public class MiAsistAlertDialog extends DialogFragment {
    private static final String KEY_MESSAGE = "message";

    private String mMessage;

    /**
     * The framework recreates the fragment through this no-argument constructor, which is why the
     * message comes back from saved state.
     */
    public MiAsistAlertDialog() {
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation mMessage is null in the new instance, so the saved text is used; a
        // message set again by the host wins.
        if (savedInstanceState != null && mMessage == null) {
            mMessage = savedInstanceState.getString(KEY_MESSAGE);
        }
        // Set on the fragment too, since a DialogFragment applies its own cancelable flag to its
        // dialog; with both, back and outside taps do nothing.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setCancelable(false)
                .setNeutralButton(R.string.button_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        // getActivity is null once the fragment is detached, so the click then
                        // does nothing.
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, mMessage);
    }
}
