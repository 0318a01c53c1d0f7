/*
 * A custom FrameLayout that stacks a main icon with one of three overlays (a receiving wave, a
 * sending wave or a circular progress ring) and a description label whose vertical position
 * depends on the active overlay. setAnimType either switches at once through doSetAnimType or
 * cross-fades: it fades out the overlay now visible, fades in the new one and slides the label.
 * Each fade's end listener calls doSetAnimType with mTendingAnimType, which sets visibility and
 * mAnimType, so mAnimType lags the requested type until a fade ends.
 */
package com.miui.backup.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.backup.R;

import miui.widget.CircleProgressView;

public class AnimIconView extends FrameLayout {

	public static final int ANIMTYPE_NONE = 0;
	public static final int ANIMTYPE_RECEIVING = 1;
	public static final int ANIMTYPE_SENDING = 2;
	public static final int ANIMTYPE_PROGRESS = 3;

	private ImageView mImgMainIcon;
	private FrameLayout mLytMain;
	private TextView mTxtDescript;
	private WaveView mWvReceiving;
	private WaveView mWvSending;
	private CircleProgressView mCpvProgress;
	private int mAnimType = ANIMTYPE_NONE;
	/**
	 * Type asked for by the latest animated setAnimType, applied when a fade ends; a newer request
	 * before then replaces it.
	 */
	private int mTendingAnimType = ANIMTYPE_NONE;

	public AnimIconView(Context context) {
		this(context, null);
	}

