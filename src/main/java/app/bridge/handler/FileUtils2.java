/*
 * Deletes file trees and closes streams without throwing.
 */
package app.bridge.handler;

import java.io.Closeable;
import java.io.File;

public final class FileUtils2 {

    private FileUtils2() {
    }

    /** Deletes a file, or a folder with everything below it. */
    public static void deleteTree(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because a folder can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
