package app.bridge.handler;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gibb.App;
import com.gibb.WhereActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Installs script packages and clears what one test leaves to the next. */
final class TestSupport {
    static final List<String> logLines = new CopyOnWriteArrayList<>();

    private TestSupport() {
    }

    /** Forgets the singletons and listeners that hold the previous test's application and views. */
    static void reset() throws Exception {
        setStatic(ScriptRepository.class, "instance", null);
        setStatic(WhereActivity.class, "controlWindow", null);
        UiScriptManager.statusListeners.clear();
        Logger.getInstance().clearListeners();
        logLines.clear();
        Logger.getInstance().addListener((level, tag, message) -> logLines.add(message));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Writes a package of name/content pairs as the installed ts.iec. */
    static File installPackage(Object... entries) throws Exception {
        File file = App.getContext().getFileStreamPath(ScriptRepository.defaultIecName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        ScriptRepository.getInstance(App.getContext()).release();
        return file;
    }

    /** Turns the main looper until the condition holds; fails after fifteen seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no run's thread is alive: after it reports its end, a run still resets the
     * repository.
     */
    static void waitForRunThreads() throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().contains("main-script-thread")));
    }

    static boolean logged(String text) {
        for (String line : logLines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
