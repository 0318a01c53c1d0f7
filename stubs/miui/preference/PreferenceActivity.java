// Stand-in for the platform's miui.preference.PreferenceActivity: the framework PreferenceActivity under the platform's name.
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
