/*
 * Runs a script package on its own thread and reports how the run ends. run() resets and checks
 * the ScriptRepository, builds a ScriptEngine through UiScriptManager, and lists files. It then
 * either loads compiled classes from a dex entry (runEntryFile, runDexEntry, runClass) or
 * evaluates .js sources in name order (runScripts, runJsFile). A failure becomes a message built
 * by describeError; it is logged, passed to callbacks and saved as a crash report with package and
 * Build details. The volatile runner field is shared with interrupt, releaseResources and the
 * pause methods, so their effect depends on run() having created the engine.
 */
package app.bridge.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.bridge.handler.ResourceIndex.ScriptFile;

import com.gibb.App;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Script;

/**
 * Each instance drives one script run in run(); callbacks go to the listener set through
 * setListener before the thread starts.
 */
public class ScriptThread extends Thread {
    /**
     * Optional; every use checks for null first.
     */
    private ScriptCallback2 listener;

    public static String describeError(Exception exception) {
        String error = "";
        for (StackTraceElement element : exception.getStackTrace()) {
            if (element.getClassName().startsWith("com.js")) {
                String[] classArr = element.getClassName().split("\\.");
                if (classArr != null) {
                    int length = classArr.length;
                    if (length > 0) {
                        error = "(js/" + classArr[length - 1] + ".js#" + element.getLineNumber() + ")";
                        break;
                    }
                }
            }
        }
        String str = "" + exception.getLocalizedMessage();
        return !str.contains(".js#") ? str + error : str;
    }

    /**
     * Same frame search as describeError, but returns the frame's line number, or -1 when no
     * frame's class starts with "com.js".
     */
    public static int getErrorLine(Exception exception) {
        for (StackTraceElement element : exception.getStackTrace()) {
            if (element.getClassName().startsWith("com.js")) {
                String[] classArr = element.getClassName().split("\\.");
                if (classArr != null && classArr.length > 0) {
                    return element.getLineNumber();
                }
            }
        }
        return -1;
    }

