/*
 * Base fragment for the screen that turns on backup encryption, with subclasses deciding how the
 * host closes. The view is inflated from enable_encrypt and its button is wired once the view
 * exists. A tap either starts adding a Xiaomi account, or, when one exists, records its name,
 * turns encryption on, may generate a primary password, and reports success through encryptDone.
 * The Home item reports cancellation through the same hook.
 */
package com.miui.backup.winzipaes;

import android.accounts.Account;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miui.backup.AccountUtils;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;

import miui.app.Fragment;

public abstract class EnableEncryptBase extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Light_Settings);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_encrypt, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.enable_encrypt_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home counts as backing out, so the subclass is told false; all other items get the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            encryptDone(false);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initUI(View view) {
        Button enableEncryptBtn = (Button) view.findViewById(R.id.enable_encrypt);
        enableEncryptBtn.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                MiStatHelper.recordCountEvent("encrypt_setting", "click_enable_encrypt");
                Account xiaomiAccount = AccountUtils.getXiaomiAccount(getActivity());
                // With no Xiaomi account the add-account flow starts and encryptDone is not
                // called, so the screen stays open and encryption stays off until the user taps
                // again.
                if (xiaomiAccount == null) {
                    AccountUtils.addAccount(getActivity(), null);
                } else {
                    // The name is stored before the flag is set because isEnableEncrypt compares
                    // it with the signed-in account and clears the flag on a mismatch.
                    EncryptPassword.setXiaomiAccount(getActivity(), xiaomiAccount.name);
                    EncryptPassword.enableEncrypt(getActivity(), true);
                    // Opened before the account's first encrypted backup: its password is made now.
                    Bundle args = getArguments();
                    if (args != null && args.getBoolean(EnableEncryptActivity.GENERATE_PASSWORD)) {
                        EncryptPassword.generatePrimaryPassword(getActivity(), xiaomiAccount.name);
                    }
                    encryptDone(true);
                }
            }
        });
    }

    /**
     * Called with true after encryption is enabled and with false when leaving through Home;
     * implementations close the screen.
     */
    protected abstract void encryptDone(boolean success);
}
