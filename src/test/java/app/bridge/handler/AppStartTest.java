package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gibb.App;
import com.gibb.WhereActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startShowsControlWindowWithRunAndStop() throws Exception {
        Robolectric.buildActivity(WhereActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windowManager = (WindowManager) App.getContext().getSystemService(App.WINDOW_SERVICE);
        View root = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        assertEquals(View.VISIBLE, root.getVisibility());
        TextView run = root.findViewById(com.gibb.abtest.sdk.R.id.runOrPauseBtn);
        TextView stop = root.findViewById(com.gibb.abtest.sdk.R.id.stopBtn);
        assertEquals("运行", run.getText().toString());
        assertEquals("停止", stop.getText().toString());

        TextView log = root.findViewById(com.gibb.abtest.sdk.R.id.logContent);
        root.findViewById(com.gibb.abtest.sdk.R.id.clp_iv).performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        ScriptLogger.log("i", "hello window");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.getText().toString().contains("hello window"));

        root.findViewById(com.gibb.abtest.sdk.R.id.close_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, root.getVisibility());

        Robolectric.buildActivity(WhereActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.getVisibility());
    }
}
