package app.bridge.handler;

/**
 * Entries of a script package.
 */
public class ResourceIndex {

    public static class ScriptFile {
        private String path;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /** The file name of the entry, without its folder. */
        public String getName() {
            if (path == null) {
                return null;
            }
            String trimmed = isFolder() ? path.substring(0, path.length() - 1) : path;
            return trimmed.substring(trimmed.lastIndexOf('/') + 1);
        }

        public boolean isFolder() {
            return path != null && path.endsWith("/");
        }

        /** A file with a path. */
        public boolean isValid() {
            return path != null && !path.isEmpty() && !isFolder();
        }

        /** The main dex entry of the compiled form. */
        public boolean isDefault() {
            return (PathConstants.BASE_DIR + "/" + PathConstants.MAIN_DEX_FILE).equalsIgnoreCase(path);
        }
    }
}
