/*
 * Keeps the launcher's saved settings in two pretty-printed JSON files in one folder under the
 * user's home directory: server login details in one file and a Java executable path per major
 * version in the other. A caller runs load to replace the in-memory defaults with what is on disk.
 * It then reads or changes the objects the getters return, and calls the matching save method to
 * write that one file back.
 */
package uk.co.pelnonia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LauncherConfig {
    private static final Path CONFIG_DIR = Path.of(System.getProperty("user.home"), ".pelnonia-launcher");
    private static final Path CREDENTIALS_FILE = CONFIG_DIR.resolve("credentials.json");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Credentials credentials = new Credentials();
    private JavaPaths javaPaths = new JavaPaths();

    /**
     * A missing file leaves the defaults in place. An empty file makes Gson return null, which is
     * replaced by a fresh default object. Fields absent from the JSON keep their initial values,
     * because both nested classes have no-argument constructors.
     */
    public void load() throws IOException {
        Files.createDirectories(CONFIG_DIR);
        if (Files.exists(CREDENTIALS_FILE)) {
            String json = Files.readString(CREDENTIALS_FILE);
            credentials = GSON.fromJson(json, Credentials.class);
            if (credentials == null) credentials = new Credentials();
        }
        if (Files.exists(CONFIG_FILE)) {
            String json = Files.readString(CONFIG_FILE);
            javaPaths = GSON.fromJson(json, JavaPaths.class);
            if (javaPaths == null) javaPaths = new JavaPaths();
        }
    }

    public void saveCredentials() throws IOException {
        // The folder is created again here so a save works even if load never ran or the folder
        // was removed.
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(CREDENTIALS_FILE, GSON.toJson(credentials));
    }

    public void saveJavaPaths() throws IOException {
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(CONFIG_FILE, GSON.toJson(javaPaths));
    }

    public Credentials getCredentials() { return credentials; }
    public JavaPaths getJavaPaths() { return javaPaths; }

    public static class Credentials {
        public String serverUrl = "https://server.example";
        public String username = "";
        public String password = "";
        public boolean rememberMe = false;
    }

    public static class JavaPaths {
        public String java8 = "";
        public String java17 = "";
        public String java21 = "";
        public String java25 = "";

        /**
         * Only 8, 17, 21 and 25 map to a field. Any other version, such as 11, gives an empty
         * string, which callers treat as not configured.
         */
        public String getPathForVersion(int majorVersion) {
            return switch (majorVersion) {
                case 8 -> java8;
                case 17 -> java17;
                case 21 -> java21;
                case 25 -> java25;
                default -> "";
            };
        }
    }
}
