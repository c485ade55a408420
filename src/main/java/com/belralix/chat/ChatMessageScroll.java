/*
 * Scroll container for the message list that keeps the view pinned to the newest content until the
 * user scrolls away. followBottom is on while the bottom is within 80dp, and onLayout jumps to the
 * bottom when it is on or when requestBottom asks for it, except during a touch. The view stays
 * invisible until completeInitialLoad marks the content ready. Touches are hit-tested to find taps
 * on empty background, which run backgroundTap.
 */
package com.belralix.chat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

final class ChatMessageScroll extends ScrollView {
    private boolean followBottom = true;
    private boolean touching;
    private boolean bottomRequested;
    private boolean layingOut;
    private boolean contentReady;
    private boolean blankTap;
    private float tapX;
    private float tapY;
    private long tapTime;
    Runnable backgroundTap;

    ChatMessageScroll(Context context) {
        super(context);
        // Hidden until onLayout sees contentReady, so the list never shows before its first bottom
        // scroll.
        setVisibility(INVISIBLE);

        setSmoothScrollingEnabled(false);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(true);
        setClipChildren(true);
        // Children cannot take focus, so focus changes inside the list never scroll it.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Hit-tests children from last to first, the order in which they are drawn on top. Coordinates
     * are moved into each child's space using the parent's scroll and the child's left and top.
     * The root itself never counts as interactive.
     */
    private boolean interactiveAt(View candidate, float x, float y) {
        if (candidate.getVisibility() != VISIBLE) return false;
        if (candidate != this && candidate.isEnabled() && (candidate.isClickable()
                || candidate.isLongClickable() || candidate instanceof EditText)) return true;
        if (!(candidate instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) candidate;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            float childX = x + group.getScrollX() - child.getLeft();
            float childY = y + group.getScrollY() - child.getTop();
            if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
                    && interactiveAt(child, childX, childY)) return true;
        }
        return false;
    }

    /**
     * Passing false keeps the current scroll position but still makes the list visible on the next
     * layout.
     */
    void completeInitialLoad(boolean atBottom) {
        contentReady = true;
        followBottom = atBottom;
        bottomRequested = atBottom;
        requestLayout();
    }

    void requestBottom() {
        followBottom = true;
        bottomRequested = true;
        requestLayout();
    }

    /**
     * Turns off following until a later scroll reaches the 80dp band again or requestBottom is
     * called.
     */
    void stopFollowing() {
        followBottom = false;
        bottomRequested = false;
    }

    int bottomDistance() {
        if (getChildCount() == 0) return 0;
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        // Distance from the current scroll to the maximum scroll: a 1000px viewport with no
        // padding and 3000px of content allows 2000px, so at scrollY 1850 the result is 150.
        return Math.max(0, getChildAt(0).getHeight() - inner) - getScrollY();
    }

    private int bottomY() {
        if (getChildCount() == 0) return 0;
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, getChildAt(0).getHeight() - inner);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layingOut = true;
        try {
            super.onLayout(changed, left, top, right, bottom);
            // Skipped while a finger is down, so content that grows during a touch does not move
            // the list under it.
            if (contentReady && !touching && (followBottom || bottomRequested)) {
                scrollTo(0, bottomY());
                bottomRequested = false;
            }

            // Stay hidden until the initial content has been laid out.
            if (contentReady && getVisibility() != VISIBLE) setVisibility(VISIBLE);
        } finally {
            layingOut = false;
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Only scrolls outside layout, with no pending bottom jump, update following; at density
        // 2.75 the threshold is round(220) = 220px.
        if (!layingOut && !bottomRequested) {
            followBottom = bottomDistance() <= Math.round(80 * getResources().getDisplayMetrics().density);
        }
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tapX = event.getX();
            tapY = event.getY();
            tapTime = event.getEventTime();
            blankTap = !interactiveAt(this, tapX, tapY);
            touching = true;
            // A new touch cancels any pending bottom jump.
            bottomRequested = false;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Multi-touch, movement beyond touch slop in either axis, or a cancel means the gesture is
        // not a tap.
        if (event.getPointerCount() > 1 || Math.abs(event.getX() - tapX) > slop
                || Math.abs(event.getY() - tapY) > slop || action == MotionEvent.ACTION_CANCEL) {
            blankTap = false;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // The background action runs after normal dispatch, and only for a blank-area tap shorter
        // than the long-press timeout.
        if (action == MotionEvent.ACTION_UP && blankTap
                && event.getEventTime() - tapTime < ViewConfiguration.getLongPressTimeout()
                && backgroundTap != null) backgroundTap.run();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // On release, following is decided by whether the user left the list within 80dp of
            // the bottom.
            followBottom = bottomDistance() <= Math.round(80 * getResources().getDisplayMetrics().density);
        }
        return handled;
    }
}
