package com.belvivio.applock.patternlock;

import android.widget.TextView;

public class PatternHints {

    /**
     * Announces the hint text of the given label for accessibility.
     */
    public static void showHint(TextView view, CharSequence text) {
        view.announceForAccessibility(text);
    }
}
