/*
 * Tints the image with one fixed color parsed from a string, once in the constructor, and any
 * later setColorFilter call on the view replaces it.
 */
package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 以半透明灰色着色的提示图标
 */
public class LingXinTipsImageView extends AppCompatImageView {
    public LingXinTipsImageView(Context context, AttributeSet set) {
        super(context,set);
        initColorFilter();
    }

    private void initColorFilter() {
        setColorFilter(Color.parseColor("#99666666"));
    }
}
