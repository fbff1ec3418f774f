/*
 * Exercises four helper types against real files and Robolectric's Android context. FileHelper
 * works on a nested directory under the app's files directory, and the file test deletes that tree
 * again at its end. HeaderTable is checked for ordered, case-insensitive header groups.
 * LogDispatcher is checked for level filtering, message formatting and isolation of a failing
 * listener, and BoundsNode for subdivision and containment. Each test builds its own objects, so
 * the tests share no state beyond the files directory.
 */
package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.gibb.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void fileHelperReadsWritesCopiesAndDeletes() {
        FileHelper files = new FileHelper();
        File dir = new File(App.getContext().getFilesDir(), "a/b");
        // Creates both levels a and b; the recursive delete of a at the end removes them together.
        files.ensureDir(dir.getPath());
        String path = new File(dir, "f.txt").getPath();
        assertTrue(files.writeFile("one\r\ntwo\r\nthree two", path));
        assertEquals("one\r\ntwo\r\nthree two", files.readFile(path));
        // writeLine appends without a leading line break, so four joins the last line; an empty
        // line returns false.
        assertTrue(files.writeLine("four", path));
        assertFalse(files.writeLine("", path));
        // readLines splits on CRLF, while readFirstLines joins its first 2 lines with a bare LF.
        assertEquals(List.of("one", "two", "three twofour"), files.readLines(path));
        assertEquals("one\ntwo", files.readFirstLines(path, 2));

        String copy = new File(dir, "g.txt").getPath();
        assertTrue(files.copyFile(path, copy));
        assertTrue(files.removeLines(copy, 1, "two"));
        assertEquals("", files.readFile(copy));
        assertTrue(files.removeLines(path, 2, null));
        assertEquals("one\nthree twofour\n", files.readFile(path));
        // A missing file gives false rather than an exception.
        assertFalse(files.removeLines(new File(dir, "none").getPath(), 1, null));

        assertEquals(new File(path).getAbsolutePath(), files.absolutePath(path));
        assertTrue(files.readAssetUtf8("ts.iec").length() > 0);
        // Missing inputs differ: an absent asset reads as an empty string, an absent file as null.
        assertEquals("", files.readAssetUtf8("none"));
        assertNull(files.readFile(new File(dir, "none").getPath()));
        assertTrue(files.deleteFile(copy));
        assertFalse(files.exists(copy));
        assertTrue(files.deleteRecursively(new File(App.getContext().getFilesDir(), "a").getPath()));
        assertFalse(files.exists(dir.getParent()));
        // An empty path deletes nothing and reports false.
        assertFalse(files.deleteRecursively(""));
    }

    @Test
    public void headerTableKeepsOrderSpellingAndValues() {
        HeaderTable headers = new HeaderTable();
        // Names group regardless of case: the second ACCEPT joins the first group at its position,
        // and the group takes the latest spelling; a line without a colon becomes a header with an
        // empty value.
        headers.addHeader("Accept", "a").addLine("Host: h:80").addLine("X-Flag").addHeader("ACCEPT", "b");
        // Each header ends with CRLF, and the block closes with an empty line.
        assertEquals("ACCEPT: a\r\nACCEPT: b\r\nHost: h:80\r\nX-Flag: \r\n\r\n", headers.toString());
        // setHeader replaces every value in the group along with its spelling.
        headers.setHeader("accept", "c");
        assertEquals("GET / HTTP/1.1\r\naccept: c\r\nHost: h:80\r\nX-Flag: \r\n\r\n", headers.withPrefix("GET / HTTP/1.1"));
        try {
            // A value holding CRLF throws IllegalArgumentException instead of being stored.
            headers.setHeader("X", "a\r\nInjected: 1");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("h:80", headers.getValue("HOST"));
        assertEquals("h:80", headers.getFirst("Host"));
        assertNull(headers.getValue("host"));
        // removeAll matches regardless of case and returns the removed values, here the single
        // empty one.
        assertEquals(List.of(""), headers.removeAll("x-flag"));
        // The raw block now holds the accept header alone.
        assertEquals("accept: c\r\n\r\n", headers.buildRawHeaders().toString());
    }

    @Test
    public void logDispatcherFormatsAndReachesListeners() {
        LogDispatcher dispatcher = new LogDispatcher();
        final List<String> lines = new ArrayList<>();
        // This listener throws from isLoggable; the info call below must still return, so a
        // failing listener does not reach the caller.
        dispatcher.addListener(new LogListener() {
            public boolean isLoggable(int level, String tag) {
                throw new IllegalStateException("broken listener");
            }

            public void log(int level, String tag, String message) {
            }
        });
        dispatcher.info("before a broken listener");
        dispatcher.clearListeners();
        dispatcher.addListener(new LogListener() {
            public boolean isLoggable(int level, String tag) {
                // Log.INFO is 4, so debug at 3 is filtered out and levels 4, 5 and 6 pass.
                return level >= Log.INFO;
            }

            public void log(int level, String tag, String message) {
                lines.add(level + " " + message);
            }
        });
        dispatcher.debug("hidden");
        // With arguments the message is formatted, turning %d%% into 50%; warn with no arguments
        // passes 100% through unformatted.
        dispatcher.info("%d%% of %s", 50, "x");
        dispatcher.warn("100%");
        // A throwable is appended after " : " as its trace; a null throwable with an empty message
        // yields the placeholder text.
        dispatcher.error(new RuntimeException("boom"), "failed");
        dispatcher.error(null, "");
        assertEquals(4, lines.size());
        assertEquals("4 50% of x", lines.get(0));
        assertEquals("5 100%", lines.get(1));
        assertTrue(lines.get(2).startsWith("6 failed : java.lang.RuntimeException: boom"));
        assertEquals("6 Empty/NULL log message", lines.get(3));
        try {
            // A null message with no throwable throws NullPointerException rather than using the
            // placeholder.
            dispatcher.info(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void boundsNodeSubdividesAndContains() {
        // subdivide(4, 6, 6) on the node at (2, 8) with size 4 gives a child whose getX is 7 and
        // getY is 3.
        BoundsNode node = new BoundsNode(2, 8, 4).subdivide(4, 6, 6);
        assertEquals(7f, node.getX(), 0f);
        assertEquals(3f, node.getY(), 0f);
        // A z of -7 still counts as inside, while a y of 17.5 or an x of 10.5 falls outside.
        assertTrue(node.contains(10, 17, -7));
        assertFalse(node.contains(10, 17.5f, 3));
        assertFalse(node.contains(10.5f, 7, 3));
        BoundsNode small = new BoundsNode(0, 0, 0.5f);
        // The edge is inclusive: a point 1.5 from the origin is inside a size-0.5 node, and a
        // point 1.6 away is not.
        assertTrue(small.contains(1.5f, 0, 0));
        assertFalse(small.contains(1.6f, 0, 0));
    }
}
