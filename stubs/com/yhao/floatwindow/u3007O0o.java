package com.yhao.floatwindow;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the float-window library's screen helper, which no registry serves: only the two
 * calls the control window makes, answered from the display metrics.
 */
public final class u3007O0o {

    private u3007O0o() {
    }

    /** Screen height in pixels. */
    public static int LLI1lI1(Context context) {
        return metrics(context).heightPixels;
    }

    /** Screen width in pixels. */
    public static int 丨丨lll(Context context) {
        return metrics(context).widthPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
