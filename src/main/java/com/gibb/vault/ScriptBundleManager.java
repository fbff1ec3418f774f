package com.gibb.vault;

import app.bridge.handler.CrashReports;
import app.bridge.handler.PathConstants;
import app.bridge.handler.ResourceIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a script package (.iec, a ZIP archive).
 */
public class ScriptBundleManager {
    /** The entry in which a package records its stamp; it is left out of the stamp itself. */
    private static final String STAMP_FILE = "stamp.txt";

    /** Names the package file to open. */
    public interface ScriptFileProvider {
        File getBundleFile();
    }

    private final ScriptFileProvider provider;
    private ZipFile bundle;

    public ScriptBundleManager(ScriptFileProvider provider) {
        this.provider = provider;
    }

    /** Opens the provider's file; throws when it is missing or no package. */
    public synchronized ZipFile getScriptBundle() {
        if (bundle == null) {
            File file = provider.getBundleFile();
            if (file == null) {
                throw new RuntimeException("脚本文件不存在");
            }
            try {
                bundle = new ZipFile(file);
            } catch (IOException e) {
                throw new RuntimeException("脚本文件不是有效的脚本包: " + file.getName() + " " + e.getMessage());
            }
        }
        return bundle;
    }

    public synchronized void release() {
        if (bundle != null) {
            try {
                bundle.close();
            } catch (IOException ignored) {
            }
            bundle = null;
        }
    }

    /** Every entry whose path starts with prefix, sub-folders included; a leading "/" is ignored. */
    public List<ResourceIndex.ScriptFile> listEntries(String prefix) {
        String start = stripSlash(prefix);
        List<ResourceIndex.ScriptFile> result = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = getScriptBundle().entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.startsWith(start)) {
                ResourceIndex.ScriptFile file = new ResourceIndex.ScriptFile();
                file.setPath(name);
                result.add(file);
            }
        }
        return result;
    }

    /** The entry's bytes, or null when it is absent; a leading "/" is ignored. */
    public byte[] readScriptEntry(String path) {
        ZipFile zip = getScriptBundle();
        ZipEntry entry = zip.getEntry(stripSlash(path));
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return CrashReports.readAll(in);
        } catch (IOException e) {
            throw new RuntimeException("读取脚本条目失败: " + path + " " + e.getMessage());
        }
    }

    /** SHA-256 over the names and contents of the entries, in name order, as hex. */
    public String getScriptStamp() {
        try {
            List<String> names = new ArrayList<>();
            Enumeration<? extends ZipEntry> entries = getScriptBundle().entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && !STAMP_FILE.equals(entry.getName())) {
                    names.add(entry.getName());
                }
            }
            Collections.sort(names);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String name : names) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update(readScriptEntry(name));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** The stamp entry's bytes, or null when the package records none. */
    public byte[] readStampFile() {
        return readScriptEntry(STAMP_FILE);
    }

    /** The stamp that a stamp entry records. */
    public String getStampOf(byte[] stampFile) {
        return new String(stampFile, StandardCharsets.UTF_8).trim();
    }

    /** The entry every package has; throws when it is absent. */
    public ResourceIndex.ScriptFile getAnchor() {
        if (getScriptBundle().getEntry(PathConstants.ENTRY_FILE) == null) {
            throw new RuntimeException("缺少入口文件 " + PathConstants.ENTRY_FILE);
        }
        ResourceIndex.ScriptFile anchor = new ResourceIndex.ScriptFile();
        anchor.setPath(PathConstants.ENTRY_FILE);
        return anchor;
    }

    private static String stripSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