	public AnimIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.anim_icon_view, this, true);

		mImgMainIcon = (ImageView) findViewById(R.id.img_main_icon);
		mLytMain = (FrameLayout) findViewById(R.id.lyt_main);
		mTxtDescript = (TextView) findViewById(R.id.txt_dscript);
		mCpvProgress = (CircleProgressView) findViewById(R.id.cpv_progress);
		mWvSending = (WaveView) findViewById(R.id.wv_sending);
		mWvReceiving = (WaveView) findViewById(R.id.wv_receiving);

		mCpvProgress.setProgress(0);
		mCpvProgress.setBackgroundResource(R.drawable.transing_progress_bg);
		mCpvProgress.setProgressResource(R.drawable.transing_progress_fg);
		mWvReceiving.setWaveColor(getResources().getColor(R.color.trans_wave_receiving));
		mWvSending.setWaveColor(getResources().getColor(R.color.trans_wave_sending));
		mImgMainIcon.setImageResource(R.drawable.icon_new_device);

		// mAnimType already equals ANIMTYPE_NONE here, so this call returns at once and the
		// overlays keep their layout-defined visibility.
		doSetAnimType(ANIMTYPE_NONE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The label position depends on getHeight(), which is 0 before the first layout, so it is
		// recomputed after each layout pass.
		updateDescriptPos(mAnimType);
	}

	public void setReverse(boolean reverse) {
		mWvReceiving.setReverse(reverse);
		mWvSending.setReverse(reverse);
	}

	public void setAnimType(int type, boolean showAnimation) {
		if (showAnimation) {

			//If the new animation type equal current animation type, don't need play animation
			if (type == mAnimType) return;

			mTendingAnimType = type;

			View shownView = null, hiddenView = null;
			// The first visible child of mLytMain other than the main icon is taken as the overlay
			// to fade out.
			for (int i = 0; i < mLytMain.getChildCount(); ++i) {
				View v = mLytMain.getChildAt(i);
				if (v.getId() == mImgMainIcon.getId()) {
					continue;
				}

				if (v.getVisibility() == View.VISIBLE) {
					shownView = v;
					break;
				}
			}

			// For ANIMTYPE_NONE nothing fades in; doFadeAnimation ignores a null view.
			switch (type) {
			case ANIMTYPE_NONE:
				hiddenView = null;
				break;
			case ANIMTYPE_RECEIVING:
				hiddenView = mWvReceiving;
				break;
			case ANIMTYPE_SENDING:
				hiddenView = mWvSending;
				break;
			case ANIMTYPE_PROGRESS:
				hiddenView = mCpvProgress;
				break;
			}

			doFadeAnimation(shownView, false);
			doFadeAnimation(hiddenView, true);

			float destY = computeDescriptPosY(type);
			float srcY = mTxtDescript.getY();
			// Skips the label animation when the target differs from the current y by less than
			// 0.00001 px.
			if (Math.abs(destY - srcY) >= 0.00001) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(mTxtDescript,
						"y", new float[] { srcY, destY });
				animator.setDuration(500);
				animator.start();
			}
		} else {
			doSetAnimType(type);
		}
	}

	/**
	 * Fades v over 500 ms; an outgoing view ends at alpha 0 and is then set GONE by doSetAnimType.
	 * Both fades end in doSetAnimType(mTendingAnimType), and the second call returns early because
	 * the type already matches.
	 */
	private void doFadeAnimation(View v, boolean in) {
		if (null != v) {
			v.setVisibility(View.VISIBLE);
			
			ObjectAnimator animator;
			if (in) {
			    animator = ObjectAnimator.ofFloat(v, "alpha", new float[] { 0f, 1f });
			} else {
			    animator = ObjectAnimator.ofFloat(v, "alpha", new float[] { 1f, 0f });
			}
			animator.setDuration(500);
			animator.addListener(new AnimatorListenerAdapter() {
			    
			    @Override
			    public void onAnimationEnd(Animator animation) {
			        doSetAnimType(mTendingAnimType);
			    }
			});
			animator.start();
		}
	}
	
	private void doSetAnimType(int type) {
		// Returning on an unchanged type makes the repeated end-listener calls harmless.
		if (type == mAnimType) return;
		
		mAnimType = type;
		
		switch (mAnimType) {
		case ANIMTYPE_NONE:
			mWvReceiving.setVisibility(View.GONE);
			mWvSending.setVisibility(View.GONE);
			mCpvProgress.setVisibility(View.GONE);
			break;
		case ANIMTYPE_RECEIVING:
			// Alpha is reset to 1 because an earlier fade-out may have left this view at 0.
			mWvReceiving.setAlpha(1f);
			mWvReceiving.setVisibility(View.VISIBLE);
			mWvSending.setVisibility(View.GONE);
			mCpvProgress.setVisibility(View.GONE);
			break;
		case ANIMTYPE_SENDING:
			mWvReceiving.setVisibility(View.GONE);
			mWvSending.setAlpha(1f);
			mWvSending.setVisibility(View.VISIBLE);
			mCpvProgress.setVisibility(View.GONE);
			break;
		case ANIMTYPE_PROGRESS:
			mWvReceiving.setVisibility(View.GONE);
			mWvSending.setVisibility(View.GONE);
			mCpvProgress.setAlpha(1f);
			mCpvProgress.setVisibility(View.VISIBLE);
			break;
		}
		
		updateDescriptPos(mAnimType);
	}

	private void updateDescriptPos(int type) {
		float destY = computeDescriptPosY(type);
		float srcY = mTxtDescript.getY();
		if (Math.abs(destY - srcY) >= 0.000001) {
			mTxtDescript.setY(destY);
			requestLayout();
		}
	}

	/**
	 * Label top = view height - padding - label height; e.g. a 600 px view, 40 px padding and a 30
	 * px label give y = 530. Receiving and sending use the searching padding; none and progress
	 * use the normal one.
	 */
	private float computeDescriptPosY(int type) {
		int descriptPaddingBottom = 0;
		switch (type) {
		case ANIMTYPE_NONE:
			descriptPaddingBottom = getResources()
					.getDimensionPixelSize(
							R.dimen.trans_ami_descript_padding_bottom_normal);
			break;
		case ANIMTYPE_RECEIVING:
			descriptPaddingBottom = getResources()
					.getDimensionPixelSize(
							R.dimen.trans_ami_descript_padding_bottom_searching);
			break;
		case ANIMTYPE_SENDING:
			descriptPaddingBottom = getResources()
					.getDimensionPixelSize(
							R.dimen.trans_ami_descript_padding_bottom_searching);
			break;
		case ANIMTYPE_PROGRESS:
			descriptPaddingBottom = getResources()
					.getDimensionPixelSize(
							R.dimen.trans_ami_descript_padding_bottom_normal);
			break;
		}
		return getHeight() - descriptPaddingBottom
				- mTxtDescript.getHeight();
	}

	public void setMainIcon(int res) {
		mImgMainIcon.setImageResource(res);
	}

	public void setIconDescript(int res) {
		setIconDescript(getResources().getString(res));
	}

	public void setIconDescript(String text) {
		mTxtDescript.setText(text);
	}

	public void setProgressFg(int res) {
		mCpvProgress.setProgressResource(res);
	}

	/**
	 * Switches to the progress overlay without animation before setting the value, so progress
	 * updates never cross-fade.
	 */
	public void setProgress(int progress) {
		if (mCpvProgress != null) {
			setAnimType(ANIMTYPE_PROGRESS, false);
		}
		mCpvProgress.setProgress(progress);
	}
}
