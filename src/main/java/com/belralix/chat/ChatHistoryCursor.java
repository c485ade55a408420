/*
 * Lets at most one history load run at a time, and lets only a load begun since the last reset
 * move the after id forward. begin hands out a token, and finish or fail must give that token
 * back. reset invalidates any token still in flight.
 */
package com.belralix.chat;

final class ChatHistoryCursor {
    private long sequence;
    private long active;
    private int afterId;

    void reset() {
        sequence++;
        active = 0;
        afterId = 0;
    }

    int afterId() {
        return afterId;
    }

    void seed(int latestId) {
        if (active == 0) {
            afterId = Math.max(afterId, latestId);
        }
    }

    long begin() {
        if (active != 0) {
            return 0;
        }
        // Tokens come from a counter that reset also bumps. For example, begin gives 1, reset
        // moves the counter to 2, and the next begin gives 3, so a late finish(1) returns false.
        active = ++sequence;
        return active;
    }

    boolean finish(long token, int latestId) {
        if (token == 0 || active != token) {
            return false;
        }
        afterId = Math.max(afterId, latestId);
        active = 0;
        return true;
    }

    void fail(long token) {
        if (token != 0 && active == token) {
            active = 0;
        }
    }
}
