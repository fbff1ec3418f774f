/*
 * Path-based file helpers that read whole files or their first lines, write or append text in a
 * given charset, and delete, test or copy files. Streams are closed through
 * FileUtils2.closeQuietly, and whole reads go through CrashReports.readAll. readText and
 * readAllLines give null on failure, while readStream and the write methods pass IOException to
 * their caller.
 */
package app.bridge.handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Path-based text file helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static String readText(String path, String charset) {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also ends as null.
            return readStream(new FileInputStream(path), charset);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readStream(InputStream in, String charset) throws IOException {
        try {
            return new String(CrashReports.readAll(in), charset);
        } finally {
            // The stream is closed even when reading fails, so a caller hands ownership of it over
            // to this method.
            FileUtils2.closeQuietly(in);
        }
    }

    public static boolean removeFile(String path) {
        return new File(path).delete();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean copy(String from, String to) {
        return CrashReports.copyFile(new File(from), new File(to));
    }

    public static List<String> readAllLines(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils2.closeQuietly(reader);
        }
    }

    /** The first maxLines lines, joined by "\n". */
    public static String readHead(String path, int maxLines) {
        List<String> lines = readAllLines(path);
        if (lines == null) {
            return null;
        }
        // maxLines is clamped to the range 0 to the line count: with 10 lines, 3 gives the first
        // three, -2 gives an empty string and 50 gives all ten.
        return String.join("\n", lines.subList(0, Math.min(Math.max(maxLines, 0), lines.size())));
    }

    public static void writeText(String path, String content, String charset) throws IOException {
        write(path, content, charset, false);
    }

    public static void appendText(String path, String content, String charset) throws IOException {
        write(path, content, charset, true);
    }

    private static void write(String path, String content, String charset, boolean append) throws IOException {
        // With append true, writing starts at the end of the file; with false, the file is
        // truncated. A missing file is created.
        OutputStream out = new FileOutputStream(path, append);
        try {
            out.write(content.getBytes(charset));
        } finally {
            FileUtils2.closeQuietly(out);
        }
    }
}
