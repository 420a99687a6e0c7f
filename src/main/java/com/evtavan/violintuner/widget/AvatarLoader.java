package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops an avatar to a circle: the largest centred circle of the image, outside it transparent.
 */
public class AvatarLoader implements c.a.a.n {
    private final Context context;

    public AvatarLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap a(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        result.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix shift = new android.graphics.Matrix();
        shift.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(result).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return result;
    }
}
