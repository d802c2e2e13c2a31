// Replaces the unserved ldrawer library's DrawerArrowDrawable (com.ikimuhendis.ldrawer): a plain
// drawn icon of three lines that turns into a back arrow as the drawer opens.
package com.ikimuhendis.ldrawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;

    // Line end points in dp from the centre, {x1, y1, x2, y2}: three bars, then the arrow.
    private static final float[][] BARS = {{-9, -6, 9, -6}, {-9, 0, 9, 0}, {-9, 6, 9, 6}};
    private static final float[][] ARROW = {{-8, 0, 0, -8}, {-8, 0, 8, 0}, {-8, 0, 0, 8}};

    private final Resources resources;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public DrawerArrowDrawable(Context context) {
        resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * density);
    }

    /** Whether the arrow points right instead of left. */
    public boolean isLayoutRtl() {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** 0 draws the three lines, 1 the arrow. */
    void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        if (isLayoutRtl()) {
            canvas.scale(-1f, 1f);
        }
        for (int i = 0; i < BARS.length; i++) {
            float[] from = BARS[i];
            float[] to = ARROW[i];
            canvas.drawLine(at(from[0], to[0]), at(from[1], to[1]), at(from[2], to[2]), at(from[3], to[3]), paint);
        }
        canvas.restore();
    }

    private float at(float from, float to) {
        return (from + (to - from) * progress) * density;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
