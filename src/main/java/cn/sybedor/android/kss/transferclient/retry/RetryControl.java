package cn.sybedor.android.kss.transferclient.retry;

import miui.cloud.common.XLogger;

/**
 *        Loop control for retry.
 *        
 *        retry count : <br>
 *                set for all instances by {@link #setMaxRetryLimit} <br>
 *  
 *        retry delay : <br>
 *                1. basically set by caller <br>
 *                2. modified by RetryDelayConfig
 *        
 */
public class RetryControl {
    private static int mMaxRetryLimit;
    
    public static void setMaxRetryLimit(int limit) {
        mMaxRetryLimit = limit;
    }
    
    /**
     * Copied once per instance, so a later setMaxRetryLimit leaves existing controls unchanged; if
     * the limit is never set, it is 0.
     */
    private int mRetryCountDown = mMaxRetryLimit;

    /**
     * Starts true so the first loopForRetry passes the check.
     */
    private boolean mDoneOrRetryCalled = true;
    private boolean mDone = false;
    
    /**
     * <pre>
     * Must be used in loop structure, It must be followed by a {@link #done} or {@link #retry} method invoke.
     * condition of loop must be *true*.
     * </pre>
     * @return whether to loop.
     */
    public boolean loopForRetry() {
        if (!mDoneOrRetryCalled)
            throw new IllegalStateException(
                    "either *done* or *retry* must be called at the end of a loop");
        mDoneOrRetryCalled = false;
        // Returns false without decrementing; another call after this throws, since the flag was
        // just cleared.
        if (mDone) {
            return false;
        }
        // Counted per pass, before the body runs: with a limit of 3 the passes see 2, 1, 0, so the
        // third retry throws and the body runs at most three times.
        mRetryCountDown--;
        return true;
    }
    
    
    /**
     * For some scene we need only get the countdown.
     * Otherwise use {@link #loopForRetry} instead it usually.
     * @return the number of remaining retries
     */
    public int getRetryCountDown() {
        return mRetryCountDown;
    }
    
    /**
     * <pre>
     * Should be used in a loop started with {@link #loopForRetry}.
     * After this method is called, the next {@link #loopForRetry} returns false.
     * </pre>
     */
    public void done() {
        if (mDoneOrRetryCalled)
            throw new IllegalStateException("*done* or *retry* has been called");
        
        mDoneOrRetryCalled = true;
        mDone = true;
    }

    /**
     * <pre>
     * Should be used in a loop started with {@link #loopForRetry}.
     * @param retryExceptionAndWhy the reason of retry, thrown when no retries remain.
     * @param retryDelay the base retry delay in millisecond, adjusted by RetryDelayConfig.
     * </pre>
     * @throws InterruptedException
     * @throws TypeRetryReason
     */
    public <TypeRetryReason extends Exception> void retry(
            TypeRetryReason retryExceptionAndWhy, long retryDelay)
            throws InterruptedException, TypeRetryReason {
        if (mDoneOrRetryCalled)
            throw new IllegalStateException("*done* or *retry* has been called");
        mDoneOrRetryCalled = true;

        // The flag is already set, so running out still counts as this pass's retry call.
        if (mRetryCountDown <= 0) {
            throw retryExceptionAndWhy;
        }
        // Thread.interrupted() clears the interrupt flag while checking it
        if (Thread.interrupted())
            throw new InterruptedException();
        long delay = RetryDelayConfig.getDelay(retryDelay);
        XLogger.logi("Need retry after "
                + delay + " ms, because "
                + retryExceptionAndWhy);
        Thread.sleep(delay);
    }
}
