/*
 * A LinearLayoutCompat that draws one foreground drawable over its children after the normal draw.
 * The drawable is placed by a gravity inside either the full view or the padded area. Layout and
 * size callbacks and setForeground raise a flag so that the next draw recomputes the drawable's
 * bounds. State, hotspot and jump-to-state events are forwarded to the drawable, and
 * verifyDrawable accepts it so its invalidations reach this view. The constructor reads gravity,
 * drawable and the padding flag from XML attributes.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    private Drawable foreground;
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    /**
     * Starting gravity used unless the XML attribute or setForegroundGravity supplies one.
     */
    private int foregroundGravity = 119;
    /**
     * When true, the foreground bounds cover the whole view. When false, they are inset by the
     * view's padding.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * Set by onLayout, onSizeChanged and setForeground and cleared in draw, so foreground bounds
     * are recomputed at most once per change rather than on every frame.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Foreground bounds are only recomputed after a layout or size change
            if (this.boundsChanged) {
                this.boundsChanged = false;
                // Width and height in the view's own coordinates. For example, left 10 and right
                // 110 give right = 100.
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                if (this.foregroundInsidePadding) {
                    selfBounds.set(0, 0, right, bottom);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                // Places a box of the drawable's intrinsic size inside selfBounds according to
                // the gravity and writes the result into overlayBounds.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), selfBounds, overlayBounds);
                drawable.setBounds(overlayBounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Passes the touch position on, so hotspot-aware drawables can centre their effect on
            // it.
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        if (drawable != null && drawable.isStateful()) {
            // Keeps pressed, focused and similar states of a stateful foreground matched to the
            // view.
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // ORed in so that a layout reporting no change does not clear a flag still pending from an
        // earlier change.
        this.boundsChanged = changed | this.boundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.boundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldForeground = this.foreground;
        if (oldForeground != drawable) {
            if (oldForeground != null) {
                // Detaching the old drawable's callback and unscheduling it stops it from
                // invalidating or animating this view after replacement.
                oldForeground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A non-null foreground turns drawing on so draw runs even with no background, and
                // removing it turns drawing off again.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            // A relayout may report no change, so the new drawable is marked for bounds here.
            this.boundsChanged = true;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // A gravity with no bits from the first mask gets the second value added. Likewise,
            // one with no bits from the 112 mask gets 48 added, so each axis always has a setting.
            if ((8388615 & gravity) == 0) {
                gravity |= 8388611;
            }
            if ((gravity & 112) == 0) {
                gravity |= 48;
            }
            this.foregroundGravity = gravity;
            if (gravity == 119) {
                Drawable drawable = this.foreground;
                if (drawable != null) {
                    Rect rect = new Rect();
                    drawable.getPadding(rect);
                }
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this, invalidate and schedule calls from the foreground drawable would be
        // ignored by the view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Gravity is read before setForeground so that its gravity check sees the XML value. The
        // padding flag is read afterwards, which is fine because only draw uses it.
        this.foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray is returned to its pool once all attributes are read.
        a.recycle();
    }
}
