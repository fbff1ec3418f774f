package app.bridge.handler;

/**
 * Where things stand inside a script package.
 */
public final class PathConstants {
    /** The package root. */
    public static final String ROOT_DIR = "";
    public static final String SCRIPT_DIR = "js";
    public static final String LAYOUT_DIR = "layout";
    public static final String MAIN_JS_FILE = "main.js";
    /** The folder of the compiled form. */
    public static final String BASE_DIR = "dex";
    public static final String MAIN_CLZ_FILE = "main.clz";
    public static final String MAIN_DEX_FILE = "main.dex";
    /** The UI dex entry, under BASE_DIR. */
    public static final String UI_DEX_FILE = "ui.dex";
    public static final String IMAGE_DIR = "res";
    public static final String MEDIA_DIR = "media";
    public static final String TAB_FILE = "tabs.txt";
    /** The entry every package has. */
    public static final String ENTRY_FILE = SCRIPT_DIR + "/" + MAIN_JS_FILE;
    /** Scheme and host that package pages are asked under. */
    public static final String URL_PREFIX = "^https?://iec\\.local/";

    private PathConstants() {
    }
}
