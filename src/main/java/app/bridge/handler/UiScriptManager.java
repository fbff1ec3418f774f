package app.bridge.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.bridge.handler.ResourceIndex.ScriptFile;

import com.gibb.App;
import com.gibb.abtest.js.ui.UIFunc;
import com.gibb.abtest.js.wrapper.PauseScriptWrapper;
import com.gibb.abtest.testcase.callback.ScriptEndCallback;
import com.gibb.abtest.testcase.callback.ScriptExceptionCallback;
import com.gibb.abtest.testcase.callback.ScriptStatusListener;
import com.gibb.abtest.testcase.callback.TestCaseStatusNoticeListener;
import com.gibb.ui.UIEngine;
import com.gibb.ui.UiDataStore;

import dalvik.system.BaseDexClassLoader;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.mozilla.javascript.Script;

/**
 * 负责UI模式的脚本管理
 */
public class UiScriptManager {

    private static UiScriptManager instance;

    private UIFunc uiFunc = null;

    private volatile boolean ready = false;

    /** Told of the start, end and failure of every run that launch() starts. */
    public static List<TestCaseStatusNoticeListener> statusListeners = new CopyOnWriteArrayList<>();

    public static void addStatusListener(TestCaseStatusNoticeListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Runs the installed package and passes its start, end and failure on to statusListeners. A
     * message from runScript is shown to the user.
     */
    public static void launch() {
        String msg = getInstance().runScript(new ScriptStatusListener() {
            @Override
            public void onScriptStartExec(String id) {
                for (TestCaseStatusNoticeListener listener : statusListeners) {
                    listener.onScriptStartExec(id);
                }
            }

            @Override
            public void onScriptEndExec(String id, String msg) {
                for (TestCaseStatusNoticeListener listener : statusListeners) {
                    listener.onScriptEndExec(id);
                }
            }

            @Override
            public void onScriptFail(String id, String msg) {
                for (TestCaseStatusNoticeListener listener : statusListeners) {
                    listener.onScriptFail(id);
                }
            }
        });
        if (!TextUtils.isEmpty(msg)) {
            AppConfig.getInstance().showMessage(msg);
        }
    }

    /** True once initUiFunc has run. */
    public boolean isReady() {
        return ready;
    }

    /**
     * Re-applies the shared UiDataStore data to the root of every engine of the current UIFunc,
     * then commits the store. It does nothing when no engine list exists.
     */
    public static void refreshUiEngines() {
        UiScriptManager inst = UiScriptManager.getInstance();
        UIFunc uiFunc = inst.getUiFunc();
        if (uiFunc == null) {
            return;
        }
        List<UIEngine> engines = uiFunc.getUiEngines();
        if (engines == null) {
            return;
        }
        JSONObject env = UiDataStore.getInstance().getData();
        for (UIEngine engine : engines) {
            engine.applyData(env, engine.getRoot());
        }
        UiDataStore.getInstance().commit();
    }

    //// 线程管理相关的代码
    private List<ScriptThread> scriptThreads = new CopyOnWriteArrayList<>();
    private void attachScript(ScriptRecord.Item item) {
        if (item == null) return;
        if (ScriptRecordStore.TYPE_UI == item.getType()) {
            ScriptReporter.reportAttach(item);
        }
    }

    /**
     * Threads whose name ends in "-interrupt" are dropped from the list, so runScript's single-run
     * check only counts the remaining threads.
     */
    private void removeInterruptThreads() {
        if (scriptThreads == null) return;
        if (scriptThreads.isEmpty()) return;
        try {
            List<ScriptThread> interruptThread = new CopyOnWriteArrayList<>();
            for(ScriptThread thread : scriptThreads) {
                if (thread == null) continue;
                if (thread.getName().endsWith("-interrupt")) {
                    interruptThread.add(thread);
                }
            }
            // 删除中断的线程
            if (interruptThread.size() > 0) {
                scriptThreads.removeAll(interruptThread);
            }
        } catch(Exception e) {
        }
    }

    /**
     * This is a lazy singleton. It is synchronized so two threads cannot create separate
     * instances.
     */
    public synchronized static UiScriptManager getInstance() {
        if (instance == null) {
            instance = new UiScriptManager();
        }
        return instance;
    }

    /**
     * Script files are ordered by name with the given Collator, so the order follows the locale,
     * not raw char codes.
     */
    private static int compareScriptFiles(Comparator cmp, final ScriptFile a, final ScriptFile b) {
        return cmp.compare(a.getName(), b.getName());
    }

    /**
     * Interrupts every thread and empties the list at once, without waiting for the threads to
     * finish, so runScript can start a new thread right after.
     */
    public synchronized void interruptAll() {
        if (scriptThreads == null) return;
        if (scriptThreads.size() <= 0) return;
        for(ScriptThread thread: scriptThreads) {
            if (thread != null) {
                try {
                    thread.interrupt();
                } catch(Exception e) {
                }
            }
        }
        scriptThreads.clear();
    }
    //// END

    private ScriptExceptionCallback exceptionCallback;
    public ScriptExceptionCallback getExceptionCallback() {
        return exceptionCallback;
    }

    /**
     * Returns early when UI is disabled. If no UI entry is found among the repository files, the
     * default files are evaluated as JS; otherwise the compiled dex is run. On a non-ignored error
     * it logs, reports and saves a crash report. The end is logged on every path, including the early
     * return inside the catch.
     */
    public void parseUiScripts() {
        if (!ScriptRepository.getInstance(App.getContext()).isUiEnabled()) return;
        try {
            ScriptLogger.log("i", "开始解析UI...");
            List<ScriptFile> scriptFiles = ScriptRepository.getInstance(App.getContext()).getScriptFiles();
            boolean isDefault =  false;
            if (ScriptRepository.getInstance(App.getContext()).findUiEntry(scriptFiles) == null) {
                // 没有找到则用默认脚本
                scriptFiles = ScriptRepository.getInstance(App.getContext()).getDefaultScriptFiles();
                isDefault = true;
            }

            if (isDefault) {
                runFileList(scriptFiles);
            } else {
                runUiDex();
            }
        } catch (Exception e) {
            String stack = CrashReports.getStackTrace(e);
            if (ErrorFilter.shouldIgnore(stack)) return;
            String msg = "执行UI错误:" + ScriptThread.describeError(e);
            ScriptReporter.report("" + msg);
            ScriptLogger.log("e", "" + msg);
            Logger.getInstance().error(null, stack);
            AppSettings.getInstance().setLastError(msg);
            ScriptThread.saveCrashReport(e);
        }
        finally {
            ScriptLogger.log("i", "执行UI结束");
        }
    }


    public ScriptRecord.Item getCurrentScript() {
        return currentScript;
    }

    /**
     * The end callback fires before the threads are interrupted, and only when at least one thread
     * is listed.
     */
    public synchronized void stopScripts() {
        if (scriptThreads == null) return;
        if (scriptThreads.size() > 0) {
            if (getEndCallback() != null ) {
                getEndCallback().onScriptEnd();
            }
            interruptAll();
        }
    }

    public void initUiFunc() {
        uiFunc = new UIFunc(new Handler(Looper.getMainLooper()));
        ready = true;
    }

    /**
     * A thread whose name contains "interrupt" anywhere does not count as running. This is looser
     * than the suffix rule in removeInterruptThreads.
     */
    public boolean hasRunningScripts() {
        boolean hasScripts = false;
        for(ScriptThread thread: scriptThreads) {
            if (thread != null) {
                if (!thread.getName().contains("interrupt")) {
                    hasScripts = true;
                    break;
                }
            }
        }
        return hasScripts;
    }

    /**
     * Runs each class listed in main.clz. The line ending in ".ui" is held back and runs after all
     * the others. If several lines end in ".ui", only the last one is run.
     */
    public void runUiDex() {
        // 1. 先读取main.clz的内容
        byte[] bytes = ScriptRepository.getInstance(App.getContext()).readBytes(PathConstants.BASE_DIR + "/" + PathConstants.MAIN_CLZ_FILE);
        String[] array = null;
        if (bytes != null && bytes.length > 0) {
            String clz = new String(bytes);
            // Stripping CR lets CRLF files split cleanly: "a.B\r\nc.ui" gives ["a.B", "c.ui"]. An
            // empty or missing file throws.
            clz = clz.replaceAll("\r", "");
            array = clz.split("\n");
        }
        if (array == null || array.length <= 0) {
            throw new RuntimeException("找不到 main.clz 的内容");
        }

        // 2. 加载dex的jar
        BaseDexClassLoader dexLoader = DexLoader.load(App.getContext(), PathConstants.BASE_DIR + "/" + PathConstants.UI_DEX_FILE, "ui.dex", "optaui", getClass().getClassLoader());
        if (dexLoader == null) {
            throw new RuntimeException("加载脚本的类出错");
        }
        String uiClzName = null;
        // 3. 执行main.clz里的内容
        for(String clz : array) {
            if (clz.endsWith(".ui")) {
                uiClzName = clz; //  记住UI的类，最后执行它。
            }
            else{
                runClass(clz, dexLoader);
            }
        }
        // 执行UI类
        if (uiClzName != null) {
            ScriptLogger.log("i", "执行 ui class: " + uiClzName);
            runClass(uiClzName, dexLoader);
        }
    }

    /**
     * Created lazily with a Handler on the main looper. Synchronized so only one UIFunc exists.
     */
    public synchronized UIFunc getUiFunc() {
        if (uiFunc == null) {
            uiFunc = new UIFunc(new Handler(Looper.getMainLooper()));
        }
        return uiFunc;
    }

    /**
     * Only the first listed thread's pause state is consulted. Any failure reads as not paused.
     */
    public boolean isPaused() {
        if (scriptThreads == null) return false;
        if (scriptThreads.size() > 0) {
            try {
                ScriptThread thread = scriptThreads.get(0);
                return thread.isScriptPaused();
            } catch (Exception e) {
            }
        }
        return false;
    }

    public ScriptEndCallback getEndCallback() {
        return endCallback;
    }

    private ScriptEngine engine;

    private ScriptRecord.Item currentScript;

    private ScriptEndCallback endCallback;

    /**
     * Returns null when the thread started, otherwise a message to show. Interrupted threads are
     * purged first; any other listed thread blocks the start.
     */
    public synchronized String runScript(final ScriptStatusListener listener) {
        removeInterruptThreads();
        if (scriptThreads.size() > 0) {
            return "可能有正在执行的脚本，请停止后再启动";
        }
        final ScriptThread scriptThread = new ScriptThread();
        // The thread is listed before it starts, so a concurrent check already sees it as running.
        scriptThreads.add(scriptThread);
        scriptThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Ignored errors only stop the thread and report a failure with an empty id. Other
                // errors are saved, then reported on the executor instead of the dying thread.
                if (ErrorFilter.shouldIgnore(e)) {
                    scriptThread.interrupt();
                    if (listener != null) {
                        listener.onScriptFail("", e.getMessage());
                    }
                    return;
                }
                ScriptThread.saveCrashReport(e);
                App.getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        ScriptThread.reportThreadError(t, e);
                    }
                });

            }
        });
        scriptThread.setListener(new ScriptCallback2() {
            @Override
            public void onScriptEnd(String msg) {
                try {
                    // Removing the thread is what allows the next runScript call to succeed. It
                    // comes first, so the listener already sees the run as ended.
                    scriptThreads.remove(scriptThread);
                } catch (Exception e) {
                }
                try {
                    ScriptSessionHelper.getInstance().reset();
                    if (listener != null) {
                        listener.onScriptEndExec("", msg);
                    }
                    if (currentScript != null) {
                        ScriptRecordStore.getInstance().record(currentScript);
                    }
                } catch (Exception e) {
                }
                // Cleared after recording, so the record call still sees the finished script.
                setCurrentScript(null);
                if (msg == null || TextUtils.isEmpty(msg)) {
                    msg = "脚本已停止";
                    ScriptLogger.log("i", ""+msg);
                } else {
                    ScriptLogger.log("e", ""+msg);
                }
            }

            @Override
            public void onScriptStart() {
                try {
                    if (listener != null) {
                        listener.onScriptStartExec("");
                    }
                } catch (Exception e) {
                }
                try {
                    if (currentScript != null) {
                        attachScript(currentScript);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onScriptFail(String msg) {
                try {
                    scriptThreads.remove(scriptThread);
                } catch (Exception e) {
                }
                try {
                    ScriptSessionHelper.getInstance().reset();
                    if (listener != null) {
                        listener.onScriptFail("", msg);
                    }
                    if (currentScript != null) {
                        ScriptReporter.report("脚本执行失败");
                        ScriptRecordStore.getInstance().record(currentScript);
                    }
                } catch (Exception e) {
                }
                setCurrentScript(null);
            }
        });
        try {
            // The timestamp prefix keeps names distinct. The "main-script-thread" suffix does not
            // match the "-interrupt" rule, so the thread counts as running.
            scriptThread.setName(System.currentTimeMillis() + "main-script-thread");
            scriptThread.start();
        } catch (Exception e) {
            return "执行脚本异常: " + e.getMessage();
        }
        return null;
    }

    /**
     * Both engine kinds get a new AndroidHost over the application context.
     */
    public synchronized ScriptEngine createEngine(boolean isUiModel) {
        ScriptEngine engine;
        if (isUiModel) {
            engine = new UiScriptEngine();
            engine.setAndroidHost(new AndroidHost(App.getContext()));
        } else {
            engine = new SimpleScriptEngine();
            engine.setAndroidHost(new AndroidHost(App.getContext()));
        }
        return engine;
    }

    /**
     * The old engine is interrupted and destroyed before it is replaced; failures there are
     * ignored. The new engine gets its APIs bound before its dex loader is cleared and the UIFunc
     * is rebound to the activity and emptied.
     */
    public void resetForActivity(Activity activity) {
        if (engine != null) {
            try{
                engine.cancel();
                engine.close();
            }
            catch (Exception e) { }
        }
        engine = createEngine(true);
        engine.setScope(null);
        bindEcApis(engine);
        if (engine.getDexLoader() != null) {
            engine.getDexLoader().clearDexLoader();
        }
        getUiFunc().setActivity(activity);
        getUiFunc().cleanAll();
        getUiFunc().clearAllShareData();
    }

    /**
     * Setting the callback also parses and runs the UI scripts synchronously on the calling
     * thread.
     */
    public void setFragmentCallback(UIFunc.AddFragmentCallback callback) {
        getUiFunc().setAddFragmentCallback(callback);
        parseUiScripts();
    }

    public void setEndCallback(ScriptEndCallback endCallback) {
        this.endCallback = endCallback;
    }
    public void setExceptionCallback(ScriptExceptionCallback exceptionCallback) {
        this.exceptionCallback = exceptionCallback;
    }

    /**
     * 执行dex的清单文件里记录的类，对应的是UI模式的脚本
     */
    public void runClass(String clzName, BaseDexClassLoader dexLoader) {
        try {
            // 创建实例，运行脚本
            Script script = (Script) dexLoader.loadClass(clzName).newInstance();
            ScriptLogger.log("i", "执行class: " + clzName);
            script.exec(engine.getJsContext(), engine.getScope());
        }
        catch (Exception e) {
            e.printStackTrace();
            if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains(ErrorFilter.IGNORE_MESSAGE)) return;
            String stack = "执行UI错误: " + ScriptThread.describeError(e);
            if (stack != null) {
                // Changes "(js/" to "(layout/" in the logged message, so error positions show the
                // layout path.
                stack = stack.replace("(js/", "(layout/");
            }
            Logger.getInstance().error(null, stack);
            AppSettings.getInstance().setLastError(stack);
            ScriptLogger.log("e", "" + stack);
        }
    }

    /**
     * 执行指定的脚本列表
     */
    public void runFileList(List<ScriptFile> list) throws Exception {

        // 按名称升序排列
        Collator cmp = Collator.getInstance();
        // Sorts the caller's list in place.
        Collections.sort(list, (a, b) -> compareScriptFiles(cmp, a, b));

        // 执行 layout/subjs/ 下的脚本
        for(ScriptFile item : list) {
            if (!item.isValid()) {
                continue;
            }
            // Only loadable .js files under "layout/subjs/" are evaluated here. The extension
            // check ignores case; the directory check does not.
            if (item.getPath() != null && item.getPath().toLowerCase().endsWith(".js") ) {
                if (item.getPath().endsWith("/" + PathConstants.MAIN_JS_FILE)) {
                    // 最后执行main.js
                    continue;
                }
                if (item.getPath().startsWith("layout/" + "subjs/")) {
                    evalFile(item);
                    continue;
                }
            } else if (item.getPath().toLowerCase().endsWith(".xml") ) {
                continue;
            }
            else if (item.getPath().toLowerCase().endsWith(".xsd") ) {
                continue;
            }
            else {
                continue;
            }
        }
        // 总是执行布局目录下的 main.js
        ScriptFile item = new ScriptFile();
        // main.js is always evaluated last from the layout directory, even when it is absent from
        // the list. evalFile skips it silently if it cannot be read.
        item.setPath(PathConstants.LAYOUT_DIR + "/" + PathConstants.MAIN_JS_FILE);
        evalFile(item);
    }

    public void bindEcApis(ScriptEngine engine) {
        ApiContext apiContext = new ApiContext();
        EcImporter ecImporter = new EcImporter();
        // The CLI options are used once: they are copied into the importer, then reset so the next
        // engine starts with mode 0 and empty extra.
        ecImporter.setCliMode(CliOptions.cliMode);
        ecImporter.setCliExtra(CliOptions.cliExtra);
        CliOptions.cliMode = 0;
        CliOptions.cliExtra = "";
        ecImporter.setEngine(engine);
        engine.setEcImporter(ecImporter);

        engine.put("pauseScriptWrapper", new PauseScriptWrapper());
        // 绑定Java对象
        engine.put("ecImporter", ecImporter);
        engine.put("context", App.getContext());
        engine.put("handler", App.getHandler());

        engine.put("configWrapper", apiContext.getConfigWrapper());
        engine.put("acEventWrapper", apiContext.getAcEventWrapper());
        engine.put("deviceWrapper", apiContext.getDeviceWrapper());
        engine.put("agentEventWrapper", apiContext.getAgentEventWrapper());
        engine.put("fileWrapper", apiContext.getFileWrapper());
        engine.put("httpWrapper", apiContext.getHttpWrapper());
        engine.put("imageWrapper", apiContext.getImageWrapper());
        engine.put("shellWrapper", apiContext.getShellWrapper());

        engine.put("threadWrapper", apiContext.getThreadWrapper());
        engine.put("utilsWrapper", apiContext.getUtilsWrapper());
        engine.put("sqliteWrapper", apiContext.getSqliteWrapper());
        engine.put("ecloudWrapper", apiContext.getEcloudWrapper());

        engine.put("jdbcWrapper", apiContext.getJdbcWrapper());
        engine.put("ocrWrapper", apiContext.getOcrWrapper());
        engine.put("storageWrapper", apiContext.getStorageWrapper());
        engine.put("observeEvents", apiContext.getObserveEvents());
        engine.put("uiWrapper", getUiFunc());
        engine.put("socketWrapper", apiContext.getSocketWrapper());
        engine.put("hidEventWrapper", apiContext.getHidEventWrapper());
        engine.put("bleEventWrapper", apiContext.getBleEventWrapper());
        engine.put("otgSerialWrapper", apiContext.getOtgSerialWrapper());

        engine.put("centerApiWrapper", apiContext.getCenterApiWrapper());
        engine.put("adbClientApiWrapper", apiContext.getAdbClientApiWrapper());
    }

    /**
     * 读取并执行脚本文件
     */
    public void evalFile(ScriptFile scriptFile) {
        // A file that cannot be read (null bytes) is skipped silently. An empty file is still
        // evaluated. Bytes are decoded with the platform default charset.
        byte[] bytes = ScriptRepository.getInstance(App.getContext()).readBytes(scriptFile.getPath());
        if (bytes == null) {
            return;
        }

        String msg = "解析"+scriptFile.getPath() + "文件";
        DebugLog.log("ScriptEngineManager", msg);
        ScriptLogger.log("i", msg);
        engine.evalScript(scriptFile.getPath(), new String(bytes));
    }

    public void setCurrentScript(ScriptRecord.Item currentScript) {
        this.currentScript = currentScript;
        // Clearing the current script also clears ScriptReporter.lastItem.
        if (currentScript == null) {
            ScriptReporter.lastItem = null;
        }
    }


    /**
     * The pause state and millis are applied to every listed thread; a failure on one thread does
     * not stop the rest.
     */
    public void notifyThreads(boolean paused, int millis) {
        if (scriptThreads == null) return;
        if (scriptThreads.size() > 0) {
            for(ScriptThread thread: scriptThreads) {
                if (thread != null) {
                    try {
                        thread.setPauseState(paused, millis);
                    } catch(Exception e) {
                    }
                }
            }
        }
    }
}
