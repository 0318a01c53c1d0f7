package com.miui.backup.service;

import java.util.List;

/**
 * Receives the sizes that TransItemSizeGetter predicts: app sizes, app SD data sizes and media
 * sizes as they come, then one call when every getter is done.
 */
public interface OnSizePredictedListener {
    void onAppSizeGot(List<TransSizeProgressItem> progressItems);

    void onSdDataSizeGot(List<TransSizeProgressItem> progressItems);

    void onMediaSizeGot(List<TransSizeProgressItem> progressItems);

    void onPredictSizeDone();
}
