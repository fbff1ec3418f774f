/*
 * Runs script packages end to end through UiScriptManager and ScriptControlWindow. Runs are
 * observed through a status listener that records start, end and fail events, and through a file
 * the scripts write to. Scripts run on threads named main-script-thread, so the tests wait with
 * TestSupport.waitFor, which turns the main looper while polling. tearDown stops any scripts and
 * waits until those threads are gone, before the next test resets the singletons.
 */
package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.gibb.App;
import com.gibb.abtest.testcase.callback.TestCaseStatusNoticeListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {
    /**
     * Callbacks may come from script threads while the test thread reads, so the list is
     * copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private File out;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        out = new File(App.getContext().getFilesDir(), "out.txt");
        // Registered once per test; TestSupport.reset has already cleared listeners left from
        // earlier tests.
        UiScriptManager.addStatusListener(new TestCaseStatusNoticeListener() {
            public void onScriptFail(String id) {
                events.add("fail");
            }

            public void onScriptContinue(String id) {
            }

            public void onScriptEndExec(String id) {
                events.add("end");
            }

            public void onScriptStartExec(String id) {
                events.add("start");
            }

            public void onScriptPause(String id) {
            }

            public void onServerStatusChange(boolean online) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stops any loop still running, then waits for its threads to finish.
        UiScriptManager.getInstance().stopScripts();
        TestSupport.waitForRunThreads();
    }

    /**
     * Builds one JS call that appends text as a line to out.txt; text is inserted as JS code, so
     * string literals must carry their own quotes.
     */
    private String write(String text) {
        return "fileWrapper.writeLine(" + text + ", '" + out.getAbsolutePath() + "');";
    }

    /**
     * Waiting for the end event and then for the threads lets the assertions see the finished run.
     */
    private void runToEnd() throws Exception {
        UiScriptManager.launch();
        TestSupport.waitFor(() -> events.contains("end"));
        TestSupport.waitForRunThreads();
    }

    @Test
    public void runButtonRunsScriptsSortedWithMainLast() throws Exception {
        // Installed as main, b, a; the output a, b, main shows the scripts run sorted by name with
        // main.js last, and bleEventWrapper reports not connected.
        TestSupport.installPackage("js/main.js", write("'main'"), "js/b.js", write("'b'"),
                "js/a.js", write("'a:' + bleEventWrapper.isConnected()"));
        ScriptControlWindow window = new ScriptControlWindow();
        UiScriptManager.addStatusListener(new TestCaseStatusNoticeListener() {
            public void onScriptFail(String id) {
            }

            public void onScriptContinue(String id) {
            }

            public void onScriptEndExec(String id) {
                // A slow listener after the window's: the window's label refresh runs meanwhile.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                events.add("slow end");
            }

            public void onScriptStartExec(String id) {
            }

            public void onScriptPause(String id) {
            }

            public void onServerStatusChange(boolean online) {
            }
        });
        // One click starts a run of all the scripts.
        window.runOrPauseButton.performClick();
        TestSupport.waitFor(() -> events.contains("slow end"));
        assertEquals("a:false\nb\nmain\n", new FileHelper().readFile(out.getAbsolutePath()));
        // The label is already back to 运行 when the slow listener returns.
        assertEquals("运行", window.runOrPauseButton.getText().toString());
        // The test's own listener recorded start and end before the slow listener finished.
        assertEquals("[start, end, slow end]", events.toString());
    }

    @Test
    public void pauseHoldsTheScriptAndStopEndsItWithoutError() throws Exception {
        // An endless loop that overwrites out.txt with the counter every 200 turns, so a changing
        // value shows the script is still running.
        TestSupport.installPackage("js/main.js",
                "for (var i = 0; ; i++) { if (i % 200 == 0) fileWrapper.writeFile('' + i, '" + out.getAbsolutePath() + "'); }");
        ScriptControlWindow window = new ScriptControlWindow();
        Button run = window.runOrPauseButton;
        run.performClick();
        TestSupport.waitFor(() -> out.exists());
        // While a run is active, the button shows the pause label.
        assertEquals("暂停", run.getText().toString());

        // A second launch during a run is refused with a toast instead of starting another.
        UiScriptManager.launch();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("可能有正在执行的脚本，请停止后再启动", ShadowToast.getTextOfLatestToast());

        // The same button pauses; after 100 ms for the last write to land, the file must not
        // change over 300 ms.
        run.performClick();
        TestSupport.waitFor(() -> UiScriptManager.getInstance().isPaused());
        assertEquals("继续", run.getText().toString());
        Thread.sleep(100);
        String held = new FileHelper().readFile(out.getAbsolutePath());
        Thread.sleep(300);
        assertEquals(held, new FileHelper().readFile(out.getAbsolutePath()));

        // A third click resumes, shown by the counter changing; stop then ends the loop with an
        // end event, no error log and no crash file.
        run.performClick();
        TestSupport.waitFor(() -> !held.equals(new FileHelper().readFile(out.getAbsolutePath())));
        window.stopButton.performClick();
        TestSupport.waitFor(() -> events.contains("end"));
        assertEquals("运行", run.getText().toString());
        assertFalse(TestSupport.logged("执行错误"));
        assertEquals(0, new File(CrashConfig.crashDir).list().length);
        // The next run ends by itself: a stop before its engine exists would not end the loop.
        TestSupport.waitForRunThreads();
        TestSupport.installPackage("js/main.js", "");
        // With an empty main.js, runScript(null) returns null.
        assertNull(UiScriptManager.getInstance().runScript(null));
    }

    @Test
    public void failingScriptIsReportedSavedAndKept() throws Exception {
        TestSupport.installPackage("js/main.js", "var x = 1;\nthrow new Error('boom');");
        runToEnd();
        assertTrue(events.contains("fail"));
        assertTrue(TestSupport.logged("执行错误:Error: boom (js/main.js#2)"));
        // The failure is also stored as the last error and written as one crash file, and no
        // script stays running.
        assertTrue(AppSettings.getInstance().getLastError().startsWith("执行错误:Error: boom"));
        assertEquals(1, new File(CrashConfig.crashDir).list().length);
        assertFalse(UiScriptManager.getInstance().hasRunningScripts());
    }

    @Test
    public void packageWithoutScriptsOrBrokenPackageEndsWithCause() throws Exception {
        // There is no entry under js/, so the run ends with the no-executable-JS error even though
        // other/p.js exists.
        TestSupport.installPackage("res/a.txt", "x", "other/p.js", write("'p'"));
        runToEnd();
        assertTrue(TestSupport.logged("执行错误:无可执行的JS文件"));

        // A pending script runs though the package lists no JS file.
        events.clear();
        // PendingScript.path names a script outside js/; the run executes it and then clears the
        // path.
        PendingScript.path = "other/p.js";
        runToEnd();
        assertEquals("p\n", new FileHelper().readFile(out.getAbsolutePath()));
        assertNull(PendingScript.path);

        events.clear();
        // Non-zip content, reopened after release, ends the run with the invalid-package error
        // naming ts.iec.
        CrashReports.writeText(App.getContext().getFileStreamPath("ts.iec"), "not a zip");
        ScriptRepository.getInstance(App.getContext()).release();
        runToEnd();
        assertTrue(TestSupport.logged("执行错误:脚本文件不是有效的脚本包: ts.iec"));
        assertFalse(UiScriptManager.getInstance().hasRunningScripts());
    }

    @Test
    public void compiledPackageRunsListedClassesMainLast() throws Exception {
        // RUN is static, so it is cleared before the run.
        com.js.a.RUN.clear();
        // dex/main.clz lists class names one per CRLF line with main first; the recorded order, a
        // before main, shows main runs last.
        TestSupport.installPackage("dex/main.dex", new byte[]{1, 2, 3}, "dex/main.clz", "com.js.main\r\ncom.js.a");
        runToEnd();
        assertEquals(List.of("a", "main:true"), com.js.a.RUN);
    }
}
