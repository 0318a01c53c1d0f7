/*
 * A SyncController pushes the current angle through onSync. The view stores it and redraws when
 * visible, and draw rotates the canvas about the view's centre, so the whole background turns.
 * Size comes from the background's intrinsic size.
 */
package com.miui.backup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading circle: its background drawable is drawn turned by the angle its SyncController
 * last gave it.
 */
public class SyncCircleView extends View {
    /**
     * Last angle from the controller, from 0 to 360 degrees.
     */
    private float mDegrees;

    public SyncCircleView(Context context) {
        super(context);
    }

    public SyncCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Package-private, so only code in this package, such as SyncController, drives the rotation.
     */
    void onSync(float degrees) {
        mDegrees = degrees;
        // Hidden views keep the angle but skip the redraw, so they show the current angle when
        // they become visible again.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        // Rotating before super.draw turns the background and anything else the view draws, and
        // restoring afterwards keeps the rotation from reaching siblings.
        canvas.rotate(mDegrees, getWidth() / 2f, getHeight() / 2f);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no background the view measures 0 by 0 unless the layout gives it a size.
        Drawable background = getBackground();
        int w = background != null ? Math.max(background.getIntrinsicWidth(), 0) : 0;
        int h = background != null ? Math.max(background.getIntrinsicHeight(), 0) : 0;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
