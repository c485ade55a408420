/*
 * Shared palette and view helpers for the mall screens. dp converts design units to pixels and
 * feeds every size in surface, primaryButton, touch and badge. RatioFrame sizes its height from
 * its width, and Icon draws stroke icons chosen by a type string on a 24-unit grid.
 */
package com.belralix.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class MallUi {

    private MallUi() { }

    /**
     * Opaque RGB colours used across the mall views. LINE is also the border colour that surface
     * draws.
     */
    final static int BACKGROUND = Color.rgb(246, 248, 252);
    final static int INK = Color.rgb(24, 38, 60);
    final static int SECONDARY = Color.rgb(111, 125, 147);
    final static int PRIMARY = Color.rgb(40, 105, 234);
    final static int TINT = Color.rgb(237, 243, 255);
    final static int GOLD = Color.rgb(145, 95, 20);
    final static int GOLD_TINT = Color.rgb(255, 247, 226);
    final static int LINE = Color.rgb(226, 231, 241);
    final static int SUCCESS = Color.rgb(35, 139, 105);
    final static int WARN = Color.rgb(196, 106, 20);

    /**
     * Rounds to the nearest pixel: at density 2.75, 14 dp gives 38.5 and becomes 39.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * radius is in dp, and stroke adds a one-dp border in LINE.
     */
    static GradientDrawable surface(Context context, int color, int radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke) drawable.setStroke(dp(context, 1), LINE);
        return drawable;
    }

    /**
     * Gives the same fill and 14-dp corners as surface(context, PRIMARY, 14, false).
     */
    static GradientDrawable primaryButton(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(PRIMARY);
        drawable.setCornerRadius(dp(context, 14));
        return drawable;
    }

    /**
     * The rounded white surface serves only as the ripple mask, so the ripple is clipped to
     * radius-dp corners and the view is not painted white. setFocusable lets the view take focus.
     */
    static void touch(View view, int radius) {
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x18355AEA), null,
                surface(view.getContext(), 0xFFFFFFFF, radius, false)));
        view.setFocusable(true);
    }

    /**
     * Compact single-line label on a tinted rounded background. gold swaps both the text colour
     * and the background colour, and the text size of 10 is in sp, the TextView default unit.
     */
    static TextView badge(Context context, String text, boolean gold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(10);
        view.setTextColor(gold ? GOLD : PRIMARY);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(dp(context, 7), dp(context, 4), dp(context, 7), dp(context, 4));
        view.setBackground(surface(context, gold ? GOLD_TINT : TINT, 5, false));
        return view;
    }

    /**
     * Frame whose height is its width times ratio.
     */
    final static class RatioFrame extends FrameLayout {
        private final float ratio;

        RatioFrame(Context context, float ratio) {
            super(context);
            this.ratio = ratio;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Only the size of the width spec is read, so an AT_MOST width still drives the
            // height.
            int width = MeasureSpec.getSize(widthSpec);
            // For example, width 300 with ratio 0.75 forces an exact height of 225. A zero width,
            // such as under an UNSPECIFIED spec, keeps the parent's height spec.
            super.onMeasure(widthSpec, width > 0
                    ? MeasureSpec.makeMeasureSpec(Math.round(width * ratio), MeasureSpec.EXACTLY)
                    : heightSpec);
        }
    }

    /**
     * Returns a plain View so the Icon class can stay private. type picks the glyph and color sets
     * the stroke.
     */
    static View icon(Context context, String type, int color) {
        return new Icon(context, type, color);
    }

    private final static class Icon extends View {
        private final String type;
        /**
         * One paint per icon, set up once in the constructor and reused on every draw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, String type, int color) {
            super(context);
            this.type = type;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units, because it is applied after the canvas scale: a 48-pixel
            // box doubles it to 3.4 pixels.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The icon is decorative, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Finds the largest square inside the padding: a 40 by 30 view without padding gives
            // box 30.
            float box = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
            // Centres that square; in the 40 by 30 case, left is 5 and top is 0.
            float left = getPaddingLeft() + (getWidth() - getPaddingLeft()
                    - getPaddingRight() - box) / 2f;
            float top = getPaddingTop() + (getHeight() - getPaddingTop()
                    - getPaddingBottom() - box) / 2f;
            // Saving lets restore undo the translate and scale, so they don't carry over to
            // anything drawn later on this canvas.
            canvas.save();
            canvas.translate(left, top);
            // Maps the 24-unit design grid onto the box, a factor of 1.25 for box 30.
            canvas.scale(box / 24f, box / 24f);
            // Each branch calls equals on a literal, so a null type matches no branch and falls
            // through to the final else.
            if ("search".equals(type)) {
                canvas.drawCircle(10.5f, 10.5f, 6.2f, paint);
                canvas.drawLine(15f, 15f, 20f, 20f, paint);
            } else if ("store".equals(type)) {
                canvas.drawRoundRect(new RectF(4, 10, 20, 21), 1.5f, 1.5f, paint);
                Path awning = new Path();
                // The awning spans 3 to 21 while the body spans 4 to 20, so it overhangs the body
                // on both sides.
                awning.moveTo(3, 10); awning.lineTo(5, 4); awning.lineTo(19, 4); awning.lineTo(21, 10); awning.close();
                canvas.drawPath(awning, paint);
                canvas.drawLine(8, 5, 7, 10, paint); canvas.drawLine(16, 5, 17, 10, paint);
                canvas.drawRect(10, 14, 15, 21, paint);
            } else if ("pin".equals(type)) {
                Path path = new Path();
                path.moveTo(12, 22); path.cubicTo(8, 17, 4, 13, 4, 9);
                path.cubicTo(4, 0, 20, 0, 20, 9); path.cubicTo(20, 13, 16, 17, 12, 22);
                canvas.drawPath(path, paint); canvas.drawCircle(12, 9, 2.7f, paint);
            } else if ("order".equals(type)) {
                canvas.drawRoundRect(new RectF(5, 3, 19, 21), 2, 2, paint);
                canvas.drawLine(9, 8, 15, 8, paint); canvas.drawLine(9, 12, 15, 12, paint);
                canvas.drawLine(9, 16, 13, 16, paint);
            } else if ("gift".equals(type)) {
                canvas.drawRect(4, 11, 20, 21, paint);
                canvas.drawRoundRect(new RectF(3, 7, 21, 11), 1, 1, paint);
                canvas.drawLine(12, 7, 12, 21, paint);
                canvas.drawOval(new RectF(6, 2, 12, 7), paint);
                canvas.drawOval(new RectF(12, 2, 18, 7), paint);
            } else if ("grid".equals(type)) {
                // Draws a 2 by 2 grid of 6-unit squares starting at 4 and 14 on each axis.
                for (int y = 4; y <= 14; y += 10) for (int x = 4; x <= 14; x += 10)
                    canvas.drawRoundRect(new RectF(x, y, x + 6, y + 6), 1, 1, paint);
            } else if ("back".equals(type) || "chevron".equals(type)) {
                Path path = new Path();
                // back and chevron share one Path; back points left and chevron points right.
                if ("back".equals(type)) { path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19); }
                else { path.moveTo(9, 7); path.lineTo(14, 12); path.lineTo(9, 17); }
                canvas.drawPath(path, paint);
            } else if ("share".equals(type)) {
                Path tray = new Path();
                tray.moveTo(4, 12); tray.lineTo(4, 21); tray.lineTo(20, 21); tray.lineTo(20, 12);
                canvas.drawPath(tray, paint);
                canvas.drawLine(12, 3, 12, 15, paint); canvas.drawLine(7, 8, 12, 3, paint);
                canvas.drawLine(17, 8, 12, 3, paint);
            } else if ("chat".equals(type)) {
                canvas.drawRoundRect(new RectF(3, 4, 21, 18), 4, 4, paint);
                canvas.drawLine(7, 18, 5, 22, paint); canvas.drawLine(5, 22, 13, 18, paint);
                // Draws three dots at x 7, 12 and 17.
                for (int x = 7; x <= 17; x += 5) canvas.drawCircle(x, 11, .7f, paint);
            } else if ("people".equals(type)) {
                canvas.drawCircle(9, 7, 4, paint);
                canvas.drawArc(new RectF(2, 12, 16, 27), 180, 180, false, paint);
                canvas.drawArc(new RectF(14, 3, 22, 11), 270, 180, false, paint);
                canvas.drawArc(new RectF(14, 13, 24, 27), 270, 90, false, paint);
            } else if ("bot".equals(type)) {
                canvas.drawRoundRect(new RectF(4, 7, 20, 20), 4, 4, paint);
                canvas.drawLine(12, 3, 12, 7, paint); canvas.drawCircle(8, 13, 1, paint);
                canvas.drawCircle(16, 13, 1, paint); canvas.drawLine(1, 11, 1, 16, paint);
                canvas.drawLine(23, 11, 23, 16, paint);
            } else if ("notice".equals(type)) {
                Path path = new Path();
                path.moveTo(3, 9); path.lineTo(9, 9); path.lineTo(20, 4);
                path.lineTo(20, 20); path.lineTo(9, 15); path.lineTo(3, 15); path.close();
                canvas.drawPath(path, paint); canvas.drawLine(7, 15, 9, 21, paint);
            } else if ("image".equals(type)) {
                canvas.drawRoundRect(new RectF(3, 3, 21, 21), 3, 3, paint);
                canvas.drawCircle(8, 8, 1.5f, paint);
                Path path = new Path();
                path.moveTo(4, 18); path.lineTo(10, 12); path.lineTo(14, 16); path.lineTo(17, 12); path.lineTo(21, 16);
                canvas.drawPath(path, paint);
            } else if ("edit".equals(type)) {
                Path pencil = new Path();
                pencil.moveTo(5, 15); pencil.lineTo(16, 4); pencil.lineTo(20, 8);
                pencil.lineTo(9, 19); pencil.lineTo(4, 20); pencil.close();
                canvas.drawPath(pencil, paint); canvas.drawLine(14, 6, 18, 10, paint);
            } else if ("bell".equals(type)) {
                Path bell = new Path();
                bell.moveTo(4, 17); bell.lineTo(6, 14); bell.lineTo(6, 9);
                bell.cubicTo(6, 1, 18, 1, 18, 9); bell.lineTo(18, 14); bell.lineTo(20, 17); bell.close();
                canvas.drawPath(bell, paint); canvas.drawArc(new RectF(9, 17, 15, 22), 0, 180, false, paint);
            } else if ("shield".equals(type)) {
                Path shield = new Path();
                shield.moveTo(12, 2); shield.lineTo(21, 6); shield.lineTo(20, 14);
                shield.quadTo(18, 19, 12, 22); shield.quadTo(6, 19, 4, 14); shield.lineTo(3, 6); shield.close();
                canvas.drawPath(shield, paint); canvas.drawLine(8, 12, 11, 15, paint);
                canvas.drawLine(11, 15, 16, 9, paint);
            } else if ("exit".equals(type)) {
                Path doorway = new Path();
                doorway.moveTo(10, 3); doorway.lineTo(4, 3); doorway.lineTo(4, 21); doorway.lineTo(10, 21);
                canvas.drawPath(doorway, paint); canvas.drawLine(10, 12, 21, 12, paint);
                canvas.drawLine(17, 8, 21, 12, paint); canvas.drawLine(17, 16, 21, 12, paint);
            } else if ("arrow".equals(type)) {
                canvas.drawLine(5, 12, 19, 12, paint); canvas.drawLine(14, 7, 19, 12, paint);
                canvas.drawLine(14, 17, 19, 12, paint);
            } else {
                canvas.drawRoundRect(new RectF(4, 7, 20, 21), 2, 2, paint);
                canvas.drawArc(new RectF(8, 2, 16, 12), 180, 180, false, paint);
            }
            // This must pair with the save above, or the translate and scale would stay applied.
            canvas.restore();
        }
    }
}
