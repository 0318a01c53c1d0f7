/*
 * Notice dialog that cannot be dismissed without ending its host activity: OK and the Back key
 * both finish it. The class serves two fragment families. It is itself a support-library
 * DialogFragment, and a nested platform DialogFragment serves hosts that use the platform fragment
 * manager. Both build the same dialog through createDialog. The title and message live only in
 * instance fields, set by the constructor or the setters.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import miui.app.AlertDialog;

public class PrivacyModeDialog extends DialogFragment {

    public static final String FRAG_TAG = PrivacyModeDialog.class.getName();
    
    private String mTitle;
    private String mMessage;
    
    public PrivacyModeDialog() {
        
    }
    
    public PrivacyModeDialog(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * For hosts that use the platform's fragments: shows the same dialog through a platform
     * DialogFragment.
     */
    public void show(android.app.FragmentManager manager, String tag) {
        // Hands the current title and message to a new platform fragment; this support instance is
        // not added to any manager on this path.
        new PlatformPrivacyModeDialog(mTitle, mMessage).show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(getActivity(), mTitle, mMessage);
    }

    /**
     * Not cancelable, including by an outside touch. OK finishes the activity, and so does the
     * release of the Back key. The key listener returns true only for that release, so every other
     * key event passes through.
     */
    private static Dialog createDialog(final Activity activity, String title, String message) {
        Dialog privacyDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    activity.finish();
                    result = true;
                }
                return result;
            }
        });
        return privacyDialog;
    }

    /**
     * The platform-fragment form of this dialog.
     */
    public static class PlatformPrivacyModeDialog extends android.app.DialogFragment {
        private String mTitle;
        private String mMessage;

        public PlatformPrivacyModeDialog() {
        }

        PlatformPrivacyModeDialog(String title, String message) {
            mTitle = title;
            mMessage = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog(getActivity(), mTitle, mMessage);
        }
    }
}
