/*
 * Draws a path image whose alpha fades under a band that sweeps vertically. Each frame the
 * drawable is painted into an offscreen bitmap, then a gradient rectangle with DST_OUT mode cuts
 * alpha out of it where the band lies, and the bitmap is drawn to the view. A repeating 0 to 1
 * animator sets the band position in mP; it runs while the view is attached and visible and is
 * cancelled when hidden or detached. The bitmap is freed on detach and rebuilt on the next draw.
 */
package com.miui.backup.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.miui.backup.R;

/**
 * This view draws the path drawable and changes its alpha with a moving gradient.
 */
public class TransPathView extends View {
    /**
     * Transparent, then mostly opaque, then transparent: under DST_OUT the opaque middle removes
     * most of the path's alpha and the ends remove nothing.
     */
    private static final int[] GRADIENT_PATTERN = new int[] { 0x00FFFFFF, 0xDDFFFFFF,
            0x00FFFFFF };// color for line gradient changes
    /**
     * Height in pixels of the gradient band.
     */
    private static final int GRADIENT_DIST = 160;
    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mP = (float) animation.getAnimatedValue();
            if (mIsReverse) {
                // Reverse flips progress so the band sweeps from bottom to top.
                mP = 1 - mP;
            }
            invalidate();
        }
    };
    // the path drawable
    private Drawable mDrawable;

    // use mCanvas to draw mDrawable and gradient on mBitMap
    private Canvas mCanvas;
    private Bitmap mBitMap;
    private boolean mIsReverse;
    private ValueAnimator mAnimator;
    private Paint mPaint;
    private float mP;

    public TransPathView(Context context) {
        this(context, null);
    }

    public TransPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDrawable = getResources().getDrawable(R.drawable.transing_in_progress);
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.addUpdateListener(mAnimatorUpdateListener);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setDuration(2000);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view always takes the drawable's intrinsic size, whatever the measure specs ask for.
        setMeasuredDimension(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        super.onDraw(canvas);
        // The bitmap is made lazily at the size seen on the first draw after attach and is not
        // rebuilt on resize.
        if (mBitMap == null) {
            mBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            mCanvas = new Canvas(mBitMap);
        }

        mDrawable.draw(mCanvas);
        // The band starts fully above the view and ends fully below it; with height 400: mP 0
        // gives top -160, bottom 0; mP 0.5 gives top 120, bottom 280; mP 1 gives top 400, bottom
        // 560.
        int top = (int) ((height + GRADIENT_DIST) * mP - GRADIENT_DIST);
        int bottom = top + GRADIENT_DIST;

        // CLAMP extends the transparent end colors beyond the band, so the rest of the rectangle
        // erases nothing.
        mPaint.setShader(new LinearGradient(0, top, 0, bottom, GRADIENT_PATTERN, null,
                Shader.TileMode.CLAMP));

        // DST_OUT keeps the bitmap's pixels scaled by one minus the gradient's alpha.
        mCanvas.drawRect(0, 0, width, height, mPaint);

        canvas.drawBitmap(mBitMap, 0, 0, null);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        startAnimation(visibility == View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the animator on attach if already visible.
        startAnimation(getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        startAnimation(false);
        if (mBitMap != null) {
            // Recycling frees the pixel memory; nulling both fields makes onDraw build a fresh
            // bitmap and canvas.
            mBitMap.recycle();
            mBitMap = null;
            mCanvas = null;
        }
    }

    public void setReverse(boolean isReverse) {
        mIsReverse = isReverse;
    }

    private void startAnimation(boolean bShow) {
        if (mAnimator != null) {
            if (bShow) {
                // The isStarted check keeps a running sweep from jumping back to progress 0.
                if (!mAnimator.isStarted()) {
                    mAnimator.start();
                }
            } else {
                mAnimator.cancel();
            }
        }
    }
}
