package app.bridge.handler;

import android.content.Context;

/**
 * The Android side an engine runs on.
 */
public class AndroidHost {
    private final Context context;

    public AndroidHost(Context context) {
        this.context = context;
    }
}
