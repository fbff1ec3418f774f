/*
 * Writes a script package as a ZIP archive that holds one file, named and compressed as a
 * ConvertOptions says.
 */
package app.bridge.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a script package (.iec, a ZIP archive).
 */
public class IecWriter {
    private final File output;

    public IecWriter(File output) {
        this.output = output;
    }

    /** Writes the package with this file as its one entry. */
    public void addFile(File file, ConvertOptions options) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String name = options.getEntryName();
        // With no entry name, the root folder goes before the file name: root "" and file a.txt
        // give the entry "a.txt".
        if (name == null || name.isEmpty()) {
            name = options.getRootFolder() + file.getName();
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(options.getCompressionMethod());
        // Opening the output truncates it, so each call leaves a package that holds only this
        // entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            zip.setLevel(options.getCompressionLevel());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
    }
}
