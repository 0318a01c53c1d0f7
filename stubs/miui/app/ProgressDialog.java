// Stand-in for the platform's miui.app.ProgressDialog: an AlertDialog showing an indeterminate spinner beside its message.
package miui.app;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
    public ProgressDialog(Context context) {
        super(context);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        setView(spinner);
    }
}
