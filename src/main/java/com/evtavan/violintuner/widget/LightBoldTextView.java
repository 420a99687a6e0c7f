/*
 * Thickens the glyphs by drawing them with both fill and a 1.2-pixel stroke on the view's own
 * Paint, set once in the constructor.
 */
package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 用描边让文字略微加粗的TextView。
 */
public class LightBoldTextView extends AppCompatTextView {
    public LightBoldTextView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public LightBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBoldWeight(1.2f);
    }

    /**
     * Changes this view's Paint, so every later text draw keeps the stroke.
     */
    private void setBoldWeight(float boldWeight) {
        Paint pt = getPaint();
        pt.setStyle(Paint.Style.FILL_AND_STROKE);
        pt.setStrokeWidth(boldWeight);
    }
}
