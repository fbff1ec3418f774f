/*
 * Finds the current .iec script package on disk, opens it lazily through a bundle manager, and
 * reads its entries as bytes, text, bitmaps, OpenCV Mats, web responses or files written out to
 * storage. The chosen package path is stored as JSON in an app-private file. currentScriptPath
 * rereads that file on every call and falls back to defaultPath when the entry is missing or
 * points to an empty or absent file. Most readers call loadBundle and then checkBundle, so the
 * first read builds the manager, and setScriptPath or release drops it so the next read reopens
 * whatever file is current then. When no usable file exists, resolution copies a packaged asset
 * into the default location; static helpers also build a package from a JS fragment and give the
 * debug and cache file locations.
 */
package app.bridge.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.gibb.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;

import org.json.JSONObject;
import org.opencv.core.Mat;

/**
  * 脚本包（.iec）的定位、加载与资源读取。
  */
public class ScriptRepository {
    /** 默认 iec 文件名。 */
    public static String defaultIecName = "ts.iec";
    /** 默认脚本文件路径。 */
    public static String defaultPath = "";
    /**
     * Name of the private file, opened through getFileStreamPath, whose JSON holds the selected
     * package under the key "path".
     */
    private static String storeInfoName="IECPkgStoreInfo";
    /**
     * Replaced by readStoreInfo on every currentScriptPath call, so setScriptPath adds the new
     * path to what is on disk at that moment, not to an older copy.
     */
    private JSONObject storeInfo =null;
    /**
     * Created once by getInstance; later calls reuse it whatever context they pass.
     */
    private static ScriptRepository instance;

    /**
     * Context from the first getInstance call, used for the files dir, the assets and
     * getFileStreamPath.
     */
    private Context context;
    /**
     * Null until loadBundle builds it; release closes it and sets it back to null.
     */
    private com.gibb.vault.ScriptBundleManager bundleManager = null;



    /**
     * 构造函数，保存上下文并读取默认脚本文件路径。
     */
    private ScriptRepository(Context ctx){
        context = ctx;
        // defaultPath is static, so it is filled in here when the singleton is first built; it is
        // later compared with a bare file name and passed to getFileStreamPath.
        defaultPath =AppConfig.getInstance().getDefaultScriptPath();
    }


    /**
     * Removes the debug cache package and its companion file; getCacheFile also creates the
     * ecdebug folder if it is missing.
     */
    public static void clearCache(Context context) {
        File file = getCacheFile(context);
        file.delete();

        // The companion name is the full path with "mod" added, e.g. ".../ecdebug/debug.iec"
        // becomes ".../ecdebug/debug.iecmod".
        file = new File(file.getAbsolutePath() + "mod");
        file.delete();
    }


    /**
     * After this, the next loadBundle builds a new manager, so later reads see the package that is
     * current then.
     */
    public synchronized void release() {
        if (bundleManager != null) {
            bundleManager.release();
        }

        bundleManager = null;
    }



    /**
     * Resolves the file first, which may extract or delete files, and throws if nothing usable is
     * found. The manager is built only when null, so once it exists a change of path has no effect
     * until release runs.
     */
    private synchronized void loadBundle() throws Exception {
        File input = resolveScriptFile(currentScriptPath());
        if (input == null || !input.exists()) {
            throw new RuntimeException("脚本文件不存在");
        }

        if (bundleManager == null) {
            // The provider resolves the path again each time the manager asks, instead of keeping
            // the file resolved above.
            bundleManager = new com.gibb.vault.ScriptBundleManager(new com.gibb.vault.ScriptBundleManager.ScriptFileProvider() {
                @Override
                public File getBundleFile() {
                    return resolveScriptFile(currentScriptPath());
                }
            });
            // Asks for the bundle right away, so a failure shows up here, inside loadBundle,
            // rather than on a later read.
            bundleManager.getScriptBundle();
        }
    }

