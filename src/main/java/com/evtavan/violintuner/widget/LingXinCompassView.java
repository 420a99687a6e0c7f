/*
 * Draws a square dial of tick marks and labels in two colors: an in-range band from -10 to 10, and
 * out-of-range arcs that run out to -50 and 50. onMeasure forces a square so that one center and
 * one radius serve both axes. onDraw turns the canvas 5 degrees about the center for each tick.
 * setBearing stores a float that is also reported as accessibility text.
 */
package com.evtavan.violintuner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.evtavan.violintuner.R;

public class LingXinCompassView extends View {
    /**
     * Also used as the vertical offset of the label baseline below the rim.
     */
    private int textWidth; //"10"的文字宽度
    private Paint wrongTextPaint;
    private Paint wrongLinePaint;
    private Paint rightTextPaint;
    private Paint rightLinePaint;
    private float bearing;

    /**
     * Shared by all instances and read on first use from the system display metrics; 0 means it
     * has not been read yet.
     */
    private static float density = 0;

    public LingXinCompassView(Context context,AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 16 dp gives 44.0 + 0.5 = 44.5, which truncates
     * to 44.
     */
    @SuppressWarnings("deprecation")
    private int dpToPx(float dp) {
        if(density==0) density = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dp*density+0.5f);
    }

    /**
     * With no constraint the size is a fixed 200 pixels, not dp. EXACTLY and AT_MOST both take the
     * size from the spec as it is.
     */
    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    private int measureSize(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if(mode==MeasureSpec.UNSPECIFIED)  result=200;
        else { result = size; }
        return result;
    }

