/*
 * Shows one privacy preference that, when tapped, opens the privacy policy page for the device
 * locale in whatever activity handles ACTION_VIEW. The static getPrivacyUrl builds that address
 * from the configuration locale and needs only a Context, not a fragment instance.
 */
package com.miui.backup.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.miui.backup.R;
import com.miui.backup.utils.AppUtils;

import java.util.Locale;

import miuix.preference.PreferenceFragment;

public class PrivacySettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String KEY_PRIVACY_SETTINGS = "key_privacy_settings";
    /**
     * Privacy policy URL, filled with the locale's language and country.
     */
    private static final String PRIVACY = "https://privacy.vendor.example/all/%1$s_%2$s";

    private Context mContext;

    private Preference privacySettingsPreference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.privacy_settings, rootKey);
        // The key must exist in R.xml.privacy_settings, because the listener is set without a null
        // check.
        privacySettingsPreference = findPreference(KEY_PRIVACY_SETTINGS);
        privacySettingsPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_PRIVACY_SETTINGS.equals(preference.getKey())) {
            Uri uri = Uri.parse(getPrivacyUrl(mContext));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is started only when AppUtils finds an activity for it; otherwise the tap
            // does nothing.
            if (AppUtils.isIntentActivityExist(mContext, intent))
                mContext.startActivity(intent);
        }
        return true;
    }

    /**
     * Fills the first placeholder with the language and the second with the country. For example,
     * a zh-CN locale gives a path ending in zh_CN, and a locale without a country ends in a bare
     * underscore, as in en_.
     */
    public static String getPrivacyUrl(Context mContext) {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return String.format(PRIVACY, language, country);
    }
}
