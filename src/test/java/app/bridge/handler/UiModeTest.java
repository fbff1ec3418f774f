/*
 * Robolectric tests of how starting WhereActivity runs a package's UI scripts. Each test installs
 * files through TestSupport, starts the activity, and then checks what the scripts left behind:
 * lines in ui.txt, log entries, the last error or a.RUN. Because scripts append to ui.txt in the
 * order they run, the file's contents show that order.
 */
package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gibb.App;
import com.gibb.WhereActivity;
import com.gibb.abtest.js.ui.UIFunc;
import com.gibb.ui.UIEngine;
import com.gibb.ui.UiDataStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiModeTest {
    private File out;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        out = new File(App.getContext().getFilesDir(), "ui.txt");
    }

    private String write(String text) {
        // Builds a script line that appends the expression's value to ui.txt; for example,
        // write("'a'") gives fileWrapper.writeLine('a', 'PATH');, where PATH is out's absolute
        // path.
        return "fileWrapper.writeLine(" + text + ", '" + out.getAbsolutePath() + "');";
    }

    private WhereActivity start() {
        return Robolectric.buildActivity(WhereActivity.class).setup().get();
    }

    @Test
    public void activityStartRunsUiScriptsInOrderWithUiWrapper() throws Exception {
        TestSupport.installPackage("layout/main.js", write("'main:' + (uiWrapper.getUiEngines().size())"),
                "layout/subjs/b.js", write("'b'"), "layout/subjs/a.js", write("'a'"),
                "layout/other.js", write("'other'"), "layout/subjs/c.txt", write("'c'"));
        WhereActivity activity = start();
        // Scripts under layout/subjs run in name order, so a comes before b even though b was
        // installed first, and both run before main.js. The files other.js and c.txt never run,
        // and main.js sees zero UI engines.
        assertEquals("a\nb\nmain:0\n", new FileHelper().readFile(out.getAbsolutePath()));
        // The activity field is private, so it is read through reflection.
        Field held = UIFunc.class.getDeclaredField("activity");
        held.setAccessible(true);
        assertSame(activity, held.get(UiScriptManager.getInstance().getUiFunc()));
    }

    @Test
    public void packageWithoutUiRunsNothing() throws Exception {
        TestSupport.installPackage("js/main.js", write("'js'"));
        start();
        // With no layout files installed, no UI script writes the file and the UI parse log line
        // never appears.
        assertFalse(out.exists());
        assertFalse(TestSupport.logged("开始解析UI"));
    }

    @Test
    public void failingUiScriptIsLoggedWithLayoutPosition() throws Exception {
        TestSupport.installPackage("layout/main.js", "\nnope();");
        start();
        assertTrue(TestSupport.logged("执行UI错误:"));
        assertTrue(AppSettings.getInstance().getLastError().contains("(layout/main.js#2)"));
    }

    @Test
    public void compiledUiRunsListedClassesUiLast() throws Exception {
        // RUN is static and shared across tests, so it is emptied first.
        com.js.a.RUN.clear();
        TestSupport.installPackage("dex/ui.dex", new byte[]{1}, "dex/main.clz", "com.js.ui\ncom.js.a");
        start();
        // Even though main.clz lists ui first, ui runs after a, and its scope holds uiWrapper.
        assertEquals(List.of("a", "ui:true"), com.js.a.RUN);
    }

    @Test
    public void refreshShowsSharedDataOnTaggedViews() throws Exception {
        LinearLayout root = new LinearLayout(App.getContext());
        TextView name = new TextView(App.getContext());
        name.setTag("name");
        root.addView(name);
        UiScriptManager.getInstance().getUiFunc().getUiEngines().add(new UIEngine(root));
        UiDataStore.getInstance().getData().put("name", "Bob");
        // Refresh fills each view tagged with a data key, then saves the data as JSON under "data"
        // in the ui_data preferences.
        UiScriptManager.refreshUiEngines();
        assertEquals("Bob", name.getText().toString());
        String saved = App.getContext().getSharedPreferences("ui_data", Context.MODE_PRIVATE).getString("data", null);
        assertEquals("{\"name\":\"Bob\"}", saved);

        UiScriptManager.getInstance().getUiFunc().clearAllShareData();
        assertNull(UiDataStore.getInstance().getData().opt("name"));
    }
}
