package com.gibb;

import android.content.Intent;

public final class Loader {

    private Loader() {
    }

    /** An intent that starts the activity of this app with the given class name. */
    public static Intent getStartActivityIntent(String className) {
        return new Intent().setClassName(App.getContext(), className);
    }
}
