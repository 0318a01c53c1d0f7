/*
 * One infinite linear ValueAnimator sends each frame's angle to every SyncCircleView that has been
 * registered. Views are held in a weak set, so a circle its list no longer references drops out on
 * its own. The animator starts in the constructor. destroy stops it and empties the set, and
 * initAnimator starts a fresh one.
 */
package com.miui.backup.widget;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drives the loading circles of one list with a single endless animator, so every circle turns
 * in step. Views added with addCallback are held weakly; destroy stops the animator and drops
 * them.
 */
public class SyncController {
    private static final long DURATION = 1000;

    /**
     * A set view-backed by a WeakHashMap; there is no remove method, so collection is the only way
     * a live view leaves before destroy.
     */
    private final Set<SyncCircleView> mCallbacks =
            Collections.newSetFromMap(new WeakHashMap<SyncCircleView, Boolean>());
    private ValueAnimator mAnimator;

    public SyncController() {
        initAnimator();
    }

    /**
     * Starts the animator again, e.g. after destroy or after the views were rebuilt.
     */
    public void initAnimator() {
        // Cancels the old animator first so two animators never drive the same views at once.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // A turn of 0 to 360 degrees every DURATION ms, repeated forever at constant speed.
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float degrees = (float) animation.getAnimatedValue();
                // Iterates over a snapshot, so a view added or collected during the loop does not
                // disturb the iteration.
                for (SyncCircleView view : mCallbacks.toArray(new SyncCircleView[0])) {
                    if (view != null) {
                        view.onSync(degrees);
                    }
                }
            }
        });
        // Starts at once; circles added later pick up the shared angle on the next frame.
        mAnimator.start();
    }

    public void addCallback(SyncCircleView view) {
        if (view != null) {
            mCallbacks.add(view);
        }
    }

    /**
     * After this, addCallback still stores views, but nothing turns until initAnimator runs again.
     */
    public void destroy() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mCallbacks.clear();
    }
}
