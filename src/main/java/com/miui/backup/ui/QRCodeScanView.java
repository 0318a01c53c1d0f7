/*
 * Frame view that inflates the QR scan layout and moves a laser line image up and down inside the
 * scan square. doLaserScanAnim shows the line and starts the motion; clearLaserAndAnim stops it
 * and hides the line.
 */
package com.miui.backup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.backup.R;

public final class QRCodeScanView extends FrameLayout {
    private ImageView mImgLaserScanner;

    public QRCodeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view and attached, so findViewById below resolves
        // within it.
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.qrcode_scan_view, this, true);
        mImgLaserScanner = (ImageView) findViewById(R.id.img_laser_scanner);
    }

    public void clearLaserAndAnim() {
        mImgLaserScanner.clearAnimation();
        mImgLaserScanner.setVisibility(View.GONE);
    }

    public void doLaserScanAnim() {
        // The travel distance is the square's side minus the image height, so the line's bottom
        // stops at the lower edge. For example, a 600px side and a 20px image give a range of 0 to
        // 580px.
        float destY = getResources().getDimension(R.dimen.scan_qrcode_side_length);
        mImgLaserScanner.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, destY - mImgLaserScanner.getDrawable().getIntrinsicHeight());
        // Each sweep takes 3 s. Reverse mode sends the line back, and it repeats until
        // clearLaserAndAnim runs.
        anim.setDuration(3000);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        mImgLaserScanner.startAnimation(anim);
    }
}