    /**
     * Appends key=value lines. Package lines appear only when PackageInfo is found, and a failure
     * there is logged without stopping the Build dump below.
     */
    public static void appendEnvironmentInfo(Context context, StringBuffer builder) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                builder.append("apk VERSION_NAME").append("=").append(packageInfo.versionName == null ? "not set" : packageInfo.versionName).append("\n");
                builder.append("apk VERSION_CODE").append("=").append("" + packageInfo.versionCode).append("\n");
                builder.append("apk PKG").append("=").append("" + context.getPackageName()).append("\n");
                builder.append("原始Version").append("=").append("12.2.0").append("\n");
                builder.append("threadname").append("=").append("" + Thread.currentThread().getName()).append("\n");
            }
            builder.append("SUPPORTED_ABIS = ").append(StringUtils.join(Build.SUPPORTED_ABIS, ",")).append("\n");
        } catch (Exception exception) {
            Log.e("ScriptThread", "Error while collect package info", exception);
        }
        // Reads each declared Build field with a null receiver, which works for static fields; a
        // field that throws is logged and skipped so later fields still appear.
        for (Field field : Build.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                builder.append("" + field.getName()).append("=").append("" + field.get(null)).append("\n");
            } catch (Exception exception) {
                Log.e("ScriptThread", "Error while collect crash info", exception);
            }
        }
    }

    /**
     * The same text goes to the server and to the log. A null message is sent as "null".
     */
    public static void logInfo(String message) {
        ScriptReporter.report("" + message);
        ScriptLogger.log("e", "" + message);
    }

    /**
     * A null thread gives an empty name. The text is the environment dump, then the thread name
     * and stack trace; it is recorded by the tracker, then reported and logged through logInfo.
     */
    public static void reportThreadError(Thread thread, Throwable throwable) {
        String threadName = thread != null ? thread.getName() : "";
        String stackTrace = CrashReports.getStackTrace(throwable);
        StringBuffer builder = new StringBuffer();
        appendEnvironmentInfo(App.getContext(), builder);
        String errorInfo = builder.append("线程名称:").append(threadName).append("  异常信息:\n").append(stackTrace).toString();
        ScriptRunTracker.getInstance().record(errorInfo);
        logInfo(errorInfo);
    }

    /**
     * Returns without writing when no crash directory is configured or ErrorFilter ignores the
     * throwable.
     */
    public static void saveCrashReport(Throwable throwable) {
        if (TextUtils.isEmpty(CrashConfig.crashDir)) {
            return;
        }
        if (ErrorFilter.shouldIgnore(throwable)) {
            return;
        }
        String stackTrace = CrashReports.getStackTrace(throwable);
        StringBuffer buffer = new StringBuffer();
        appendEnvironmentInfo(App.getContext(), buffer);
        buffer.append("异常信息:\n").append(stackTrace);
        File dir = new File(CrashConfig.crashDir);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent of crashDir must already
            // exist.
            dir.mkdir();
        }
        // The name has one-second resolution, so two reports in the same second share a file name.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        CrashReports.writeText(new File(dir, "common-" + time + ".txt"), buffer.toString());
    }

    private void runEntryFile(List<ScriptFile> files) throws Exception {
        // The last file matching the main dex path wins
        ScriptFile dexFile = null;
        for (ScriptFile file : files) {
            // The match ignores case and compares the full path against BASE_DIR joined to
            // MAIN_DEX_FILE.
            if (file.getPath().equalsIgnoreCase(PathConstants.BASE_DIR + "/" + PathConstants.MAIN_DEX_FILE)) {
                dexFile = file;
            }
        }
        // Passes null when nothing matched; runDexEntry turns that into an exception.
        runDexEntry(dexFile);
    }

    /**
     * Orders by file name, not path, using the given comparator.
     */
    private static int compareScripts(Comparator<Object> comparator, ScriptFile left, ScriptFile right) {
        return comparator.compare(left.getName(), right.getName());
    }

    private void runScripts(List<ScriptFile> files) {
        // A pending script runs even when no other file is listed.
        if (files != null && (!files.isEmpty() || !TextUtils.isEmpty(PendingScript.path))) {
            final Collator collator = Collator.getInstance();
            // Sorts the caller's list in place with the default-locale Collator, so the run order
            // follows locale collation of names.
            Collections.sort(files, (l, r) -> compareScripts(collator, l, r));
            for (ScriptFile file : files) {
                if (!file.isValid()) {
                    continue;
                }
                if (file.getPath() == null || !file.getPath().toLowerCase().endsWith(".js")) {
                    String msg = "无效文件被过滤" + file.getPath();
                    DebugLog.log("ScriptThread", msg);
                    ScriptLogger.log("i", msg);
                    continue;
                }
                // The entry script is skipped here and run after all others
                if (file.getPath().endsWith("/" + PathConstants.MAIN_JS_FILE)) {
                    continue;
                }
                runJsFile(file);
            }
            // The entry script is always attempted from SCRIPT_DIR, whether or not it was in the
            // list; runJsFile returns quietly if that file cannot be read.
            ScriptFile outFile = new ScriptFile();
            outFile.setPath(PathConstants.SCRIPT_DIR + "/" + PathConstants.MAIN_JS_FILE);
            runJsFile(outFile);
            if (!TextUtils.isEmpty(PendingScript.path)) {
                String pendingPath = PendingScript.path;
                // Paths starting with "js/" or "/js/" are not run, but the pending path is still
                // cleared below, so a pending script is attempted at most once.
                if (!pendingPath.startsWith("/js/") && !pendingPath.startsWith("js/")) {
                    ScriptFile pendingFile = new ScriptFile();
                    pendingFile.setPath(pendingPath);
                    runJsFile(pendingFile);
                }
                PendingScript.path = null;
            }
        } else {
            DebugLog.log("ScriptThread", "无可执行js文件");
            ScriptLogger.log("i", "无可执行js文件");
        }
    }

    /**
     * cancel and close each have their own try, so a failure in cancel does not stop close. A null
     * runner throws there and is swallowed too.
     */
    public void releaseResources() {
        try {
            runner.cancel();
        } catch (Exception exception) {
        }

        try {
            runner.close();
        } catch (Exception exception) {
        }

        System.gc();
    }

    /**
     * Set in run() and read from other threads by interrupt and the pause methods; volatile makes
     * the write visible to them.
     */
    volatile ScriptEngine runner = null;

    /**
     * Throws when the entry is null, when main.clz is missing or empty, or when the class loader
     * cannot be built. Any of these aborts run() into its error path.
     */
    public void runDexEntry(ScriptFile entryFile) throws Exception {
        if (entryFile == null) {
            throw new RuntimeException("找不到 main dex 条目");
        }
        byte[] mainClz = ScriptRepository.getInstance(App.getContext())
                .readBytes(PathConstants.BASE_DIR + "/" + PathConstants.MAIN_CLZ_FILE);
        String[] classInfo = null;
        if (mainClz != null && mainClz.length > 0) {
            String content = new String(mainClz);
            // Strips CR and splits on LF, so "a.B\r\nc.main\r\n" yields ["a.B", "c.main"].
            // Trailing empty entries are dropped by split.
            content = content.replaceAll("\r", "");
            classInfo = content.split("\n");
        }
        if (classInfo == null || classInfo.length <= 0) {
            throw new RuntimeException("找不到 main.clz 的内容");
        }
        // The parent loader is this class's loader, so loaded script classes can resolve app
        // classes through parent delegation.
        BaseDexClassLoader dexLoader = DexLoader.load(App.getContext(), entryFile.getPath(),
                "maindex.dex", "opta", this.getClass().getClassLoader());
        if (dexLoader == null) {
            throw new RuntimeException("加载脚本的类出错");
        }
        // Classes ending in ".main" run after all other listed classes
        String mainClassName = null;
        for (String className : classInfo) {
            // If several names end in ".main", only the last one is run at the end; earlier ones
            // are neither run here nor later.
            if (className.endsWith(".main")) {
                mainClassName = className;
            } else {
                runClass(className, dexLoader);
            }
        }
        if (mainClassName != null) {
            ScriptLogger.log("i", "执行 main class: " + mainClassName);
            runClass(mainClassName, dexLoader);
        }
    }

    @Override
    public void interrupt() {
        // The suffix marks the thread name. Cancelling the engine first stops script execution
        // that a plain thread interrupt would not reach, and failures, including a null runner,
        // are ignored.
        this.setName(this.getName() + "-interrupt");

        try {
            this.runner.cancel();
        } catch (Exception exception) {
        }
        super.interrupt();
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onScriptStart();
        }
        String exceptionToPass = null;
        try {
            // reset is called here and again in finally, so it brackets every run.
            ScriptRepository.getInstance(App.getContext()).reset();
            ScriptRepository.getInstance(App.getContext()).checkScript();
            UiScriptManager uiManager = UiScriptManager.getInstance();
            // Assigned before any file work, so interrupt and pause calls from this point reach
            // the live engine.
            runner = uiManager.createEngine(false);
            runner.setScope(null);
            uiManager.bindEcApis(runner);
            Log.e("ScriptThread", "开始执行,请稍等");
            ScriptLogger.log("i", "开始执行,请稍等");
            ScriptRepository.getInstance(App.getContext()).extractScriptFile();
            ScriptRepository.getInstance(App.getContext()).prepareDirs();
            ScriptLogger.log("i", "开始解析代码文件内容");
            List<ScriptFile> files = ScriptRepository.getInstance(App.getContext()).listRootFiles();
            boolean runJsOnly = false;
            // A null result means no dex entry among the root files, so the run switches to JS
            // mode over the script listing.
            ScriptFile entryFile = ScriptRepository.getInstance(App.getContext()).findDefault(files);
            if (entryFile == null) {
                runJsOnly = true;
                files = ScriptRepository.getInstance(App.getContext()).listScripts();
            }
            // Decision order: a non-empty list proceeds in the current mode. An empty list with a
            // pending path runs in JS mode. An empty list where scripts exist throws "无可执行的JS文件".
            // Otherwise it throws the not-found error.
            if (files != null && !files.isEmpty()) {
            } else if (!TextUtils.isEmpty(PendingScript.path)) {
                runJsOnly = true;
            } else if (ScriptRepository.getInstance(App.getContext()).scriptExists()) {
                throw new RuntimeException("无可执行的JS文件");
            } else {
                Log.e("ScriptThread", "找不到js或者dex文件");
                throw new RuntimeException("找不到js或者dex文件");
            }
            if (runJsOnly) {
                runScripts(files);
            } else {
                runEntryFile(files);
            }
            // Reached only when no exception was thrown, so the end callback fires only on
            // success.
            if (UiScriptManager.getInstance().getEndCallback() != null) {
                UiScriptManager.getInstance().getEndCallback().onScriptEnd();
            }
        } catch (Exception exception) {
            // Ignored errors return with no report. The finally block still calls onScriptEnd with
            // null.
            if (exception.getLocalizedMessage() != null && exception.getLocalizedMessage().contains(ErrorFilter.IGNORE_MESSAGE)) {
                return;
            }
            if (DebugConfig.DEBUG) {
                exception.printStackTrace();
            }
            String errorMessage;
            String stackTrace = CrashReports.getStackTrace(exception);
            // A second filter, this time on the full stack trace text.
            if (ErrorFilter.shouldIgnore(stackTrace)) {
                return;
            }
            // An IllegalStateException raised from inside the Rhino runtime is saved and passed to
            // the exception callback. The run then ends without onScriptFail, and onScriptEnd gets null.
            if (exception instanceof IllegalStateException) {
                saveCrashReport(exception);
                if (stackTrace != null && stackTrace.contains("org.mozilla.javascript.ScriptRuntime")) {
                    if (UiScriptManager.getInstance().getExceptionCallback() != null) {
                        UiScriptManager.getInstance().getExceptionCallback().onScriptException(stackTrace);
                    }
                    return;
                }
            }
            errorMessage = "执行错误:" + describeError(exception);
            exceptionToPass = errorMessage;
            logInfo(errorMessage);
            if (UiScriptManager.getInstance().getExceptionCallback() != null) {
                UiScriptManager.getInstance().getExceptionCallback().onScriptException(stackTrace);
            }
            ScriptRunTracker.getInstance().record(stackTrace);
            if (listener != null) {
                listener.onScriptFail(stackTrace);
            }
            // Keeps the message for later retrieval through AppSettings.
            AppSettings.getInstance().setLastError(errorMessage);
            saveCrashReport(exception);
        } finally {
            // onScriptEnd receives null on success and on filtered errors. Otherwise it receives the
            // "执行错误" message.
            if (listener != null) {
                listener.onScriptEnd(exceptionToPass);
            }
            // Runs on every path, including the early returns in catch, so the engine is always
            // cancelled and closed.
            releaseResources();
            ScriptRepository.getInstance(App.getContext()).reset();
        }
    }

    /**
     * Loads the named class, creates it with its no-arg constructor and casts it to a Rhino
     * Script. It then executes in the engine's current context and scope, so runner must already
     * be set.
     */
    public void runClass(String className, BaseDexClassLoader dexLoader) throws Exception {
        ScriptLogger.log("i", "执行class: " + className);
        Script script = (Script) dexLoader.loadClass(className).newInstance();
        script.exec(runner.getJsContext(), runner.getScope());
    }

    /**
     * Unreadable files, where readBytes returns null, are skipped without logging. The source is
     * decoded with the platform default charset and evaluated under its path as the script name.
     */
    public void runJsFile(ScriptFile file) {
        byte[] bytes = ScriptRepository.getInstance(App.getContext()).readBytes(file.getPath());
        if (bytes == null) {
            return;
        }
        String msg = "解析" + file.getPath() + "文件";
        DebugLog.log("ScriptThread", msg);
        ScriptLogger.log("i", msg);
        runner.evalScript(file.getPath(), new String(bytes));
    }

    public void setListener(ScriptCallback2 callback) {
        listener = callback;
    }

    /**
     * Has no effect until run() has created the engine and it reports a run state.
     */
    public void setPauseState(boolean pause, int millis) {
        if (runner != null && runner.getRunState() != null) {
            runner.setPauseState(pause, millis);
        }
    }

    /**
     * Reports false when no engine or run state exists yet.
     */
    public boolean isScriptPaused() {
        if (runner != null && runner.getRunState() != null) {
            return runner.getRunState().isScriptPause();
        }
        return false;
    }
}
