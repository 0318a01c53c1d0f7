// Stand-in for the platform's miuix ProgressDialog: the framework ProgressDialog under the platform's name.
package miuix.appcompat.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
