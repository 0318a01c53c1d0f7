// Stand-in for the security center's permission declaration page (another app on the device), opened with
// miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW: shows the purpose it is given; Agree answers 1, Disagree 666.
package com.miui.securitycenter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionDeclareActivity extends Activity {
    public static final String ACTION = "miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW";
    public static final int RESULT_AGREE = 1;
    public static final int RESULT_REJECT = 666;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView purpose = new TextView(this);
        purpose.setText(getIntent().getStringExtra("all_purpose"));
        layout.addView(purpose);
        String[] permissions = getIntent().getStringArrayExtra("optional_perm");
        if (permissions != null) {
            for (String permission : permissions) {
                TextView item = new TextView(this);
                item.setText(permission);
                layout.addView(item);
            }
        }
        layout.addView(button("Agree", RESULT_AGREE));
        layout.addView(button("Disagree", RESULT_REJECT));
        setContentView(layout);
    }

    private Button button(String text, int result) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            setResult(result);
            finish();
        });
        return button;
    }
}
