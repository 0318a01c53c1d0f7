/*
 * Renders the title block of the backup screen from a custom layout, switching between a
 * signed-out welcome with two hints and a signed-in view with account name, last backup and
 * stored-backup text. The setters only store values; notifyContentsChanged must be called
 * afterwards so the framework rebinds and onBindView applies them. Text fields start as empty
 * strings, so a bind before any setter shows blank lines.
 */
package com.miui.milk.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.miui.backup.R;

public class TitleCustomPreference extends PreferenceCategory {

	private boolean hasAccount = false;

	// init default values
	private String accountName = "";
	private String lastBackup = "";
	private String backupStores = "";

	public TitleCustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_title_custom);
	}

	public void setHasAccount(boolean value) {
		hasAccount = value;
	}

	public void setAccountName(String accountNameHint) {
		accountName = accountNameHint;
	}

	public void setlastBackup(String lastBackupHint) {
		lastBackup = lastBackupHint;
	}

	public void notifyContentsChanged() {

		notifyChanged();

	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView welcomeView = (TextView) view.findViewById(R.id.welcome);
		TextView hint1View = (TextView) view.findViewById(R.id.hint1);
		TextView hint2View = (TextView) view.findViewById(R.id.hint2);

		TextView accountnameView = (TextView) view
				.findViewById(R.id.accountname);
		TextView lastbackupView = (TextView) view
				.findViewById(R.id.lastbackup);
		TextView backupStoresView = (TextView) view
				.findViewById(R.id.backupStores);

		// Texts are set even when the account views end up hidden, so they are already filled when
		// hasAccount changes.
		accountnameView.setText(accountName);
		lastbackupView.setText(lastBackup);
		backupStoresView.setText(backupStores);

		// The three welcome views and the three account views switch as two groups and are never
		// visible together.
		if (hasAccount == true) {
			welcomeView.setVisibility(View.GONE);
			hint1View.setVisibility(View.GONE);
			hint2View.setVisibility(View.GONE);

			accountnameView.setVisibility(View.VISIBLE);
			lastbackupView.setVisibility(View.VISIBLE);
			backupStoresView.setVisibility(View.VISIBLE);

		} else {
			welcomeView.setVisibility(View.VISIBLE);
			hint1View.setVisibility(View.VISIBLE);
			hint2View.setVisibility(View.VISIBLE);

			accountnameView.setVisibility(View.GONE);
			lastbackupView.setVisibility(View.GONE);
			backupStoresView.setVisibility(View.GONE);

		}

	}
}
