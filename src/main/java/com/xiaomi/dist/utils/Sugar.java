/*
 * Runs lambdas that may throw checked exceptions and logs any Exception under the tag Sugar. The
 * value-returning forms return a default instead of the failed result; Errors are not caught.
 */
package com.xiaomi.dist.utils;

@Deprecated
public final class Sugar {
    private static final String TAG = "Sugar";
    private Sugar() {

    }

    public static interface FuncV {
        void apply() throws Exception;
    }

    public static interface FuncV1<P> {
        void apply(P p0) throws Exception;
    }

    public static interface Func0<R> {
        R apply() throws Exception;
    }

    public static void eat(FuncV action) {
        try {
            action.apply();
        } catch (Exception e) {
            android.util.Log.e(TAG, "eat exception", e);
        }
    }

    public static <R> R eat(Func0<R> action) {
        // The cast selects the two-argument overload, so a failure returns null.
        return eat(action, (R) null);
    }

    public static <R> R eat(Func0<R> action, R defVal) {
        try {
            return action.apply();
        } catch (Exception e) {
            android.util.Log.e(TAG, "eat exception", e);
            return defVal;
        }
    }

    public static <P> void eat(P p0, FuncV1<P> action) {
        try {
            action.apply(p0);
        } catch (Exception e) {
            android.util.Log.e(TAG, "eat exception", e);
        }
    }
}
