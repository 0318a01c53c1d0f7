// Stand-in for the platform's miuix PreferenceFragment: the androidx PreferenceFragmentCompat under the platform's name.
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
