/*
 * Holds the settings IecWriter reads when it stores a file: the entry name, a folder prefix, and
 * the ZIP compression method and level.
 */
package app.bridge.handler;

/**
 * How IecWriter stores a file in a package.
 */
public class ConvertOptions {
    private String entryName;
    /**
     * Prefixed to the file name when no entry name is set, so it needs a trailing "/" to act as a
     * folder; for example "js/" with main.js gives "js/main.js".
     */
    private String rootFolder = "";
    /**
     * Deflated with Deflater's default level unless changed; IecWriter applies the method to the
     * entry and the level to the stream.
     */
    private int compressionMethod = java.util.zip.ZipEntry.DEFLATED;
    private int compressionLevel = java.util.zip.Deflater.DEFAULT_COMPRESSION;
    private boolean externalSource;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    public int getCompressionMethod() {
        return compressionMethod;
    }

    public void setCompressionMethod(int compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /** Whether the file came from outside the package. */
    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
    }
}
