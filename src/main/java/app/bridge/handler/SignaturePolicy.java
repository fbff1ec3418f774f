package app.bridge.handler;

import android.os.Bundle;

public final class SignaturePolicy {

    private SignaturePolicy() {
    }

    /** True only when the manifest's meta-data turns the script signature check off. */
    public static boolean isCheckDisabled() {
        Bundle data = AppConfig.metaData();
        return data != null && data.getBoolean("signature_check_disabled", false);
    }
}