    /**
     * 当脚本文件不存在时，就会释放并返回释放的脚本文件；
     *
     * @return 成功的脚本文件
     */
    File extractScriptFile() {
        // getFileStreamPath puts defaultPath under the app files dir and needs it to be a bare
        // name with no separator. An existing non-empty file is reused as is. In both success
        // branches setScriptPath records the file, which also releases any loaded manager. Returns
        // null when the asset copy fails or throws.
        File defaultFile = context.getFileStreamPath(defaultPath);
        if (defaultFile.exists() && defaultFile.length() > 0) {
            setScriptPath(defaultFile.getAbsolutePath());
            return defaultFile;
        }
        try {
            String scriptName = pickScriptName();
            if (CrashReports.copyAsset(context, scriptName, defaultFile)) {
                setScriptPath(defaultFile.getAbsolutePath());
                return defaultFile;
            }
        } catch (Exception e) {
            if (DebugConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }


    private synchronized File resolveScriptFile(String input) {
        // The first attempt uses the caller's path; resolveValidFile may already replace it with
        // the extracted default.
        File file = resolveValidFile(input);
        if (file != null && file.exists() && file.length() > 0) {
            return file;
        }

        // Up to three more attempts reread currentScriptPath, because extraction inside
        // resolveValidFile can store a new path through setScriptPath.
        for (int i = 0; i < 3; i++) {
            file = resolveValidFile(currentScriptPath());
            if (file != null && file.exists() && file.length() > 0) {
                return file;
            }
        }

        // The two delete calls read currentScriptPath, so they must run before clearStoreInfo to
        // hit the recorded file. Clearing the store then makes currentScriptPath return
        // defaultPath for the last attempt.
        if (file == null || !file.exists() || file.length() <= 0) {
            deleteScript();
            deleteScriptFiles();
            clearStoreInfo();

            input = currentScriptPath();
            file = resolveValidFile(input);
        }

        return file;
    }




    /**
     * 脚本包未加载时抛出异常
     */
    private void checkBundle() {
        // Callers run this after loadBundle to turn a missing manager into an exception instead of
        // a null dereference.
        if (bundleManager == null) {
            throw new RuntimeException("解析脚本文件失败");
        }
    }


    /**
     * Reads a Base64-named asset as text, parses it as Properties, and decrypts the value of a
     * Base64-named key. Returns null when the asset is missing or the value is empty, and
     * defaultIecName when parsing or decryption throws.
     */
    public static String readScriptName(Context context) {
        String b64 = "";
        try {
            b64 = new String(Base64.decode(b64, Base64.DEFAULT));
            b64 = CrashReports.readAsset(context, b64);
            if (b64 == null) {
                return null;
            }
        } catch (Exception ex) {
            if (DebugConfig.DEBUG) {
                ex.printStackTrace();
            }
            b64 = null;
        }
        Properties properties = new Properties();
        ByteArrayInputStream in = new ByteArrayInputStream(b64.getBytes(StandardCharsets.UTF_8));
        try {
            properties.load(in);
            String name = properties.getProperty(new String(Base64.decode("", Base64.DEFAULT)));
            if (name == null || name.length() <= 0) {
                return null;
            }
            name = ScriptCipher.decrypt(name);
            return name;
        } catch (Exception ex) {
            if (DebugConfig.DEBUG) {
                ex.printStackTrace();
            }
        } finally {
            FileUtils2.closeQuietly(in);
        }
        return defaultIecName;
    }

    /**
     * Same Properties-and-decrypt steps as readScriptName, but the asset name comes from the
     * Base64 key given by the caller, and every failure gives null instead of a default.
     */
    String readEntryValue(String key) {
        try {
            String b64 = readEncodedEntry(key);
            if (b64 == null || b64.trim().isEmpty()) {
                return null;
            }

            Properties properties = new Properties();
            ByteArrayInputStream in = new ByteArrayInputStream(b64.getBytes(StandardCharsets.UTF_8));
            try {
                properties.load(in);
                String name = properties.getProperty(new String(Base64.decode("", Base64.DEFAULT)));
                if (name != null && name.length() > 0) {
                    return ScriptCipher.decrypt(name);
                }
            } catch (Exception ex) {
                if (DebugConfig.DEBUG) {
                    ex.printStackTrace();
                }
            } finally {
                FileUtils2.closeQuietly(in);
            }
            return null;
        } catch (Exception ex) {
            if (DebugConfig.DEBUG) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The key is Base64-decoded into an asset name; a bad key or a failed read is printed and
     * gives null.
     */
    private String readEncodedEntry(String key) {
        try {
            key = new String(Base64.decode(key, Base64.DEFAULT));
            return CrashReports.readAsset(context, key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The fragment is cut before the query because "?" may appear inside a fragment. E.g.
     * "index.html?a=1#top" gives "index.html?a=1" and then "index.html", and "page/#x" gives
     * "page/" and then "page". Only one trailing slash is removed.
     */
    private String stripUrl(String url) {
        if (url.indexOf("#") != -1) {
            url = url.substring(0, url.indexOf("#"));
        }
        if (url.indexOf("?") != -1) {
            url = url.substring(0, url.indexOf("?"));
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;

    }


    /**
     * A missing file, an unreadable file or bad JSON all give null, which currentScriptPath treats
     * as no stored selection.
     */
    private JSONObject readStoreInfo() {
        File caches = context.getFileStreamPath(storeInfoName);
        if (!caches.exists()) {
            return null;
        }

        String source = CrashReports.readText(caches);
        if (source == null) {
            return null;
        }

        try {
            return new JSONObject(source);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 调试文件
     * @param context 上下文
     * @return 调试文件
     */
    public static File getDebugFile(Context context) {
        // Creates the ecdebug folder with a single mkdir, which works because the files dir
        // already exists. debugt.iec is a different file from the debug.iec returned by
        // getCacheFile.
        File file = new File(context.getFilesDir(), "ecdebug");
        if (!file.exists()) {
            file.mkdir();
        }
        return new File(file, "debugt.iec");
    }


    /**
     * 解析有效的脚本文件，无效时改用释放出的默认脚本文件
     *
     */
    private synchronized File resolveValidFile(String input) {
        // A null input, or a missing or empty file, leads to extraction of the default package.
        File file = null;
        if (input == null) {
            file = extractScriptFile();
        } else {
            file = new File(input);
        }

        if (!file.exists() || file.length() <= 0) {
            file = extractScriptFile();
        }

        /* 再次验证名称是否是相同类型 如果不同类型执行一次重置 */
        if (file != null && file.getName().endsWith("")) {
            // A file whose name differs from defaultPath, ignoring case, is swapped for the
            // extracted default. For example, a stored ".../fragment.iec" is replaced unless
            // defaultPath is itself "fragment.iec".
            if (!file.getName().equalsIgnoreCase(defaultPath)) {
                file = extractScriptFile();
            }
        }

        // Whatever route was taken, only an existing non-empty file is returned; otherwise null.
        if (file != null && file.exists() && file.length() > 0) {
            return file;
        }
        return null;
    }


    /**
     * A path under "/data" loses both the package and its "mod" companion; any other path loses
     * only the companion, so the package itself stays. An empty path does nothing.
     */
    private void deleteScriptFiles() {
        String path = currentScriptPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File target;
        if (path.startsWith("/data")) {
            target = new File(path);
            target.delete();

            target = new File(path + "mod");
            target.delete();
        } else {
            target = new File(path + "mod");
            target.delete();
        }
    }




    /**
     * A name is accepted only if it is not blank and contains a dot. Up to three reads are tried
     * before falling back to defaultIecName.
     */
    private String pickScriptName() {
        String name = readEntryValue("");

        if (name == null || name.trim().isEmpty() || name.lastIndexOf(".") == -1) {
            name = readEntryValue("");
        }

        if (name == null || name.trim().isEmpty() || name.lastIndexOf(".") == -1) {
            name = readEntryValue("");
        }

        if (name != null && !name.trim().isEmpty() && name.lastIndexOf(".") != -1) {
            return name;
        }
        return defaultIecName;
    }


    /**
     * 获取缓存文件
     *
     * @param context 上下文
     * @return 缓存文件
     */
    public static File getCacheFile(Context context) {
        // Same folder as getDebugFile; clearCache deletes this file and its "mod" companion.
        File file = new File(context.getFilesDir(), "ecdebug");
        if (!file.exists()) {
            file.mkdir();
        }
        return new File(file, "debug.iec");
    }
    /**
     * Writes the fragment to fragmentmain.js, converts it into fragment.iec with jsPath as the
     * entry, and on success selects that package through setScriptPath. An empty fragment, a
     * conversion exception or an empty output each log the error and return false.
     */
    public static boolean buildFragment(String jsPath, String fragment) {
        String errorCaption = null;
        if (TextUtils.isEmpty(fragment)) {
            errorCaption="无代码片段可运行";
            Logger.getInstance().error(null, errorCaption);
        } else {
            File input = new File(App.getContext().getFilesDir(), "fragment.iec");
            try {
                File js = new File(App.getContext().getFilesDir(), "fragmentmain.js");
                CrashReports.writeText(js, fragment);
                convertToIec(input, jsPath, js);
            } catch (Exception e) {
                errorCaption="转换JS为IEC异常";
                Logger.getInstance().error(null, errorCaption);
                ScriptLogger.log("e","" + errorCaption);
                return false;
            }
            if (!input.exists() || input.length() <= 0) {
                errorCaption = "本地IEC文件无内容: " + input;
                Logger.getInstance().error(null, errorCaption);
                ScriptLogger.log("e", "" + errorCaption);
                return false;
            }
            ScriptRepository.getInstance(App.getContext()).setScriptPath(input.getAbsolutePath());
            return true;
        }
        // Reached only for an empty fragment; the other branch always returns before this.
        ScriptLogger.log("e", "" + errorCaption);
        return false;

    }
    /**
     * Synchronized so two threads cannot build two instances.
     */
    public static synchronized ScriptRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ScriptRepository(context);
        }
        return instance;
    }

    /**
     * 把文件转换为IEC文件
     *
     * @param output      输出文件
     * @param jsPathInIec JS在IEC中路径
     * @param jsFileName  JS文件
     */
    public static boolean convertToIec(File output, String jsPathInIec, File jsFileName) throws Exception {
        String entryPoint;
        if (TextUtils.isEmpty(jsPathInIec)) {
           // With no path given, the entry defaults to js/main.js.
           entryPoint = "js/main.js";
        } else {
            // The regex "\\\\" matches one backslash, so "\js\app.js" becomes "/js/app.js" and
            // then, after the leading slash is dropped, "js/app.js".
            entryPoint = jsPathInIec.replaceAll("\\\\", "/");
            if (entryPoint.startsWith("/")) {
                entryPoint = entryPoint.substring(1);
            }
        }
        // Deleting first makes the size check below reflect this write, not a file left by an
        // earlier run.
        output.delete();
        IecWriter writer = new IecWriter(output);
        ConvertOptions options = new ConvertOptions();
        options.setEntryName(entryPoint);
        options.setRootFolder("js/");
        options.setCompressionMethod(ZipEntry.DEFLATED);
        options.setCompressionLevel(5);
        options.setExternalSource(true);
        writer.addFile(jsFileName, options);
        // Either returns true or throws; a missing or empty output turns into an exception.
        if (!output.exists() || output.length() <= 0) {
            throw new Exception("转换IEC文件大小不正确");
        }
        return true;
    }


    /**
     * "a.txt" and "/a.txt" both read the entry "res/a.txt". The bytes are decoded with the
     * platform default charset.
     */
    public String readResource(String path) {
    if (path == null) {
        return null;
    }
    if (!path.startsWith("/")) {
        path = "/" + path;
    }
    byte[] data = readBytes("res" + path);
    return data != null ? new String(data) : null;
}




    public List<TabEntry> readTabs() {
        try {
            // A load failure is only printed; the null check below then turns it into a null
            // result.
            loadBundle();
        } catch (Exception e) {
            e.printStackTrace();
        }// 确保文件已解码和加载
        if (bundleManager == null) {
            return null;
        }
        String fileName = PathConstants.ROOT_DIR+"/" + PathConstants.TAB_FILE;
        // Reads from the manager directly rather than through readBytes, so code 40009 and 40010
        // errors are not rethrown here.
        byte[] data =bundleManager.readScriptEntry(fileName); // 读取标签列表
        if (data == null) {
            return null;
        }
        String[] lines = new String(data).split("\n");
        if (lines.length > 0) {
            List<TabEntry> result = new CopyOnWriteArrayList<TabEntry>();
            for (String line : lines) {
                if (line == null || line.trim().length() <= 0) {
                    continue;
                }
                // The split uses the last "=", so "A=B=c.html" gives name "A=B" and path "c.html";
                // lines with no "=" are skipped.
                int index = line.lastIndexOf("=");
                if (index == -1) {
                    continue;
                }
                TabEntry tab = new TabEntry();
                tab.name = line.substring(0, index);
                tab.path = line.substring(index + 1);
                result.add(tab);
            }
            return result;
        }
        return null;
    }

    /**
     * 获取web对象
     *
     * @param url url
     * @return 响应，资源不存在时为 null
     */
    public android.webkit.WebResourceResponse openWebResponse(String url) {
        if (url == null) {
            return null;
        }
        // replaceAll treats URL_PREFIX as a regex; after it, stripUrl drops the query, the
        // fragment and a trailing slash, and ROOT_DIR is put in front.
        url = url.replaceAll(PathConstants.URL_PREFIX, "");
        url = stripUrl(url);
         url = PathConstants.ROOT_DIR+"/" + url;
        byte[] data = readBytes(url);
        if (data == null) {
            return null;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        // The MIME type comes from the extension; the encoding is left null.
        return new android.webkit.WebResourceResponse(mimeTypeOf(url), null, input);
    }

    /**
     * 获取web对象
     *
     * @param url url
     * @return 响应，资源不存在时为 null
     */
    public com.tencent.smtt.export.external.interfaces.WebResourceResponse openResponse(String url) {
        // Same lookup as openWebResponse, but returns the other web engine's response type.
        if (url == null) {
            return null;
        }

        url = url.replaceAll(PathConstants.URL_PREFIX, "");
        url = stripUrl(url);
        String mediaPath = PathConstants.ROOT_DIR+"/" + url;
        byte[] media = readBytes(mediaPath);
        if (media == null) {
            return null;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(media);
        return new com.tencent.smtt.export.external.interfaces.WebResourceResponse(mimeTypeOf(mediaPath), null, input);

    }

    /**
     * Any load, check or listing failure is wrapped in a RuntimeException.
     */
    public List<ResourceIndex.ScriptFile> listRootFiles() {
        try {
            loadBundle();
            checkBundle();
            return bundleManager.listEntries(PathConstants.ROOT_DIR+"/");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Afterwards currentScriptPath returns defaultPath until a new path is set.
     */
    public void clearStoreInfo() {
        File caches = context.getFileStreamPath(storeInfoName);
        caches.delete();
    }
    public synchronized void setScriptPath(String path) {
        // Releasing comes first, even for an empty or unchanged path, so the next read reopens the
        // package.
        release();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String current = currentScriptPath();
        // The comparison ignores case; an equal path leaves the stored info and files untouched.
        if (path.equalsIgnoreCase(current)) {
            // 相同的文件.
            return;
        }
        // 清掉以前的脚本.
        deleteScriptFiles();
        if (storeInfo == null) {
            storeInfo = new JSONObject();
        }

        try {
            // storeInfo was just refreshed by currentScriptPath, so other keys on disk are kept
            // and only "path" changes.
            storeInfo.putOpt("path", path);
        } catch (Exception ignored) {
        }
        File caches = context.getFileStreamPath(storeInfoName);
        CrashReports.writeText(caches, storeInfo.toString());
    }




    /**
     * Reads "res/<path>" and writes it to result, creating parent folders. Returns true only for a
     * non-empty written file; every exception, including the 40009 and 40010 errors from
     * readBytes, ends in false.
     */
    public boolean extractResource(String path, String result) {
        if (path == null) {
            return false;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            byte[] data = readBytes("res" + path);
            if (data == null) {
                return false;
            }

            File file = new File(result);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            CrashReports.writeBytes(file, data);
            return file.exists() && file.length() > 0;
        } catch (Exception ex) {

        }

        return false;
    }
    /**
     * 加载并检查脚本包
     *
     */
    public void checkScript() throws Exception{

        try {
            loadBundle();
        } catch (Exception ex) {

            String errorCaption = ex.getMessage();
            // Messages with codes 40010 or 40009 pass through unchanged, messages with "[1]"
            // become an exception with an empty message, and anything else is rethrown.
            if (errorCaption.contains("40010")||errorCaption.contains("40009")) {
                throw ex;
            } else if (errorCaption.contains("[1]")) {
                throw new RuntimeException("");
            } else {
                throw ex;
            }
        }
        checkBundle();
    }

    /**
     * Uses the same "res/" prefix as readResource; BitmapFactory returns null for bytes it cannot
     * decode.
     */
    public android.graphics.Bitmap readBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        byte[] data = readBytes("res" + path);
        if (data != null) {
            return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return null;
    }

    /**
     * Loads, checks, and calls getAnchor, then maps failures by message code: 40008 becomes an
     * empty message, 40009 a fixed message, and anything else is wrapped with a 40012 prefix.
     */
    public void validateBundle() {
        try {
            loadBundle();
            checkBundle();
            this.bundleManager.getAnchor();
        } catch (Exception e) {
            if (e.getMessage().contains("40008")) {
                throw new RuntimeException("");
            } else if (e.getMessage().contains("40009")) {
                throw new RuntimeException("[40009]无法匹配APK和脚本文件的发布选项属性");
            } else {
                throw new RuntimeException("[40012]解析脚本文件错误 " + e.getMessage());
            }
        }
    }

    /**
     * Copies the entry "plugin/<name>" to files/plugin/<name>, overwriting any earlier copy;
     * returns null when the entry is empty or the write produced nothing.
     */
    public File extractPlugin(String name) {
        byte[] data = readBytes("plugin/" + name);
        if (data == null || data.length <= 0) {
            return null;
        }

        File dir = new File(context.getFilesDir(), "plugin");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        CrashReports.writeBytes(file, data);

        if (file.exists() && file.length() > 0) {
            return file;
        }

        return null;
    }


    public boolean deleteScript() {
        String scriptPath = currentScriptPath();
        if (scriptPath == null) {
            return false;
        }

        // The companion is removed first; the result reports only whether the main file was
        // deleted.
        File file = new File(scriptPath + "mod");
        file.delete();

        file = new File(scriptPath);
        return file.delete();
    }

    /**
     * Errors are swallowed and give null; a 40009 message is also saved as the last error in
     * AppSettings.
     */
    public List<ResourceIndex.ScriptFile> listImages() {
        try {
            loadBundle();
            checkBundle();
            return bundleManager.listEntries(PathConstants.IMAGE_DIR+"/");
        } catch (Exception e) {
            if (DebugConfig.DEBUG) {
                e.printStackTrace();
            }
            String msg = e.getMessage();
            if (msg.contains("40009")) {
                AppSettings.getInstance().setLastError(e.getMessage());
            }
        }

        return null;
    }

    /**
     * Deletes the debug cache, then resolves the package again, which may extract the default.
     */
    public synchronized void reset() {
        ScriptRepository.clearCache(context);
        resolveScriptFile(currentScriptPath());
    }

    public byte[] readBytes(String path) {
        if (path == null) {
            return null;
        }
        ResourceIndex.ScriptFile target;
        try {
            // The leading slash is dropped, so "/res/a.png" and "res/a.png" name the same entry.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            target = new ResourceIndex.ScriptFile();
            target.setPath(path);
            try {
                loadBundle();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            checkBundle();
            return bundleManager.readScriptEntry(target.getPath());
        } catch (Exception ex) {
            String errorStr = ex.getMessage();
            // Only errors with codes 40010 or 40009 reach the caller, as a new RuntimeException;
            // all other failures give null.
            if (errorStr.contains("40010") || errorStr.contains("40009")) {
                throw new RuntimeException(ex.getMessage());
            }
        }
        return null;
    }

    public String currentScriptPath() {
        // Reads the file every call, so a change made by another instance or by clearStoreInfo is
        // seen at once.
        storeInfo = readStoreInfo();
        if (storeInfo == null) {
            return defaultPath;
        }
        String path = storeInfo.optString("path");
        if (TextUtils.isEmpty(path)) {
            return defaultPath;
        }
        File file = new File(path);
        // A stored path is used only if it names an existing non-empty file; otherwise defaultPath
        // is returned.
        if (!file.exists() || file.length() <= 0) {
            return defaultPath;
        }
        return file.getAbsolutePath();
    }

    /**
     * Unlike readResource, no "res" prefix is added, so the caller gives the full entry path.
     */
    public String readText(String path) {
        if (path == null) {
            return null;
        }
        byte[] data = readBytes(path);
        return data != null ? new String(data) : null;
    }

    /**
     * One line of the tab file: name is the text before the last "=", path the text after it.
     */
    public static class TabEntry {
        public String name;
        public String path;

        @Override
        public String toString() {
            return "TabClz{" + "name='" + name + '\'' + ", path='" + path + '\'' + '}';
        }

    }

    /**
     * A load failure is wrapped in a RuntimeException; a missing manager then fails in
     * checkBundle.
     */
    public List<ResourceIndex.ScriptFile> listScripts() throws Exception {
        try {
            loadBundle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        checkBundle();
        return bundleManager.listEntries(PathConstants.SCRIPT_DIR+"/");
    }

    //读到Mat
    public Mat readMat(String path) {
        // Same "res/" lookup as readBitmap, but converted to an OpenCV Mat by AutoImage.byteToMat.
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        byte[] data = readBytes("res" + path);
        if (data != null) {
            return com.gibb.model.AutoImage.byteToMat(data);
        }

        return null;
    }

    public void checkSignature() {
        // When the policy turns checks off, nothing is compared.
        if (SignaturePolicy.isCheckDisabled()) {// 无需校验时直接返回
            return;
        }
        String signature = AppConfig.getInstance().getScriptSignature();
        // scriptStamp loads the bundle, so a non-empty stamp also means bundleManager is set for
        // the check below.
        String bundleSignature = scriptStamp();
        if (TextUtils.isEmpty(signature)) {
            throw new RuntimeException("");
        }
        if (TextUtils.isEmpty(bundleSignature)) {
            throw new RuntimeException("");
        }
        try {
            // The configured signature must match the bundle stamp ignoring case, and the stamp
            // computed from the stamp file must match it exactly. Every failure, including those
            // raised here, becomes an exception with an empty message.
            if (!signature.equalsIgnoreCase(bundleSignature)) {
                throw new RuntimeException("");
            }
            if (!bundleManager.getStampOf(bundleManager.readStampFile()).equals(bundleSignature)) {
                throw new RuntimeException("");
            }
        } catch (Exception e) {
            throw new RuntimeException("");
        }
    }

    /**
     * Returns "" when no manager could be loaded but null when the entry is missing, so callers
     * can tell the two cases apart.
     */
    public String readTextFile(String path) {
        try {
            loadBundle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }// 确保文件已解码和加载
        if (bundleManager == null) {
            return "";
        }
        path = PathConstants.ROOT_DIR+"/" + path;
        byte[] data =bundleManager.readScriptEntry(path);
        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * Checks only existence. A stored path has already been checked for length, but a defaultPath
     * fallback is tested as given, through new File.
     */
    public boolean scriptExists() {
        String scriptPath = currentScriptPath();
        if (TextUtils.isEmpty(scriptPath)) {
            return false;
        }
        try {
            File file = new File(scriptPath);
            return file.exists();
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Any failure gives null, which checkSignature treats as a missing stamp.
     */
    public String scriptStamp() {
        try {
            loadBundle();
            checkBundle();
            return bundleManager.getScriptStamp();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Only all-lowercase or all-uppercase extensions match, so "a.Png" gives ""; unknown types
     * also give "".
     */
    public String mimeTypeOf(String path) {
        if (path == null) {
            return "";
        }
        if (path.endsWith(".js") || path.endsWith(".JS")) {
            return "application/x-javascript";
        } else if (path.endsWith(".html") || path.endsWith(".HTML")) {
            return "text/html";
        } else if (path.endsWith(".png") || path.endsWith(".PNG")) {
            return "image/png";
        } else if (path.endsWith(".jpg") || path.endsWith(".JPG")) {
            return "image/jpg";
        } else if (path.endsWith(".mp4") || path.endsWith(".MP4")) {
            return "video/mp4";
        } else if (path.endsWith(".css") || path.endsWith(".CSS")) {
            return "text/css";
        }
        return "";
    }

    /**
     * Unlike listImages, failures are rethrown wrapped rather than turned into null.
     */
    public List<ResourceIndex.ScriptFile> listMedia() {
        try {
            loadBundle();
            checkBundle();
            return bundleManager.listEntries(PathConstants.MEDIA_DIR+"/");
        } catch (Exception e) {
            if (DebugConfig.DEBUG) {
                e.printStackTrace();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * The path is used as given, with no "res" prefix, and parent folders of result are created as
     * needed.
     */
    public File extractToFile(String path, String result) {
        byte[] data = readBytes(path);
        if (data == null || data.length <= 0) {
            return null;
        }

        File file = new File(result);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        CrashReports.writeBytes(file, data);

        if (file.exists() && file.length() > 0) {
            return file;
        }

        return null;
    }

    /**
     * Copies the file into files/idbdir under a name built from the current time in milliseconds
     * plus ".iec", and returns that new path.
     */
    public String copyToIdb(String input) {
        File dir = new File(context.getFilesDir(), "idbdir");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, System.currentTimeMillis() + ".iec");
        CrashReports.copyFile(new File(input), file);
        return file.getAbsolutePath();
    }
    /**
     * 在脚本指定目录（默认 "res/"）中查找文件
     * @param startsWithNames 前缀须以其中之一开头，多个以 | 分隔
     * @param containsNames  路径须以其中之一结尾，多个以 | 分隔
     * @param includeSubdirs 为 false 时只查找第一层级
     */
    public List<String> findResources(String startsWith,String startsWithNames, String containsNames, boolean includeSubdirs) {
        try {
            try {
                loadBundle();
            } catch (Exception e) {
                // A "[1]" load error becomes an empty-message exception; like any other error here
                // it is caught below and the method returns null.
                if (e.getMessage().contains("[1]")) {
                    throw new RuntimeException("");
                }
                throw e;
            }
            checkBundle();
            String prefix = "res/";
            List<ResourceIndex.ScriptFile> entries;
            if (TextUtils.isEmpty(startsWith)) {
                entries = bundleManager.listEntries(prefix);
            } else {
                // A prefix such as "img" becomes "img/", so it lists that folder and serves as the
                // prefix for the top-level test.
                if (!startsWith.endsWith("/")) {
                    // 补全末尾斜杠
                    startsWith += "/";
                }
                entries = bundleManager.listEntries(startsWith);
                prefix = startsWith;
            }
            if (entries != null && !entries.isEmpty()) {
                List<String> result = new CopyOnWriteArrayList<>();
                String[] containsNamesArray = null;
                if (!TextUtils.isEmpty(containsNames)) {
                    containsNamesArray = containsNames.split("\\|");
                }
                String[] startsWithArray = null;
                if (!TextUtils.isEmpty(startsWithNames)) {
                    startsWithArray = startsWithNames.split("\\|");
                }
                for (ResourceIndex.ScriptFile item : entries) {
                    if (!includeSubdirs) {
                        String path = item.getName();
                        // For a top-level search the item's path without its name must equal the
                        // prefix: with prefix "res/", "res/a.png" is kept and "res/img/a.png" is
                        // skipped.
                        if (!prefix.equals(item.getPath().replace(path, ""))) {
                            continue;
                        }
                    }
                    if (item.isFolder()) {
                        continue;
                    }
                    boolean madeIt = true;
                    if (containsNamesArray != null && containsNamesArray.length > 0) {
                        madeIt = false;
                        for (String name : containsNamesArray) {
                            // Suffixes are matched against the full path and prefixes against the
                            // bare name; an item must pass both filters when both are given.
                            if (item.getPath().endsWith(name)) {
                                madeIt = true;
                                break;
                            }
                        }
                    }
                    if (!madeIt) {
                        continue;
                    }
                    if (startsWithArray != null && startsWithArray.length > 0) {
                        madeIt = false;
                        final String path = item.getName();
                        for (String name : startsWithArray) {
                            if (path.startsWith(name)) {
                                madeIt = true;
                                break;
                            }
                        }
                    }
                    if (!madeIt) {
                        continue;
                    }
                    result.add(item.getPath());
                }

                return result;
            }
        } catch (Exception e) {
            if (DebugConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 列表中查找默认的
     *
     * @param input 输入
     * @return 项目
     */
    public ResourceIndex.ScriptFile findDefault(List<ResourceIndex.ScriptFile> input) {
        // Returns the first item flagged as default, or null if none is flagged or the list is
        // null.
        if (input == null) {
            return null;
        }
        for (ResourceIndex.ScriptFile item : input) {
            if (item.isDefault()) {
                return item;
            }
        }
        return null;
    }

    /** Makes the folders that a run writes to. */
    public void prepareDirs() {
        // Does nothing when no crash folder is set; mkdirs also creates missing parents.
        if (!TextUtils.isEmpty(CrashConfig.crashDir)) {
            new File(CrashConfig.crashDir).mkdirs();
        }
    }

    /** The package has a UI: entries under the layout folder, or the UI dex. */
    public boolean isUiEnabled() {
        try {
            List<ResourceIndex.ScriptFile> layouts = getDefaultScriptFiles();
            // getDefaultScriptFiles throws when no bundle loads; the catch turns that into false.
            return !layouts.isEmpty() || findUiEntry(getScriptFiles()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public List<ResourceIndex.ScriptFile> getScriptFiles() {
        // Same list as listRootFiles, including its wrapped exceptions.
        return listRootFiles();
    }

    /** The UI dex entry of the list, or null. */
    public ResourceIndex.ScriptFile findUiEntry(List<ResourceIndex.ScriptFile> input) {
        if (input == null) {
            return null;
        }
        for (ResourceIndex.ScriptFile item : input) {
            // The path is compared ignoring case with BASE_DIR joined to UI_DEX_FILE.
            if ((PathConstants.BASE_DIR + "/" + PathConstants.UI_DEX_FILE).equalsIgnoreCase(item.getPath())) {
                return item;
            }
        }
        return null;
    }

    public List<ResourceIndex.ScriptFile> getDefaultScriptFiles() throws Exception {
        // Unlike listRootFiles, exceptions from loading pass out unchanged to the caller.
        loadBundle();
        checkBundle();
        return bundleManager.listEntries(PathConstants.LAYOUT_DIR + "/");
    }
}
