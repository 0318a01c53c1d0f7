/*
 * A TextView that shows an integer and remembers it: setScore stores the value and writes its
 * decimal text, and getScore returns the stored value.
 */
package com.miui.backup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the total progress of a task as a number (0 to 100); the percent sign is a separate
 * view.
 */
public class NumberProgressView extends TextView {
    private int mScore;

    public NumberProgressView(Context context) {
        super(context);
    }

    public NumberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScore(int score) {
        mScore = score;
        setText(String.valueOf(score));
    }

    public int getScore() {
        // Text set directly with setText does not change this value.
        return mScore;
    }
}
