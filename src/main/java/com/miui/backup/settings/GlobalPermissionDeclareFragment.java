/*
 * Shows a permission declaration screen with seven checkboxes, a privacy policy link and
 * exit/agree buttons, and reports the user's choice to the host activity through its result code.
 * Each checkbox mirrors an integer in Settings.System: onCreatePreferences reads the stored
 * values, which count as checked when unset, and onPreferenceChange writes 1 or 0 back as the user
 * toggles. Agree succeeds only when canAccept finds every box checked; it then stores
 * has_agree_permission and finishes with RESULT_OK, and otherwise a tips dialog appears. Whether
 * that dialog is showing is saved in onSaveInstanceState and reopened in onViewCreated after
 * recreation.
 */
package com.miui.backup.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.backup.R;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.PermissionUtils;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;

public class GlobalPermissionDeclareFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener {

	/**
	 * Preference keys, which must match the keys in R.xml.permission_settings_global so that the
	 * lookups in onCreatePreferences find them.
	 */
	private static final String KEY_READ_CONTACTS = "key_read_contacts";
	private static final String KEY_WRITE_CONTACTS = "key_write_contacts";
	private static final String KEY_READ_CALL_LOG = "key_read_call_log";
	private static final String KEY_WRITE_CALL_LOG = "key_write_call_log";
	private static final String KEY_READ_STORAGE = "key_read_storage";
	private static final String KEY_WRITE_STORAGE = "key_write_storage";
	private static final String KEY_READ_MESSAGE = "key_read_message";
	/**
	 * Settings.System names holding 1 for allowed and 0 for not allowed; onPreferenceChange writes
	 * them and getSettingsState reads them.
	 */
	private static final String READ_CONTACTS_SETTINGS = "read_contacts_settings";// 读取联系人
	private static final String WRITE_CONTACTS_SETTINGS = "write_contacts_settings";// 写联系人
	private static final String READ_CALLLOG_SETTINGS = "read_calllog_settings";// 读通话记录
	private static final String WRITE_CALLLOG_SETTINGS = "write_calllog_settings";// 写通话记录
	private static final String READ_STORAGE_SETTINGS = "read_storage_setting s";// 读存储器
	private static final String WRITE_STORAGE_SETTINGS = "write_storage_settings";// 写存储器
	private static final String READ_MESSAGE_SETTINGS = "read_message_settings";// 读信息
	/**
	 * Result code sent to the host activity when the user taps exit, distinct from the
	 * Activity.RESULT_OK sent on agree.
	 */
	public static final int ALTERNATIVEUI_USER_REJECT = 1000;
	/**
	 * Threshold compared with Paint.measureText output in onViewCreated; a label measuring at
	 * least this much moves the buttons to the second group.
	 */
	private static final int PREDICT_BUTTON_WIDTH = 100;
	/**
	 * Bundle key recording whether the tips dialog was on screen when state was saved.
	 */
	private static final String IS_SHOW_DIALOG = "isShowDialog";
	private Context mContext;
	private View mView;

