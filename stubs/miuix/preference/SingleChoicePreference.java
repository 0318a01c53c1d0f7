// Stand-in for the platform's miuix SingleChoicePreference: a checkable androidx preference (one choice of a group).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class SingleChoicePreference extends CheckBoxPreference {
    public SingleChoicePreference(Context context) {
        super(context);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
