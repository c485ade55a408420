/*
 * Draws one of a fixed set of stroked outline icons onto a canvas, with the shape picked by a
 * string kind and fitted to the drawable's bounds. Every shape is laid out on a 24 by 24 unit
 * grid, which draw scales to the bounds so proportions hold at any size. The tint and the alpha
 * given to setAlpha are merged into one shared paint on each draw. Any kind that matches no case
 * falls through to a circled plus.
 */
package com.belralix.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ChatControlIcon extends Drawable {
    /**
     * Matched in draw against exact, case-sensitive strings, so a kind that matches no case gets
     * the default circled plus.
     */
    private final String kind;
    private final int tint;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawable-level alpha from 0 to 255. It is kept apart from the tint and multiplied in on each
     * draw, so the tint's own alpha is not overwritten.
     */
    private int alpha = 255;

    ChatControlIcon(String kind, int tint) {
        this.kind = kind;
        this.tint = tint;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Saved so that the restore at the end of draw undoes the translate and scale below, and
        // later drawing on the same canvas is not shifted or scaled.
        canvas.save();
        canvas.translate(b.left, b.top);
        // Maps the 24-unit grid onto the bounds. For 48 by 48 pixel bounds both factors are 2, so
        // the grid point (12, 12) lands 24 pixels in from the top-left corner, at the centre.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        paint.setColor(tint);
        // Because the tint is set first, getAlpha returns the tint's own alpha, which is then
        // scaled by the drawable alpha. A tint alpha of 255 with setAlpha(128) gives 255 * 128 /
        // 255 = 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        // Reset to stroke on every draw because the "detail" case switches the shared paint to
        // fill. Without this reset, the next draw would fill every outline.
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the bounds like the shapes do. At 48
        // pixels it becomes 3.3 pixels.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "hangup":
                Path hang = new Path();
                hang.moveTo(3f, 15f);
                hang.lineTo(3f, 11f);
                hang.cubicTo(8f, 6f, 16f, 6f, 21f, 11f);
                hang.lineTo(21f, 15f);
                hang.lineTo(16f, 15f);
                hang.lineTo(16f, 12f);
                hang.cubicTo(14f, 11f, 10f, 11f, 8f, 12f);
                hang.lineTo(8f, 15f);
                hang.close();
                canvas.drawPath(hang, paint);
                break;
            case "back":
                Path back = new Path();
                back.moveTo(14.5f, 5f);
                back.lineTo(7.5f, 12f);
                back.lineTo(14.5f, 19f);
                canvas.drawPath(back, paint);
                break;
            case "person":
                canvas.drawCircle(12f, 7.5f, 4f, paint);
                // The oval spans y 13 to 25, but only its upper half is swept from 180 degrees.
                // The shoulder curve therefore stays between y 13 and 19, inside the grid.
                canvas.drawArc(new RectF(4f, 13f, 20f, 25f), 180f, 180f, false, paint);
                break;
            case "video":
            // Both kinds share the camera body and lens. The off variant only adds a diagonal
            // slash.
            case "cameraoff":
                canvas.drawRoundRect(2f, 5f, 16f, 19f, 2f, 2f, paint);
                Path cam = new Path();
                cam.moveTo(16f, 10f);
                cam.lineTo(22f, 6f);
                cam.lineTo(22f, 18f);
                cam.lineTo(16f, 14f);
                canvas.drawPath(cam, paint);
                if (kind.equals("cameraoff")) {
                    canvas.drawLine(3f, 2f, 21f, 22f, paint);
                }
                break;
            case "switchcamera":
                canvas.drawRoundRect(3f, 5f, 21f, 20f, 2f, 2f, paint);
                canvas.drawArc(new RectF(8f, 8f, 16f, 17f), -140f, 280f, false, paint);
                canvas.drawLine(7f, 9f, 10f, 9f, paint);
                canvas.drawLine(7f, 9f, 7f, 12f, paint);
                break;
            case "mute":
                // The same microphone as "voice", but with a full diagonal strike in place of the
                // base line of the stand.
                canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint);
                canvas.drawArc(new RectF(6f, 6f, 18f, 18f), 0f, 180f, false, paint);
                canvas.drawLine(12f, 18f, 12f, 21f, paint);
                canvas.drawLine(3f, 3f, 21f, 21f, paint);
                break;
            case "speaker":
                Path run = new Path();
                run.moveTo(3f, 9f);
                run.lineTo(7f, 9f);
                run.lineTo(12f, 5f);
                run.lineTo(12f, 19f);
                run.lineTo(7f, 15f);
                run.lineTo(3f, 15f);
                run.close();
                canvas.drawPath(run, paint);
                canvas.drawArc(new RectF(10f, 7f, 20f, 17f), -60f, 120f, false, paint);
                canvas.drawArc(new RectF(8f, 3f, 24f, 21f), -55f, 110f, false, paint);
                break;
            case "file":
                Path file = new Path();
                file.moveTo(6f, 2f);
                file.lineTo(14f, 2f);
                file.lineTo(20f, 8f);
                file.lineTo(20f, 22f);
                file.lineTo(4f, 22f);
                file.lineTo(4f, 2f);
                file.close();
                canvas.drawPath(file, paint);
                canvas.drawLine(14f, 2f, 14f, 8f, paint);
                canvas.drawLine(14f, 8f, 20f, 8f, paint);
                canvas.drawLine(8f, 13f, 16f, 13f, paint);
                canvas.drawLine(8f, 17f, 14f, 17f, paint);
                break;
            case "minimize":
                canvas.drawLine(4f, 4f, 11f, 11f, paint);
                canvas.drawLine(5f, 11f, 11f, 11f, paint);
                canvas.drawLine(11f, 5f, 11f, 11f, paint);
                canvas.drawRoundRect(13f, 13f, 22f, 21f, 1f, 1f, paint);
                break;
            case "phone":
            // As with the camera, the off variant draws the same handset and adds a slash, here
            // from lower left to upper right.
            case "phoneoff":
                Path ph = new Path();
                ph.moveTo(5f, 3f);
                ph.lineTo(9f, 3f);
                ph.lineTo(10f, 8f);
                ph.lineTo(7.5f, 10f);
                ph.cubicTo(9f, 13f, 11f, 15f, 14f, 16.5f);
                ph.lineTo(16f, 14f);
                ph.lineTo(21f, 15f);
                ph.lineTo(21f, 19f);
                ph.cubicTo(21f, 23f, 14f, 21f, 9f, 16f);
                ph.cubicTo(4f, 11f, 1f, 3f, 5f, 3f);
                canvas.drawPath(ph, paint);
                if (kind.equals("phoneoff")) {
                    canvas.drawLine(3f, 21f, 21f, 3f, paint);
                }
                break;
            case "emoji":
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawPoint(8.5f, 9f, paint);
                canvas.drawPoint(15.5f, 9f, paint);
                canvas.drawArc(new RectF(7f, 8f, 17f, 17f), 25f, 130f, false, paint);
                break;
            case "voice":
                canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint);
                canvas.drawArc(new RectF(6f, 6f, 18f, 18f), 0f, 180f, false, paint);
                canvas.drawLine(12f, 18f, 12f, 21f, paint);
                canvas.drawLine(9f, 21f, 15f, 21f, paint);
                break;
            case "keyboard":
                canvas.drawRoundRect(2.5f, 5f, 21.5f, 19f, 2f, 2f, paint);
                // Two rows at y 9 and 12, times four columns at x 6, 10, 14 and 18, give eight key
                // dots above the space bar line.
                for (int y = 9; y <= 12; y += 3) {
                    for (int x = 6; x <= 18; x += 4) {
                        // Points take the stroke width and round cap, so each dot shows as a small
                        // round mark rather than a single pixel.
                        canvas.drawPoint(x, y, paint);
                    }
                }
                canvas.drawLine(7f, 16f, 17f, 16f, paint);
                break;
            case "redpacket":
                canvas.drawRoundRect(5f, 2f, 19f, 22f, 2f, 2f, paint);
                canvas.drawArc(new RectF(5f, 2f, 19f, 15f), 0f, 180f, false, paint);
                canvas.drawCircle(12f, 13f, 2.5f, paint);
                break;
            case "chevronright":
                Path chevron = new Path();
                chevron.moveTo(9f, 5f);
                chevron.lineTo(16f, 12f);
                chevron.lineTo(9f, 19f);
                canvas.drawPath(chevron, paint);
                break;
            case "detail":
                // Fill makes the dots solid. The x steps of 5, 12 and 19 spread the three dots
                // evenly across the grid.
                paint.setStyle(Paint.Style.FILL);
                for (int x = 5; x <= 19; x += 7) {
                    canvas.drawCircle(x, 12f, 1.6f, paint);
                }
                break;
            default:
                // Fallback for any kind not matched above: a circle with a plus through its
                // centre.
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawLine(7.5f, 12f, 16.5f, 12f, paint);
                canvas.drawLine(12f, 7.5f, 12f, 16.5f, paint);
                break;
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) {
        // Only stored here. The value takes effect on the next draw, which invalidateSelf
        // requests.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        // The filter is set on the shared paint, so it applies to every later draw until it is
        // replaced.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        // Reported as translucent because the icon is thin strokes over a transparent background,
        // whatever the alpha.
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
