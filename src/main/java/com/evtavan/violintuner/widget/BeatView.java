package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One beat of the metronome's bar: a round mark that is grey, highlighted while its beat plays,
 * or accented on the bar's first beat.
 */
public class BeatView extends View {
    static final int NORMAL_COLOR = Color.parseColor("#DDDDDD");
    static final int HIGHLIGHT_COLOR = Color.parseColor("#4CAF50");
    static final int ACCENT_COLOR = Color.parseColor("#FF7043");
    private final GradientDrawable shape = new GradientDrawable();

    public BeatView(Context context) {
        super(context);
        shape.setShape(GradientDrawable.OVAL);
        setBackground(shape);
        setNormal();
    }

    /**
     * A square of size pixels with a 4dp margin each side, so neighbours are 8dp apart.
     */
    public void setSize(int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        params.setMargins(margin, 0, margin, 0);
        setLayoutParams(params);
    }

    public void setNormal() {
        shape.setColor(NORMAL_COLOR);
    }

    public void setHighlighted() {
        shape.setColor(HIGHLIGHT_COLOR);
    }

    public void setAccentHighlighted() {
        shape.setColor(ACCENT_COLOR);
    }
}
