/*
 * Gallery subclass that restyles each child by its horizontal distance from the gallery's content
 * center. Static transformations are enabled in the constructor so Gallery calls
 * getChildStaticTransformation for each child, which sets scale and alpha directly on the view.
 * centerX is recomputed in onSizeChanged from the width and padding. The distance limit comes from
 * setScreenWidth, with a 72 dp floor. The rotation and zoom values are only stored and returned by
 * their accessors.
 */
package com.evtavan.violintuner.tuner;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import app.util.ResourceUtils;

public class TunerModeGallery extends Gallery {

    private Camera mCamera = new Camera();
    private int maxRotationAngle = 45;
    private int maxZoom = -120;
    private int screenWidth;
    private int centerX;


    public TunerModeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this flag the ViewGroup does not call getChildStaticTransformation.
        this.setStaticTransformationsEnabled(true);
    }

    private static int getViewCenter(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }

    private int getMaxDistance() {
        // For example, a screen width of 1080 gives 540 unless 72 dp is larger in pixels. Until
        // setScreenWidth is called, screenWidth is 0 and the 72 dp value is used.
        return Math.max(this.screenWidth / 2, ResourceUtils.dpToPx(72.0f));
    }

    // Children shrink and fade the further they are from the center.
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childViewCenter = getViewCenter(child);
        float distance = Math.abs(Math.abs(childViewCenter) - centerX);
        // With a maximum distance of 540, a child 270 px off center gives ratio 0.5, hence scale
        // 0.85 and alpha 0.65. Any distance of 540 or more clamps to 1, giving scale 0.7 and alpha
        // 0.3.
        float ratio = Math.min((float)distance / getMaxDistance(), 1);

        float scaleX = mapRange(ratio, 0, 1, 1, 0.7f);
        float alpha = mapRange(ratio, 0, 1, 1, 0.3f);
        child.setScaleX(scaleX);
        child.setScaleY(scaleX);
        child.setAlpha(alpha);
        // The Transformation is left unchanged; the effect comes entirely from the view properties
        // set above.
        return true;
    }

    private float mapRange(float value, float low1,
                          float high1, float low2, float high2) {
        // Linear map from [low1, high1] to [low2, high2]. For example, mapRange(0.5, 0, 1, 1, 0.7)
        // = 1 + 0.5 * (-0.3) = 0.85.
        return low2 + (value - low1) * (high2 - low2) / (high1 - low1);
    }

    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, a width of 1000 with 20 px padding on each side gives (1000 - 40) / 2 + 20
        // = 500.
        centerX = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
