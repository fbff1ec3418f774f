package com.gibb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.bridge.handler.AppSettings;
import app.bridge.handler.Logger;

import com.gibb.abtest.sdk.R;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app under Robolectric, its host here, and prints the app's log lines:
 * {@code mvn -B test -Dtest=AppStart -Dapp.seconds=20}. With {@code -Dapp.serverPort=PORT} the
 * app starts in server mode, linked to the control server on that port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Logger.getInstance().addListener((level, tag, message) -> System.out.println("[app] " + message));
        String port = System.getProperty("app.serverPort");
        if (port != null) {
            AppSettings settings = AppSettings.getInstance();
            settings.setRunMode(AppSettings.MODE_SERVER);
            settings.setServerHost(InetAddress.getLoopbackAddress().getHostAddress());
            settings.setServerPort(Integer.parseInt(port));
        }
        Robolectric.buildActivity(WhereActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) App.getContext().getSystemService(App.WINDOW_SERVICE);
        View window = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        System.out.println("[host] control window shown: "
                + ((TextView) window.findViewById(R.id.runOrPauseBtn)).getText() + " / "
                + ((TextView) window.findViewById(R.id.stopBtn)).getText());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
