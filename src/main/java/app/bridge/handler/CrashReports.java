/*
 * Small byte and text helpers for copying assets and files, reading and writing UTF-8 text, and
 * turning a throwable into its stack trace text. Every copy reads the whole source into memory
 * through readAll, then writes it in one go with writeBytes. I/O errors are caught and become
 * false or null; only readAll lets IOException through, leaving that choice to its callers.
 */
package app.bridge.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * File and asset helpers for reports and script packages. Failures are answered with false or
 * null rather than thrown.
 */
public final class CrashReports {

    private CrashReports() {
    }

    public static boolean copyAsset(Context context, String assetName, File target) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // try-with-resources closes the asset stream; writeBytes opens and closes the target
            // itself and replaces any content it had.
            return writeBytes(target, readAll(in));
        } catch (IOException e) {
            return false;
        }
    }

    public static String readAsset(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeText(File file, String text) {
        // A null text throws NullPointerException here, which is not caught the way I/O errors
        // are.
        return writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeBytes(File file, byte[] data) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from)) {
            return writeBytes(to, readAll(in));
        } catch (IOException e) {
            return false;
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until read returns -1; a 20000-byte stream takes reads of
        // 8192, 8192 and 3616 bytes. The stream is not closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
