/*
 * Limits chat text to 10,000 Unicode code points through an InputFilter that trims an insertion to
 * whatever room remains. Example: with 9,998 code points present, nothing selected and 5 being
 * pasted, allowed is 2, so only the first 2 code points go in. offsetByCodePoints keeps a
 * surrogate pair from being split. Returning null keeps the input unchanged, and an empty string
 * rejects it.
 */
package com.belralix.chat;

import android.text.InputFilter;
import android.text.Spanned;

final class ChatText {
    static final int LIMIT = 10_000;
    static final InputFilter FILTER = (source, start, end, destination, dstart, dend) -> {
        int allowed = LIMIT - count(destination)
                + Character.codePointCount(destination, dstart, dend);
        int inserting = Character.codePointCount(source, start, end);
        if (inserting <= allowed) return null;
        if (allowed <= 0) return "";
        return source.subSequence(start, Math.min(
                Character.offsetByCodePoints(source, start, allowed), end));
    };

    private ChatText() {
    }

    static int count(CharSequence value) {
        return Character.codePointCount(value, 0, value.length());
    }
}
