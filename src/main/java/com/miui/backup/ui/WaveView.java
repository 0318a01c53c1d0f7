package com.miui.backup.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miui.backup.R;

public class WaveView extends View {
    private final int MAX_ALPHA = 153;
    private final int DURATION_TO_MAX_R = 1000;
    private final int TIME_C_DELAY = 300;// the delay between the two circles
    private final int CNT_C = 3;// the cnt of circles on the page
    private final int CIRCLE_BOLD = 4;// the bold of the circle
    /**
     * 1000 + 300 * (3 - 1) = 1600 ms, so the last circle starts at 600 ms and reaches MAX_R
     * exactly at the end of the cycle.
     */
    private final int DURATION_ALL = DURATION_TO_MAX_R + TIME_C_DELAY * (CNT_C - 1);
    private final int MAX_R;
    private final int MIN_R;
    private float mP;
    private Paint mPaint;

    // true means the wave runs backwards
    private boolean mIsReverse;

    private ValueAnimator mAnimator;

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mP = (float) animation.getAnimatedValue();
            if (mIsReverse) {
                // Reversing plays the cycle backwards, so the circles shrink from MAX_R to MIN_R,
                // starting with the highest index.
                mP = 1 - mP;
            }
            invalidate();
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The dimensions are diameters, halved here to get radii.
        MAX_R = getResources().getDimensionPixelSize(R.dimen.trans_wave_max_d) / 2;
        MIN_R = getResources().getDimensionPixelSize(R.dimen.trans_wave_min_d) / 2;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CIRCLE_BOLD);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION_ALL);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(mAnimatorUpdateListener);
    }

    public void setWaveColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float cX = getWidth() / 2f;
        final float cY = getHeight() / 2f;
        for (int i = 0; i < CNT_C; i++) {
            drawCircle(canvas, i, cX, cY);
        }
    }

    private void drawCircle(Canvas canvas, int circleIndex, float cX, float cY) {
        float p = getProgressForCircle(circleIndex);
        float r = getCircleRadiusByProgress(p);
        int alpha = getColorByProgress(p);

        mPaint.setAlpha(alpha);
        canvas.drawCircle(cX, cY, r, mPaint);
    }

    /**
     * Get current progress for the circle whose index is circleIndex
     */
    private float getProgressForCircle(int circleIndex) {
        float p = 0f;
        if (circleIndex < CNT_C) {
            // Circle i starts TIME_C_DELAY * i ms into the cycle. At mP=0.5, time is 800 - 300i,
            // giving p values of 0.8, 0.5 and 0.2.
            float time = mP * DURATION_ALL - circleIndex * TIME_C_DELAY;
            if (time < 0) {
                p = 0f;
            } else {
                p = time / DURATION_TO_MAX_R;
            }
            // A circle whose growth has ended is reset to p=0, which gives it alpha 0, so it is
            // invisible until the next cycle.
            if (p > 1f) {
                p = 0f;
            }
        }
        return p;
    }

    /**
     * Get the alpha value depending on the progress.
     * The alpha rises until the progress is 0.5 and falls after it,
     * so the alpha will be max when the progress is 0.5
     *
     * @param p progress range 0 to 1.
     */
    private int getColorByProgress(float p) {
        // Alpha follows a triangle shape: p=0.25 gives 76, p=0.5 gives 153, p=0.75 gives 76, and
        // both ends give 0.
        float t = p <= 0.5f ? p * 2 : (1 - p) * 2;
        return (int) (t * MAX_ALPHA);
    }

    /**
     * Get the circle radius depending on the progress
     *
     * @param p range 0 to 1.
     */
    private float getCircleRadiusByProgress(float p) {
        return (MAX_R - MIN_R) * p + MIN_R;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        startAnimation(visibility == View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Attaching again reports the visibility, which starts the animator again.
        startAnimation(false);
    }

    public void setReverse(boolean isReverse) {
        mIsReverse = isReverse;
    }

    private void startAnimation(boolean bShow) {
        if (mAnimator != null) {
            if (bShow) {
                // The isStarted check stops repeated visibility events from restarting a cycle
                // that is already running.
                if (!mAnimator.isStarted()) {
                    mAnimator.start();
                }
            } else {
                mAnimator.cancel();
            }
        }
    }
}
