/*
 * Gives a script engine the API objects it can call, one getter per API. Only four getters return
 * an object. Configuration and storage come from app-wide singletons, the file API is a new
 * FileHelper on each call, and the BLE controller is built once when first asked for and then
 * shared. Every other getter returns null, so the caller must expect null for those names.
 */
package app.bridge.handler;

import com.gibb.App;
import com.gibb.ui.KeyValueStore;

/**
 * The objects that every script engine is handed. The getters that return null name APIs this
 * app has no implementation of.
 */
public class ApiContext {
    /**
     * Static, so every ApiContext returns the same controller; it is created on first use and
     * never replaced.
     */
    private static BleRemoteController bleController;

    public Object getConfigWrapper() {
        return AppConfig.getInstance();
    }

    public Object getAcEventWrapper() {
        return null;
    }

    public Object getDeviceWrapper() {
        return null;
    }

    public Object getAgentEventWrapper() {
        return null;
    }

    public Object getFileWrapper() {
        // A fresh helper on each call, unlike the shared objects that the other non-null getters
        // return.
        return new FileHelper();
    }

    public Object getHttpWrapper() {
        return null;
    }

    public Object getImageWrapper() {
        return null;
    }

    public Object getShellWrapper() {
        return null;
    }

    public Object getThreadWrapper() {
        return null;
    }

    public Object getUtilsWrapper() {
        return null;
    }

    public Object getSqliteWrapper() {
        return null;
    }

    public Object getEcloudWrapper() {
        return null;
    }

    public Object getJdbcWrapper() {
        return null;
    }

    public Object getOcrWrapper() {
        return null;
    }

    public Object getStorageWrapper() {
        return KeyValueStore.getInstance();
    }

    public Object getObserveEvents() {
        return null;
    }

    public Object getSocketWrapper() {
        return null;
    }

    public Object getHidEventWrapper() {
        return null;
    }

    /** One controller for the whole app, so a connection outlives a script run. */
    public Object getBleEventWrapper() {
        // Locking on the class rather than on this makes the null check and the creation one step
        // across all ApiContext instances; without it, two threads could each build a controller.
        synchronized (ApiContext.class) {
            if (bleController == null) {
                bleController = new BleRemoteController(App.getContext());
            }
            return bleController;
        }
    }

    public Object getOtgSerialWrapper() {
        return null;
    }

    public Object getCenterApiWrapper() {
        return null;
    }

    public Object getAdbClientApiWrapper() {
        return null;
    }
}
