package app.bridge.handler;

import android.content.Context;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads a dex entry of the script package.
 */
public class DexLoader {
    private static final List<BaseDexClassLoader> loaders = new CopyOnWriteArrayList<>();

    /**
     * Writes the package entry to a read-only file in the app's files and returns a class loader
     * over it, or null when the entry is missing or cannot be written.
     */
    public static BaseDexClassLoader load(Context context, String pathInPackage, String dexName, String optDir, ClassLoader parent) {
        try {
            byte[] data = ScriptRepository.getInstance(context).readBytes(pathInPackage);
            if (data == null || data.length == 0) {
                return null;
            }
            File dir = new File(context.getFilesDir(), "dex");
            dir.mkdirs();
            File dex = new File(dir, dexName);
            dex.delete();
            if (!CrashReports.writeBytes(dex, data) || !dex.setReadOnly()) {
                return null;
            }
            File opt = new File(context.getFilesDir(), optDir);
            opt.mkdirs();
            DexClassLoader loader = new DexClassLoader(dex.getAbsolutePath(), opt.getAbsolutePath(), null, parent);
            loaders.add(loader);
            return loader;
        } catch (Exception e) {
            ScriptLogger.log("e", "加载dex失败: " + e.getMessage());
            return null;
        }
    }

    public void clearDexLoader() {
        loaders.clear();
    }
}
