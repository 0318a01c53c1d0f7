/*
 * Holds a progress from 0 to MAX and redraws when it changes. It measures itself from the
 * background ring, or from the progress drawable when there is no background. onDraw draws the
 * progress drawable through a pie-slice clip whose sweep matches the progress, with quick paths
 * for empty and full.
 */
package com.miui.backup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: the background drawable is the ring, and the progress drawable is
 * drawn over it clipped to a sector that starts at 12 o'clock and grows clockwise with the
 * progress (0 to 100).
 */
public class CircleProgressView extends View {
    private static final int MAX = 100;

    /**
     * Always within 0 to MAX, kept so by setProgress.
     */
    private int mProgress;
    private Drawable mProgressDrawable;
    private final Path mClipPath = new Path();
    private final RectF mArcRect = new RectF();

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0; an unchanged value
        // causes no redraw.
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgressDrawable(Drawable drawable) {
        mProgressDrawable = drawable;
        // Layout is requested because the measured size can come from this drawable when there is
        // no background.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A drawable with no intrinsic size reports -1, so it is raised to 0 and the size is left
        // to the layout params.
        Drawable d = getBackground() != null ? getBackground() : mProgressDrawable;
        int w = d != null ? Math.max(d.getIntrinsicWidth(), 0) : 0;
        int h = d != null ? Math.max(d.getIntrinsicHeight(), 0) : 0;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At zero progress only the background ring is drawn.
        if (mProgressDrawable == null || mProgress <= 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        mProgressDrawable.setBounds(0, 0, w, h);
        // At 100 no clip is needed, so the whole drawable is drawn directly.
        if (mProgress >= MAX) {
            mProgressDrawable.draw(canvas);
            return;
        }
        // The sector reaches past the corners so the whole ring inside it is drawn.
        float r = (float) Math.hypot(w, h);
        // A square centred on the view with half-side equal to the view's diagonal, so its arc
        // lies outside every corner.
        mArcRect.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
        mClipPath.reset();
        mClipPath.moveTo(w / 2f, h / 2f);
        // Android angles grow clockwise from 3 o'clock, so -90 is 12 o'clock; progress 25 sweeps
        // 90 degrees, ending at 3 o'clock.
        mClipPath.arcTo(mArcRect, -90f, 360f * mProgress / MAX);
        mClipPath.close();
        // The clip is saved and restored so it does not affect anything drawn after this view.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        mProgressDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
