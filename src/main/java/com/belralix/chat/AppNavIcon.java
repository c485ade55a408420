/*
 * Draws one of four outline icons, chosen by kind, as round-capped strokes on a 24×24 design grid
 * that is scaled to the drawable's bounds. Kind 0 is a speech bubble; kinds 1, 2 and any other
 * value each draw a different set of circles, arcs and paths. The colour can be changed after
 * creation, and alpha and colour filters go to the same paint.
 */
package com.belralix.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class AppNavIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int kind, size;

    AppNavIcon(int kind, int sizePx, int color) {
        this.kind = kind;
        size = sizePx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units because drawing happens after the scale in draw, so the
        // stroke grows with the bounds; at 48 px bounds it is 3.6 px.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Recolours in place and asks the host view to redraw.
     */
    void color(int color) { paint.setColor(color); invalidateSelf(); }
    /**
     * Both intrinsic sizes are sizePx, so a layout that does not fix the size gets a square icon.
     */
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    @Override
    public void draw(Canvas c) {
        c.save();
        // Translating and then scaling by width/24 and height/24 maps grid point (24,24) to the
        // bottom-right corner of the bounds; bounds that are not square stretch the icon.
        c.translate(getBounds().left, getBounds().top);
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        if (kind == 0) {
            // Rounded speech bubble with a tail and two text lines.
            Path bubble = new Path();
            bubble.moveTo(5, 4); bubble.lineTo(19, 4); bubble.quadTo(21, 4, 21, 6);
            bubble.lineTo(21, 16); bubble.quadTo(21, 18, 19, 18); bubble.lineTo(10, 18);
            bubble.lineTo(4, 21); bubble.lineTo(4, 18); bubble.quadTo(3, 18, 3, 16);
            bubble.lineTo(3, 6); bubble.quadTo(3, 4, 5, 4); bubble.close();
            c.drawPath(bubble, paint);
            c.drawLine(7, 9, 17, 9, paint);
            c.drawLine(7, 13, 14, 13, paint);
        } else if (kind == 1) {
            // A circle with the upper half of an oval below it, the right half of a small oval
            // beside it and a quarter arc from top to right under that.
            c.drawCircle(9, 7, 3, paint);
            c.drawArc(new RectF(3, 12, 15, 23), 180, 180, false, paint);
            c.drawArc(new RectF(15, 4, 21, 10), 270, 180, false, paint);
            c.drawArc(new RectF(13, 12, 23, 22), 270, 90, false, paint);
        } else if (kind == 2) {
            // A circle enclosing a closed four-point needle shape.
            c.drawCircle(12, 12, 9, paint);
            Path m = new Path(); m.moveTo(15, 8); m.lineTo(13, 14); m.lineTo(8, 16); m.lineTo(10, 10); m.close();
            c.drawPath(m, paint);
        } else {
            c.drawCircle(12, 7, 3.5f, paint);
            c.drawRoundRect(new RectF(4, 14, 20, 22), 4, 4, paint);
        }
        // Undoes the translate and scale so the canvas is returned to its caller unchanged.
        c.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    /**
     * Reported as translucent because the strokes leave most pixels transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
