/*
 * List row that can enter a swipe-to-delete mode, and hides its target image while in that mode.
 */
package com.miui.backup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView.OnConfirmDeleteListener;
import android.widget.SimpleDeletableListItem;

public class BackupListItem extends SimpleDeletableListItem {

	private ImageView mTargetImage;

	public BackupListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The image is found only after inflation, because child views exist only then. Entering
		// or leaving delete mode before this point would hit a null field.
		mTargetImage = (ImageView) findViewById(R.id.targetImage);
	}

	@Override
	public void enterDeleteMode(OnConfirmDeleteListener listener) {
		super.enterDeleteMode(listener);
		// Hidden while deleting and shown again on leaving, so the two overrides must stay paired.
		mTargetImage.setVisibility(View.GONE);
	}

	@Override
	public void leaveDeleteMode() {
		super.leaveDeleteMode();
		mTargetImage.setVisibility(View.VISIBLE);
	}

}