    protected void initPaints() {
        setFocusable(true);
        Resources resources = this.getResources();

        wrongTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wrongTextPaint.setColor(resources.getColor(R.color.tuner_wrong));
        wrongTextPaint.setTextSize(dpToPx(16));
        rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightTextPaint.setColor(resources.getColor(R.color.tuner_right));
        rightTextPaint.setTextSize(dpToPx(16));
        textWidth = (int) rightTextPaint.measureText("10");
        wrongLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wrongLinePaint.setColor(resources.getColor(R.color.tuner_wrong));
        rightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightLinePaint.setColor(resources.getColor(R.color.tuner_right));
    }
    /**
     * @return true if the event was populated
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);
        // Text is added only while the view is shown, with the bearing string cut to 500
        // characters. True is returned only in that case.
        if(isShown()) {
            String bearing = String.valueOf(getBearing());
            int length = bearing.length();
            if (length>500) {
                bearing = bearing.substring(0,500);
            }
            event.getText().add(bearing);
            return true;
        }
        return false;
    }

    /**
     * @return The most recent set bearing
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Rotations are clockwise, accumulate across all three loops, and each 5-degree step stands
     * for 2 units. A value therefore sits at 335 + 2.5 × value degrees from the top: -50 at 210, 0
     * at 335 and 50 at 100. The arc from 105 to 205 degrees has no ticks.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int radiusWidth = measuredWidth/2;
        int radiusHeight = measuredHeight/2;
        // The line coordinates below use radiusWidth and radiusHeight interchangeably, which holds
        // because onMeasure makes them equal.
        int radius = Math.min(radiusWidth,radiusHeight);

        canvas.save();
        float rotate = -bearing;
        canvas.rotate(rotate,radiusWidth,radiusHeight);
        // Centers the label on the width of "10" and places its baseline textWidth plus 16 dp
        // below the rim.
        int textX =  radiusWidth - (int) rightTextPaint.measureText("10") /2;
        int textY = radiusHeight - radius + textWidth + dpToPx(16);
        canvas.restore();

        // 刻度 20~50
        canvas.rotate(5,radiusWidth,radiusHeight);
        for(int primary = 1;primary<=20;primary++){
            if (primary%5==0) {
                canvas.drawText(String.valueOf(primary*2+10), textX, textY, wrongTextPaint);
                wrongLinePaint.setStrokeWidth(dpToPx(1.5f));
                // A major tick runs 18 dp down from the rim with a 1.5 dp stroke; minor ticks run
                // from 3 to 15 dp with a 1-pixel stroke.
                canvas.drawLine(radiusWidth, radiusWidth - radius, radiusHeight, radiusHeight - radius + dpToPx(18), wrongLinePaint);
                canvas.save();
                canvas.translate(0,textWidth);
            }else{
                wrongLinePaint.setStrokeWidth(1);
                canvas.drawLine(radiusWidth, radiusWidth - radius+dpToPx(3), radiusHeight, radiusHeight - radius + dpToPx(15), wrongLinePaint);
                canvas.save();
                canvas.translate(0,textWidth); //暂时把画布平移，方便下一步处理。
            }
            canvas.restore();
            canvas.rotate(5,radiusWidth,radiusHeight);
        }

        // 刻度 -50~-20
        canvas.rotate(105,radiusWidth,radiusHeight);
        int negTextX =  radiusWidth - (int) rightTextPaint.measureText("-10") /2;
        int negTextY = radiusHeight - radius + textWidth + dpToPx(16);
        for(int primary = 0;primary<20;primary++){
            if (primary%5==0) {
                canvas.drawText(String.valueOf(primary*2-50), negTextX, negTextY, wrongTextPaint);
                wrongLinePaint.setStrokeWidth(dpToPx(1.5f));
                canvas.drawLine(radiusWidth, radiusWidth - radius, radiusHeight, radiusHeight - radius + dpToPx(18), wrongLinePaint);
                canvas.save();
                canvas.translate(0,textWidth);
            }else {
                wrongLinePaint.setStrokeWidth(1);
                canvas.drawLine(radiusWidth, radiusWidth - radius+dpToPx(3), radiusHeight, radiusHeight - radius + dpToPx(15), wrongLinePaint);
                canvas.save();
                canvas.translate(0,textWidth);
            }

            canvas.restore();
            canvas.rotate(5,radiusWidth,radiusHeight);
        }

        // 正确区间刻度 -10~10
        int zeroTextX =  radiusWidth - (int) rightTextPaint.measureText("0") /2;
        int zeroTextY = radiusHeight - radius + textWidth + dpToPx(16);
        for(int primary = 0;primary<=10;primary++){
            if (primary%5==0) {
                if(primary==0)
                    canvas.drawText(String.valueOf(primary*2-10), negTextX, negTextY, rightTextPaint);
                else if(primary==10)
                    canvas.drawText(String.valueOf(primary*2-10), textX, textY, rightTextPaint);
                else
                    canvas.drawText(String.valueOf(primary*2-10), zeroTextX, zeroTextY, rightTextPaint);
                rightLinePaint.setStrokeWidth(dpToPx(1.5f));
                canvas.drawLine(radiusWidth, radiusWidth - radius, radiusHeight, radiusHeight - radius + dpToPx(18), rightLinePaint);
                canvas.save();
                canvas.translate(0,textWidth);
            }else {
                rightLinePaint.setStrokeWidth(1);
                canvas.drawLine(radiusWidth, radiusWidth - radius+dpToPx(3), radiusHeight, radiusHeight - radius + dpToPx(15), rightLinePaint);
                canvas.save();
                canvas.translate(0,textWidth);
            }

            canvas.restore();
            canvas.rotate(5,radiusWidth,radiusHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Makes the view a square of the smaller side: with 1080 by 600 available it measures 600
        // by 600, and with both sides unconstrained it measures 200 by 200.
        int measuredWidth=Math.min(measureSize(widthMeasureSpec),measureSize(heightMeasureSpec));
        setMeasuredDimension(measuredWidth,measuredWidth);
    }

    /**
     * Fires TYPE_VIEW_TEXT_CHANGED so that accessibility services read the new value through
     * dispatchPopulateAccessibilityEvent.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
    }
}
