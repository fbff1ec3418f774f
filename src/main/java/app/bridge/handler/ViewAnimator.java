package app.bridge.handler;

import android.view.View;

public final class ViewAnimator {

    private ViewAnimator() {
    }

    /** Fades the view in while it slides up by offset pixels. */
    public static void animateShow(View view, int offset) {
        view.setAlpha(0f);
        view.setTranslationY(offset);
        view.animate().alpha(1f).translationY(0f).setDuration(200).start();
    }
}
