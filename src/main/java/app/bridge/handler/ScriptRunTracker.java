package app.bridge.handler;

import com.gibb.App;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the texts of failed runs in a file in the app's files.
 */
public class ScriptRunTracker {
    private static final ScriptRunTracker instance = new ScriptRunTracker();

    public static ScriptRunTracker getInstance() {
        return instance;
    }

    public synchronized void record(String text) {
        File file = new File(App.getContext().getFilesDir(), "script_run.log");
        try {
            FileUtils.appendText(file.getAbsolutePath(), text + "\n", "utf-8");
        } catch (IOException e) {
            DebugLog.log("ScriptRunTracker", "record failed: " + e);
        }
    }
}
