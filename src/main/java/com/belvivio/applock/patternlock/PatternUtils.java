package com.belvivio.applock.patternlock;

import java.util.List;

public class PatternUtils {

    /**
     * Each cell becomes its index row * 3 + column, so the cells (0,0), (0,1), (1,1) give "014".
     * This string is stored as the pattern key and compared for equality.
     */
    public static String toPatternString(List<PatternView.PatternCell> pattern) {
        StringBuilder builder = new StringBuilder();
        if (pattern != null) {
            for (PatternView.PatternCell cell : pattern) {
                builder.append(cell.row * 3 + cell.column);
            }
        }
        return builder.toString();
    }
}
