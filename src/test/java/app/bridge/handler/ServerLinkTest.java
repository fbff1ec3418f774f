/*
 * Checks the link between the device and a ControlServer on loopback. ServerStatusThread connects
 * through the ServerConnector singleton and reports online changes to status listeners. Commands
 * sent by the server run on the main looper and are answered, and ScriptReporter sends messages
 * back. setUp points the settings at the server's port in server mode. tearDown stops the thread
 * by flag and interrupt, resets the connector and closes the server, so no connection carries into
 * the next test.
 */
package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.bridge.server.ControlServer;

import com.gibb.App;
import com.gibb.WhereActivity;
import com.gibb.abtest.testcase.callback.TestCaseStatusNoticeListener;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    /**
     * Written from the status thread and read from the test thread, hence copy-on-write.
     */
    private final List<Boolean> statuses = new CopyOnWriteArrayList<>();
    private ControlServer server;
    private ServerConnector connector;
    private ServerStatusThread thread;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new ControlServer(0);
        connector = ServerConnector.getInstance(App.getContext());
        // Drops any connection the singleton holds from an earlier test.
        connector.resetLocal();
        AppSettings settings = AppSettings.getInstance();
        settings.setRunMode(AppSettings.MODE_SERVER);
        settings.setServerHost(InetAddress.getLoopbackAddress().getHostAddress());
        settings.setServerPort(server.getPort());
        UiScriptManager.addStatusListener(new TestCaseStatusNoticeListener() {
            public void onScriptFail(String id) {
            }

            public void onScriptContinue(String id) {
            }

            public void onScriptEndExec(String id) {
            }

            public void onScriptStartExec(String id) {
            }

            public void onScriptPause(String id) {
            }

            public void onServerStatusChange(boolean online) {
                statuses.add(online);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (thread != null) {
            thread.running = false;
            thread.interrupt();
        }
        connector.resetLocal();
        server.close();
    }

    private void startThread() throws Exception {
        thread = new ServerStatusThread();
        thread.setEnabled(true);
        thread.start();
        // Returns only once the connector reports online.
        TestSupport.waitFor(connector::isOnline);
    }

    /** Turns the main looper, where commands run, until the server has a report. */
    private String nextReport() throws Exception {
        String line = null;
        // At most 100 rounds, each idling the main looper and then calling take(50); the line is
        // JSON whose msg field is returned.
        for (int i = 0; i < 100 && line == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            line = server.take(50);
        }
        return new JSONObject(line).getString("msg");
    }

    @Test
    public void statusThreadConnectsReportsOnlineAndReconnects() throws Exception {
        startThread();
        // The first notification records false, then true.
        thread.notifyServerStatus();
        assertEquals(List.of(false, true), statuses);

        // The status thread checks the link right after it connects, then sleeps 5–10 s. A drop
        // before that first check would be mended by it at once, too soon to be seen offline.
        TestSupport.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING);
        // The drop comes while the thread sleeps, so the connector stays offline until the next
        // check reconnects it.
        server.dropDevice();
        TestSupport.waitFor(() -> !connector.isOnline());
        thread.notifyServerStatus();
        assertEquals(false, statuses.get(2));
        TestSupport.waitFor(connector::isOnline);
    }

    @Test
    public void wakeUpCommandStartsTheActivityAndIsAnswered() throws Exception {
        startThread();
        // WakeUp starts WhereActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // starting an activity from the application context, and is answered with a success
        // message.
        server.send("{\"action\":\"WakeUp\"}");
        assertEquals("召唤设备成功", nextReport());
        Intent started = shadowOf((App) App.getContext()).getNextStartedActivity();
        assertEquals(WhereActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An unknown action is answered with the unsupported-command message rather than ignored.
        server.send("{\"action\":\"Nope\"}");
        assertEquals("不支持的指令", nextReport());

        // The report text keeps its line break through the JSON message.
        ScriptReporter.report("执行错误:boom\nat line 2");
        assertEquals("执行错误:boom\nat line 2", nextReport());
    }

    @Test
    public void localModeConnectsToTheLocalPort() throws Exception {
        AppSettings.getInstance().setRunMode(AppSettings.MODE_LOCAL);
        // The server port is set to 1, so reaching the server shows the local port was used.
        AppSettings.getInstance().setServerPort(1);
        AppSettings.getInstance().setLocalPort(server.getPort());
        // prepare connects at once; isOnline is checked with no waiting.
        connector.prepare();
        assertTrue(connector.isOnline());
        ScriptReporter.report("local");
        assertEquals("local", nextReport());
    }
}
