/*
 * Tests ScriptRepository, the singleton that reads the installed ts.iec zip package. It covers
 * installing from the bundled asset and reading entries as text, bytes, bitmaps, OpenCV mats and
 * WebView responses. It also covers listing and filtering entries, extracting them to files,
 * building fragment packages and validating packages. setUp clears the singletons through
 * TestSupport.reset before taking the instance, so each test starts with a new repository.
 * TestSupport.installPackage overwrites ts.iec and calls release, and the tests keep that order:
 * install first, then read.
 */
package app.bridge.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import com.gibb.App;
import com.gibb.vault.ScriptBundleManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptRepositoryTest {
    private ScriptRepository repository;
    /**
     * Bytes of a 3 by 2 black RGB PNG, used as image entries and compared byte for byte.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a 3 by 2 image so that the decoded bitmap and mat sizes below can be checked.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        repository = ScriptRepository.getInstance(App.getContext());
    }

    private void installFull() throws Exception {
        // Eight entries: two scripts, three images (one under res/sub, one with the btn_ prefix),
        // a media file, a tabs list with one malformed line, and a page.
        TestSupport.installPackage("js/main.js", "main();", "js/util.js", "util();", "res/a.png", png,
                "res/sub/b.png", png, "res/btn_x.png", png, "media/clip.mp4", "mp4",
                "tabs.txt", "首页=page/index.html\nbad line\n设置=page/set.html\n", "page/index.html", "<html/>");
    }

    /**
     * Reduces entries to their paths so lists can be compared in order.
     */
    private static List<String> paths(List<ResourceIndex.ScriptFile> files) {
        List<String> result = new ArrayList<>();
        for (ResourceIndex.ScriptFile file : files) {
            result.add(file.getPath());
        }
        return result;
    }

    @Test
    public void installedPackageComesFromTheAssetAndCanBeReplaced() throws Exception {
        // ts.iec is absent at first; the first read copies the bundled asset into place, which the
        // path and exists checks then confirm.
        File installed = App.getContext().getFileStreamPath("ts.iec");
        assertFalse(installed.exists());
        assertTrue(repository.readText("js/main.js").contains("configWrapper.showMessage"));
        assertEquals(installed.getAbsolutePath(), repository.currentScriptPath());
        assertTrue(repository.scriptExists());

        // copyToIdb writes a same-length copy into a directory named idbdir and returns its path.
        File copy = new File(repository.copyToIdb(installed.getAbsolutePath()));
        assertEquals(installed.length(), copy.length());
        assertEquals("idbdir", copy.getParentFile().getName());

        assertTrue(repository.deleteScript());
        assertFalse(repository.scriptExists());
        // reset recreates the package file that deleteScript removed.
        repository.reset();
        assertTrue(installed.exists());

        File cache = ScriptRepository.getCacheFile(App.getContext());
        CrashReports.writeText(cache, "x");
        ScriptRepository.clearCache(App.getContext());
        assertFalse(cache.exists());

        // An empty installed package, as an interrupted copy leaves it, is copied again.
        CrashReports.writeText(installed, "");
        // release makes the next read open the file on disk again, finding it empty.
        repository.release();
        assertTrue(repository.readText("js/main.js").contains("configWrapper.showMessage"));
    }

    @Test
    public void readsEntriesResourcesPagesAndTabs() throws Exception {
        installFull();
        // A leading slash is dropped before lookup; a missing entry reads as null.
        assertEquals("main();", repository.readText("/js/main.js"));
        assertNull(repository.readBytes("js/none.js"));
        assertArrayEquals(png, repository.readBytes("res/a.png"));
        // readResource looks under res/ and returns the bytes decoded as a String, matching new
        // String(png).
        assertEquals(new String(png), repository.readResource("a.png"));
        assertEquals("<html/>", repository.readTextFile("page/index.html"));
        assertNull(repository.readTextFile("page/none.html"));

        // Image names also resolve under res/, with or without a leading slash; the 3 by 2 size
        // shows the PNG was decoded.
        Bitmap bitmap = repository.readBitmap("/sub/b.png");
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        Mat mat = repository.readMat("a.png");
        assertEquals(3, mat.cols());
        assertEquals(2, mat.rows());
        // A missing image gives null, not an empty Mat.
        assertNull(repository.readMat("none.png"));

        // The query and fragment are stripped from the URL path before lookup, and the mime type
        // follows the .html extension.
        WebResourceResponse page = repository.openWebResponse("https://iec.local/page/index.html?x=1#top");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<html/>", new String(CrashReports.readAll(page.getData())));
        // The com.tencent.smtt response type gets the same lookup: a trailing slash is dropped,
        // and http works like https.
        com.tencent.smtt.export.external.interfaces.WebResourceResponse x5 = repository.openResponse("http://iec.local/page/index.html/");
        assertEquals("text/html", x5.getMimeType());
        assertEquals("<html/>", new String(CrashReports.readAll(x5.getData())));
        assertNull(repository.openResponse("https://iec.local/page/none.html"));

        // The line without = is skipped, leaving two tabs in file order.
        List<ScriptRepository.TabEntry> tabs = repository.readTabs();
        assertEquals(2, tabs.size());
        assertEquals("设置", tabs.get(1).name);
        assertEquals("page/set.html", tabs.get(1).path);
        // Extensions match regardless of case; an unknown one gives an empty string, not null.
        assertEquals("image/png", repository.mimeTypeOf("a.PNG"));
        assertEquals("", repository.mimeTypeOf("a.txt"));
    }

    @Test
    public void listsAndFindsEntries() throws Exception {
        installFull();
        // Each list keeps package order and filters by top folder: js, res including subfolders,
        // and media.
        assertEquals(List.of("js/main.js", "js/util.js"), paths(repository.listScripts()));
        assertEquals(List.of("res/a.png", "res/sub/b.png", "res/btn_x.png"), paths(repository.listImages()));
        assertEquals(List.of("media/clip.mp4"), paths(repository.listMedia()));
        // The root listing counts all eight entries; with no dex/main.dex there is no default
        // entry.
        assertEquals(8, repository.listRootFiles().size());
        assertNull(repository.findDefault(repository.listRootFiles()));

        // A null folder means res with no filters. An empty folder also means res, and
        // non-recursive leaves out res/sub/b.png.
        assertEquals(List.of("res/a.png", "res/sub/b.png", "res/btn_x.png"), repository.findResources(null, null, null, true));
        assertEquals(List.of("res/a.png", "res/btn_x.png"), repository.findResources("", null, ".png", false));
        // Prefixes and suffixes are |-separated alternatives matched against the file name:
        // btn_x.png starts with btn_ and ends with x.png, while a.png has neither prefix.
        assertEquals(List.of("res/btn_x.png"), repository.findResources("res", "btn_|ok_", "x.png|y.png", true));
        assertEquals(List.of("res/sub/b.png"), repository.findResources("res/sub", null, null, false));
        // A folder with no entries gives null rather than an empty list.
        assertNull(repository.findResources("none", null, null, true));

        TestSupport.installPackage("dex/main.dex", "dex", "js/main.js", "");
        // Once the package holds dex/main.dex, that entry becomes the default.
        assertEquals("dex/main.dex", repository.findDefault(repository.listRootFiles()).getPath());
    }

    @Test
    public void extractsEntriesToFiles() throws Exception {
        installFull();
        File dir = new File(App.getContext().getFilesDir(), "out/deep");
        // The missing parent folders out/deep are created, and the extracted bytes equal the
        // entry's.
        assertTrue(repository.extractResource("a.png", new File(dir, "a.png").getPath()));
        assertArrayEquals(png, CrashReports.readAll(new java.io.FileInputStream(new File(dir, "a.png"))));
        // Missing entries give false from extractResource and null from extractToFile, which
        // otherwise returns the written file.
        assertFalse(repository.extractResource("none.png", new File(dir, "n.png").getPath()));
        assertEquals("<html/>", CrashReports.readText(repository.extractToFile("page/index.html", new File(dir, "i.html").getPath())));
        assertNull(repository.extractToFile("page/none.html", new File(dir, "n.html").getPath()));
        // Plugins come from the plugin/ folder; the full package has none, so the result is null.
        assertNull(repository.extractPlugin("p.apk"));
        TestSupport.installPackage("js/main.js", "", "plugin/p.apk", "apk");
        assertEquals("apk", CrashReports.readText(repository.extractPlugin("p.apk")));
    }

    @Test
    public void buildsAFragmentPackage() throws Exception {
        assertTrue(ScriptRepository.buildFragment("\\js\\frag.js", "fragment();"));
        File fragment = new File(App.getContext().getFilesDir(), "fragment.iec");
        assertEquals(fragment.getAbsolutePath(), repository.currentScriptPath());
        ScriptBundleManager reader = new ScriptBundleManager(() -> fragment);
        assertEquals("fragment();", new String(reader.readScriptEntry("js/frag.js")));
        // The fragment package holds only that one entry.
        assertEquals(1, reader.listEntries("").size());

        // Empty code builds nothing and logs the reason.
        assertFalse(ScriptRepository.buildFragment("js/main.js", ""));
        assertTrue(TestSupport.logged("无代码片段可运行"));
    }

    @Test
    public void checksPackagesAndKeepsTheSignatureCheck() throws Exception {
        installFull();
        // Neither check throws for the full package.
        repository.checkScript();
        repository.validateBundle();
        String full = repository.scriptStamp();
        TestSupport.installPackage("js/main.js", "main();");
        String stamp = repository.scriptStamp();
        // The stamp is 64 characters long and changes with the package content.
        assertEquals(64, stamp.length());
        assertNotEquals(full, stamp);
        TestSupport.installPackage("js/main.js", "main();", "stamp.txt", stamp);
        // A stamp.txt entry holding that stamp leaves the stamp unchanged.
        assertEquals(stamp, repository.scriptStamp());
        try {
            // checkSignature throws here, as no signature is set.
            repository.checkSignature();
            fail("no signature is set, so no package may pass");
        } catch (RuntimeException expected) {
        }

        TestSupport.installPackage("js/other.js", "");
        try {
            repository.validateBundle();
            fail();
        } catch (RuntimeException e) {
            // A package lacking js/main.js fails validation with error code 40012, naming the
            // missing entry.
            assertEquals("[40012]解析脚本文件错误 缺少入口文件 js/main.js", e.getMessage());
        }
        // Non-zip bytes in ts.iec, reopened after release, make checkScript throw the
        // invalid-package message.
        CrashReports.writeText(App.getContext().getFileStreamPath("ts.iec"), "broken");
        repository.release();
        try {
            repository.checkScript();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("脚本文件不是有效的脚本包"));
        }
    }
}
