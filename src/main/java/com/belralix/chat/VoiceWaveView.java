/*
 * Draws a scrolling bar meter of recent amplitude samples. Each push shifts the 26 stored levels
 * one slot left, puts the newest sample in the rightmost slot and requests a redraw. onDraw then
 * turns every level into a vertically centred rounded bar, white normally and red while cancelled.
 */
package com.belralix.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class VoiceWaveView extends View {
    private static final int BARS = 26;
    private final float[] levels = new float[BARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean cancelled = false;

    public VoiceWaveView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void push(int amplitude) {
        // Scales into 0..1 and clamps; the square root then lifts quiet input, e.g. 6500 gives
        // 0.25, then 0.5.
        float normalized = Math.max(0f, Math.min(1f, amplitude / 26000f));
        float shaped = (float) Math.sqrt(normalized);
        // The oldest level at index 0 is dropped, so index BARS - 1 always holds the newest
        // sample.
        System.arraycopy(levels, 1, levels, 0, BARS - 1);
        levels[BARS - 1] = shaped;
        invalidate();
    }

    public void clearLevels() {
        for (int i = 0; i < BARS; i++) {
            levels[i] = 0f;
        }
        invalidate();
    }

    public void setCancelled(boolean value) {
        // Skips the redraw when the state does not change.
        if (cancelled == value) {
            return;
        }
        cancelled = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The gap is at least 2 px: at width 500 it is 6 px, leaving bars (500 - 150) / 26 ≈ 13.46
        // px wide.
        float gap = Math.max(2f, width * 0.012f);
        float barWidth = (width - gap * (BARS - 1)) / BARS;
        float radius = barWidth / 2f;
        int base = cancelled ? Color.rgb(255, 92, 92) : Color.WHITE;
        for (int i = 0; i < BARS; i++) {
            // The 0.06 floor keeps silent slots visible, and a height of at least barWidth draws
            // them as round dots.
            float value = Math.max(0.06f, levels[i]);
            float barHeight = Math.max(barWidth, height * value);
            float left = i * (barWidth + gap);
            float top = (height - barHeight) / 2f;
            rect.set(left, top, left + barWidth, top + barHeight);
            // Alpha runs from 110 to 255 and reaches 255 once value is at least 0.625; the floor
            // of 0.06 gives 110 + 13 = 123.
            int alpha = 110 + (int) (Math.min(1f, value * 1.6f) * 145);
            // Keeps the RGB of base and replaces only its alpha byte.
            paint.setColor((alpha << 24) | (base & 0x00ffffff));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
