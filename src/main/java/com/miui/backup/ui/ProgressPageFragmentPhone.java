/*
 * Phone progress page: on success it sets RESULT_OK with the data on the host activity, then
 * finishes the activity whatever the outcome.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import miui.R;

public class ProgressPageFragmentPhone extends ProgressPageFragmentBase {

    /**
     * The tag ProgressPageActivity uses to find this fragment again after recreation.
     */
    public static final String FRAG_TAG = ProgressPageFragmentPhone.class.getSimpleName();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Dark_NoTitle);
    }

    @Override
    protected void onResult(boolean succeed, Intent data) {
        if (succeed) {
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        getActivity().finish();
    }
}
