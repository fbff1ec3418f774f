/*
 * Watches the connection to a server in the background and reconnects when it drops. Running the
 * thread sets running and spawns a second thread that reports the online state to every registered
 * status listener at random intervals. It reports once immediately and prepares the connector
 * before it loops. While disabled, or while UiScriptManager is not ready, the loop idles in 200 ms
 * steps; otherwise it checks the connection and then sleeps RandomUtils.randomBetween(5, 10)
 * seconds.
 */
package app.bridge.handler;

import com.gibb.App;
import com.gibb.abtest.testcase.callback.TestCaseStatusNoticeListener;

public class ServerStatusThread extends Thread {
    /**
     * Cleared from outside to stop both loops; each loop exits after its current sleep.
     */
    public boolean running = false;

    //服务连接状态重试的最大次数
    private int retryLimit = 10;
    //服务是否在线的重试尝试次数
    private int retryCount = 0;

    public volatile boolean enabled = false;

    private Thread pollThread = null;

    private AppConfig runMode = AppConfig.getInstance();

    ServerConnector serverMonitor = ServerConnector.getInstance(App.getContext());

    /**
     * Server and local modes both ask the same connector; any other mode counts as offline.
     */
    private boolean isServerOnline(){
        if(runMode.isServerMode()){
            return serverMonitor.isOnline();
        }else if(runMode.isLocalMode()){
            return serverMonitor.isOnline();
        }
        return false;
    }

    @Override
    public void run() {
        this.running = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    //每隔2-10秒，轮询一次
                    try {
                        Thread.sleep(RandomUtils.randomBetween(2, 10) * 1000);
                    } catch (Exception e) {
                        // An interrupted sleep ends the polling thread for good.
                        return;
                    }
                    notifyServerStatus();
                }
            }
        });

        pollThread.start();

        notifyServerStatus();

        serverMonitor.prepare();

        while (this.running) {
            if (enabled) {
                if(!UiScriptManager.getInstance().isReady()){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (isServerOnline()) {
                    //在线状态重置重试次数
                    retryCount = 0;
                } else {
                    // Attempts continue while the count is at most retryLimit, so an outage gets
                    // 11 attempts, counts 0 through 10. After that nothing is retried until an
                    // online check resets the count. The count grows even when retry is disabled.
                    if(retryCount <= retryLimit){
                        if(runMode.isRetryEnabled()) {
                            if(runMode.isServerMode()){
                                serverMonitor.reconnect();
                            }else if(runMode.isLocalMode()){
                                serverMonitor.resetLocal();
                                serverMonitor.connectLocal();
                            }
                        }
                        retryCount ++;
                    }
                }
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                sleep(RandomUtils.randomBetween(5, 10) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyServerStatus() {
        // Listener callbacks run on whichever thread calls this, including the polling thread.
        if (UiScriptManager.statusListeners == null) {
            return;
        }
        boolean online = false;
        if(runMode.isServerMode()){
            online = serverMonitor.isOnline();
        }else if(runMode.isLocalMode()){
            online = serverMonitor.isOnline();
        }

        for ( TestCaseStatusNoticeListener listener : UiScriptManager.statusListeners) {
            listener.onServerStatusChange(online);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