	private CheckBoxPreference readContactsPreference;
	private CheckBoxPreference writeContactsPreference;
	private CheckBoxPreference readCalllogPreference;
	private CheckBoxPreference writeCalllogPreference;
	private CheckBoxPreference readStoragePreference;
	private CheckBoxPreference writeStoragePreference;
	private CheckBoxPreference readMessagePreference;
	/**
	 * Kept so that onSaveInstanceState can ask whether it is showing; stays null until the first
	 * refused agree.
	 */
	private AlertDialog allowPermissionDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Cached for the Settings and resource calls made later from callbacks.
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment's own layout wraps the preference list: the list view built by the
		// superclass is placed inside prefs_container, so the privacy link and buttons of the
		// outer layout sit alongside it.
		mView = inflater
				.inflate(R.layout.global_permission_declare, container, false);
		ViewGroup prefs_container = (ViewGroup) mView
				.findViewById(R.id.prefs_container);
		// prefs_container is passed as the parent only for layout parameters; addView below does
		// the attaching.
		View prefs = super.onCreateView(inflater, prefs_container,
				savedInstanceState);
		prefs_container.addView(prefs);
		return mView;
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		setPreferencesFromResource(R.xml.permission_settings_global, rootKey);
		// Each key must exist in the XML as a CheckBoxPreference, because the fields are used
		// below without null checks.
		readContactsPreference = (CheckBoxPreference) findPreference(KEY_READ_CONTACTS);
		writeContactsPreference = (CheckBoxPreference) findPreference(KEY_WRITE_CONTACTS);
		readCalllogPreference = (CheckBoxPreference) findPreference(KEY_READ_CALL_LOG);
		writeCalllogPreference = (CheckBoxPreference) findPreference(KEY_WRITE_CALL_LOG);
		readStoragePreference = (CheckBoxPreference) findPreference(KEY_READ_STORAGE);
		writeStoragePreference = (CheckBoxPreference) findPreference(KEY_WRITE_STORAGE);
		readMessagePreference = (CheckBoxPreference) findPreference(KEY_READ_MESSAGE);
		// On tablets the call-log and message boxes are hidden and the storage titles swapped, but
		// the hidden boxes still receive their stored state and still count in canAccept.
		if (Build.IS_TABLET) {
			readCalllogPreference.setVisible(false);
			writeCalllogPreference.setVisible(false);
			readMessagePreference.setVisible(false);
			writeStoragePreference.setTitle(R.string.permission_write_storage_pad);
			readStoragePreference.setTitle(R.string.permission_read_storage_global_pad);
		}
		// The initial checked state comes from Settings.System, so a box whose setting was never
		// written shows as checked.
		readContactsPreference
				.setChecked(getSettingsState(mContext,
						READ_CONTACTS_SETTINGS));
		writeContactsPreference.setChecked(getSettingsState(mContext,
				WRITE_CONTACTS_SETTINGS));
		readCalllogPreference.setChecked(getSettingsState(
				mContext, READ_CALLLOG_SETTINGS));
		writeCalllogPreference.setChecked(getSettingsState(mContext,
				WRITE_CALLLOG_SETTINGS));
		readStoragePreference.setChecked(getSettingsState(mContext,
				READ_STORAGE_SETTINGS));
		writeStoragePreference.setChecked(getSettingsState(
				mContext, WRITE_STORAGE_SETTINGS));
		readMessagePreference.setChecked(getSettingsState(mContext,
				READ_MESSAGE_SETTINGS));

