package com.gibb;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.handler.CrashConfig;
import app.bridge.handler.Logger;
import app.bridge.handler.UiScriptManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {
    private static Context context;
    private static Handler handler;
    private static ExecutorService executorService;

    public static Context getContext() {
        return context;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        executorService = Executors.newCachedThreadPool();
        CrashConfig.crashDir = new File(getFilesDir(), "crash").getAbsolutePath();
        UiScriptManager.getInstance().initUiFunc();
        Logger.getInstance().addListener((level, tag, message) -> Log.println(level, tag == null ? "App" : tag, message));
    }
}