		// All seven boxes share this fragment as listener; onPreferenceChange tells them apart by
		// key.
		readContactsPreference.setOnPreferenceChangeListener(this);
		writeContactsPreference.setOnPreferenceChangeListener(this);
		readCalllogPreference.setOnPreferenceChangeListener(this);
		writeCalllogPreference.setOnPreferenceChangeListener(this);
		readStoragePreference.setOnPreferenceChangeListener(this);
		writeStoragePreference.setOnPreferenceChangeListener(this);
		readMessagePreference.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The privacy string resource is filled with the URL from PermissionUtils and parsed as
		// HTML, and LinkMovementMethod makes its anchor tappable.
		TextView mPrivacyLink = (TextView) view.findViewById(R.id.privacy_link);
		mPrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());
		mPrivacyLink.setText(Html.fromHtml(mContext.getString(
				R.string.privacy_policy_link, PermissionUtils.getPrivacyUrl())));
		Button exit_btn1 = (Button) view.findViewById(R.id.exit_btn1);
		Button agree_btn1 = (Button) view.findViewById(R.id.agree_btn1);
		// The labels are read from the first group's buttons; their measured widths decide which
		// group is shown.
		String exitTextString = exit_btn1.getText().toString();
		String agreeTextString = agree_btn1.getText().toString();
		View buttonGroup1 = view.findViewById(R.id.button_group1);
		View buttonGroup2 = view.findViewById(R.id.button_group2);
		AppUtils.getNavigationBarHeight(getActivity(), buttonGroup1, 0);
		AppUtils.getNavigationBarHeight(getActivity(), buttonGroup2, 0);
		// Example: if the agree label measures 120 with this default Paint, then 120 ≥ 100 selects
		// the second group; if both labels measure under 100, group 1 stays visible.
		Paint paint = new Paint();
		float exitTextLength = paint.measureText(exitTextString);
		float agreeTextLength = paint.measureText(agreeTextString);
		// Long button labels switch to the second button layout
		if (exitTextLength >= PREDICT_BUTTON_WIDTH
				|| agreeTextLength >= PREDICT_BUTTON_WIDTH) {
			buttonGroup1.setVisibility(View.GONE);
			buttonGroup2.setVisibility(View.VISIBLE);
			// The button variables are repointed at the second group, so the listeners below land
			// on the visible buttons.
			exit_btn1 = (Button) view.findViewById(R.id.exit_btn2);
			agree_btn1 = (Button) view.findViewById(R.id.agree_btn2);
		}
		exit_btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rejecting ends the host activity with ALTERNATIVEUI_USER_REJECT, so the caller
				// can tell this apart from agreement.
				getActivity().setResult(ALTERNATIVEUI_USER_REJECT);
				getActivity().finish();
			}
		});
		agree_btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Agreement needs all seven boxes checked; the agreed flag is written to
				// Settings.System before finishing with RESULT_OK.
				if (canAccept()) {
					Settings.System.putInt(mContext.getContentResolver(),
							"has_agree_permission", 1);
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} else {
					showPermissionTipsDialog();
				}
			}
		});
		// After recreation the tips dialog is reopened if onSaveInstanceState recorded it as
		// showing.
		if (savedInstanceState != null) {
			boolean isShowDialog = savedInstanceState.getBoolean(IS_SHOW_DIALOG,
					false);
			if (isShowDialog) {
				showPermissionTipsDialog();
			}
		}
	}

	/**
	 * Builds a fresh dialog on each call and keeps it in allowPermissionDialog; its single button
	 * is given a null listener.
	 */
	private void showPermissionTipsDialog() {
		allowPermissionDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.grant_all_permission_title))
                .setMessage(mContext.getString(R.string.revoke_permission_dialog_content))
                .setPositiveButton(mContext.getString(R.string.user_know_button_text), null)
                .create();
		allowPermissionDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a showing dialog is recorded; otherwise the key is absent and onViewCreated reads
		// false.
		if (allowPermissionDialog != null && allowPermissionDialog.isShowing())
			savedInstanceState.putBoolean(IS_SHOW_DIALOG, true);
	}

	/**
	 * Maps the toggled box's key to its Settings.System name and stores 1 for checked or 0 for
	 * unchecked; the cast expects the Boolean that CheckBoxPreference supplies. A key matching
	 * none of the seven writes nothing, and returning true lets the checkbox keep its new state.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean state = (boolean) newValue;
		if (KEY_READ_CONTACTS.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					READ_CONTACTS_SETTINGS, state ? 1 : 0);
		} else if (KEY_WRITE_CONTACTS.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					WRITE_CONTACTS_SETTINGS, state ? 1 : 0);
		} else if (KEY_READ_CALL_LOG.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					READ_CALLLOG_SETTINGS, state ? 1 : 0);
		} else if (KEY_WRITE_CALL_LOG.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					WRITE_CALLLOG_SETTINGS, state ? 1 : 0);
		} else if (KEY_READ_STORAGE.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					READ_STORAGE_SETTINGS, state ? 1 : 0);
		} else if (KEY_WRITE_STORAGE.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					WRITE_STORAGE_SETTINGS, state ? 1 : 0);
		} else if (KEY_READ_MESSAGE.equals(preference.getKey())) {
			Settings.System.putInt(mContext.getContentResolver(),
					READ_MESSAGE_SETTINGS, state ? 1 : 0);
		}
		return true;
	}

	/**
	 * An unset setting reads as the default 1 and so counts as allowed; any stored value other
	 * than 1 reads as false.
	 */
	private boolean getSettingsState(Context context, String settings) {
		return Settings.System.getInt(context.getContentResolver(), settings, 1)==1;
	}

	/**
	 * Reads the checkboxes rather than Settings.System, and includes the boxes hidden on tablets.
	 */
	private boolean canAccept() {
		return readContactsPreference.isChecked()
				&& writeContactsPreference.isChecked()
				&& readCalllogPreference.isChecked()
				&& writeCalllogPreference.isChecked()
				&& readStoragePreference.isChecked()
				&& writeStoragePreference.isChecked()
				&& readMessagePreference.isChecked();
	}
}
