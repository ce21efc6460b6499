/*
 * Starts, tracks and stops server and client processes, one per instance name, keeping each live
 * Process and its log path in two concurrent maps keyed by that name. Server start frees port
 * 25565, picks a jar or a platform run script, and has a daemon thread copy merged output into
 * latest.log. Client start reads a version JSON and an optional parent JSON from a cache
 * directory, builds the classpath plus JVM and game arguments with placeholder substitution, and
 * redirects output straight to latest.log. The other public methods check liveness, write console
 * lines to stdin, read the log tail or the whole log, and force-kill one or all processes, while
 * private helpers apply OS rules to libraries and arguments.
 */
package uk.co.pelnonia.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProcessManager {

    /**
     * An entry is added only after a successful start and removed by killInstance or killAll; a
     * process that exits on its own stays here, so liveness is always checked with isAlive rather
     * than by presence.
     */
    private final Map<String, Process> processes = new ConcurrentHashMap<>();
    /**
     * Kept apart from processes so log readers still find the file after a kill; nothing here
     * removes entries, so a path outlives its process.
     */
    private final Map<String, Path> logFiles = new ConcurrentHashMap<>();

    public void startServer(String instanceName, Path instanceDir, String javaPath) throws IOException {
        // Because this uses isAlive, a name whose earlier process has exited may start again, and
        // the new Process overwrites the old map entry.
        if (isRunning(instanceName)) {
            throw new IllegalStateException("Instance " + instanceName + " is already running");
        }

        // Kill anything already listening on port 25565
        killProcessOnPort(25565);

        ProcessBuilder pb;
        Path runSh = instanceDir.resolve("run.sh");
        Path runBat = instanceDir.resolve("run.bat");
        // A non-null result wins over both run scripts on every OS: exact server.jar first, else
        // any jar whose lowercased name contains "server".
        Path serverJar = findJarByName(instanceDir, "server");

        // Order of choice is jar, then run.sh off Windows, then run.bat on Windows, where Windows
        // means os.name contains "win"; a run.sh on Windows or a run.bat elsewhere counts as
        // absent and ends in the IOException.
        if (serverJar != null) {
            // Only the bare file name is passed; it resolves because the working directory is set
            // to instanceDir below.
            pb = new ProcessBuilder(javaPath, "-jar", serverJar.getFileName().toString(), "nogui");
        } else if (Files.exists(runSh) && !System.getProperty("os.name").toLowerCase().contains("win")) {
            runSh.toFile().setExecutable(true);
            pb = new ProcessBuilder("bash", runSh.toString(), "nogui");
        } else if (Files.exists(runBat) && System.getProperty("os.name").toLowerCase().contains("win")) {
            pb = new ProcessBuilder("cmd", "/c", runBat.toString(), "nogui");
        } else {
            throw new IOException("No server jar or run script found in " + instanceDir);
        }

        // Needed for the relative jar name above and so the server creates its files inside the
        // instance.
        pb.directory(instanceDir.toFile());

        Path logFile = instanceDir.resolve("latest.log");
        // Merging stderr into stdout lets the single pump thread drain both; an unread second pipe
        // could fill and stall the server.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        // The maps change only after start succeeds, so a failed launch leaves no entry behind.
        processes.put(instanceName, process);
        logFiles.put(instanceName, logFile);

        // Start a thread to pipe output to the log file
        Thread pumpThread = new Thread(() -> {
            // Files.newOutputStream truncates any existing latest.log, and transferTo copies until
            // the process closes its output, so the thread ends when the server exits.
            try (InputStream in = process.getInputStream();
                 OutputStream out = Files.newOutputStream(logFile)) {
                in.transferTo(out);
            } catch (IOException ignored) {}
        }, "log-pump-" + instanceName);
        // As a daemon the pump does not keep the launcher JVM alive after it exits.
        pumpThread.setDaemon(true);
        pumpThread.start();
    }

    /**
     * Builds a full java command line from version metadata in cacheDir and launches it with
     * instanceDir as the working directory.
     */
    public void startClient(String instanceName, Path instanceDir, Path cacheDir,
                            String javaPath, String gameVersion, String username) throws IOException {
        if (isRunning(instanceName)) {
            throw new IllegalStateException("Instance " + instanceName + " is already running");
        }

        // Find the version JSON in the cache dir
        Path versionJsonFile = findVersionJson(cacheDir, gameVersion);
        // findVersionJson prefers a loader JSON over the plain one, and null means neither exists.
        if (versionJsonFile == null || !Files.exists(versionJsonFile)) {
            throw new IOException("Version JSON not found in " + cacheDir + ". Has FlowUpdater run?");
        }

        // Extract version ID from the JSON file name
        String versionId = versionJsonFile.getFileName().toString().replace(".json", "");

        // The versionId line above deletes every ".json" in the name, so "loader-1.20.json" gives
        // "loader-1.20", which later fills ${version_name} and names the fallback jar.
        Gson gson = new Gson();
        JsonObject versionJson = gson.fromJson(Files.readString(versionJsonFile), JsonObject.class);

        // Check if this version inherits from a parent (e.g., fabric-loader inherits from vanilla)
        JsonObject parentJson = null;
        // The parent is loaded only when its file exists in cacheDir; if it is missing, parentJson
        // stays null and the parent's libraries, arguments and jar are silently skipped.
        if (versionJson.has("inheritsFrom")) {
            String parentVersion = versionJson.get("inheritsFrom").getAsString();
            Path parentJsonFile = cacheDir.resolve(parentVersion + ".json");
            if (Files.exists(parentJsonFile)) {
                parentJson = gson.fromJson(Files.readString(parentJsonFile), JsonObject.class);
            }
        }

        // Taken from the child JSON only, never the parent, so the key must be present there.
        String mainClass = versionJson.get("mainClass").getAsString();

        // Build classpath from library JSON metadata (only include allowed libraries)
        List<String> classpathEntries = new ArrayList<>();

        // Collect libraries from parent first, then the version json itself
        List<JsonObject> allVersionJsons = new ArrayList<>();
        // Parent first so its libraries come before the child's on the classpath; duplicates are
        // not removed, so a library listed in both appears twice.
        if (parentJson != null) allVersionJsons.add(parentJson);
        allVersionJsons.add(versionJson);

        for (JsonObject vj : allVersionJsons) {
            if (!vj.has("libraries")) continue;
            JsonArray libs = vj.getAsJsonArray("libraries");
            for (JsonElement lib : libs) {
                JsonObject libObj = lib.getAsJsonObject();
                if (!isLibraryAllowed(libObj)) continue;

                // Prefers downloads.artifact.path; an entry whose downloads lacks an artifact
                // falls through to the Maven name.
                if (libObj.has("downloads") && libObj.getAsJsonObject("downloads").has("artifact")) {
                    JsonObject artifact = libObj.getAsJsonObject("downloads").getAsJsonObject("artifact");
                    String libPath = artifact.get("path").getAsString();
                    Path libFile = cacheDir.resolve("libraries").resolve(libPath);
                    // Only files present on disk are added; missing libraries are dropped without
                    // error.
                    if (Files.exists(libFile)) {
                        classpathEntries.add(libFile.toString());
                    }
                } else if (libObj.has("name")) {
                    // For example "org.ow2.asm:asm:9.6" becomes org/ow2/asm/asm/9.6/asm-9.6.jar
                    // under the libraries folder.
                    String mavenPath = mavenToPath(libObj.get("name").getAsString());
                    Path libFile = cacheDir.resolve("libraries").resolve(mavenPath);
                    if (Files.exists(libFile)) {
                        classpathEntries.add(libFile.toString());
                    }
                }
            }
        }

        String libraryDir = cacheDir.resolve("libraries").toString();
        String pathSep = System.getProperty("path.separator");

        // Check if the JSON uses -p (module-path), in which case skip client.jar on classpath
        boolean usesModulePath = false;
        // Only the child's jvm list is scanned, so a "-p" appearing only in the parent leaves the
        // flag false.
        if (versionJson.has("arguments") && versionJson.getAsJsonObject("arguments").has("jvm")) {
            for (JsonElement el : versionJson.getAsJsonObject("arguments").getAsJsonArray("jvm")) {
                if (el.isJsonPrimitive() && el.getAsString().equals("-p")) {
                    usesModulePath = true;
                    break;
                }
            }
        }

        // When using -p, the JVM module path handles the game jar.
        // When using -cp (legacy/Fabric), the game jar must be on the classpath.
        if (!usesModulePath) {
            // Lookup order is client.jar, then versionId.jar, then the parent's version jar when a
            // parent was loaded; if none exists no game jar is added.
            Path clientJar = cacheDir.resolve("client.jar");
            if (!Files.exists(clientJar)) {
                clientJar = cacheDir.resolve(versionId + ".jar");
            }
            if (!Files.exists(clientJar) && parentJson != null) {
                // inheritsFrom is present here because parentJson is only ever set when that key
                // exists.
                String parentVersion = versionJson.get("inheritsFrom").getAsString();
                clientJar = cacheDir.resolve(parentVersion + ".jar");
            }
            if (Files.exists(clientJar)) {
                classpathEntries.add(clientJar.toString());
            }
        }

        // Built before the JVM args because extractJvmArgs substitutes it into ${classpath}; an
        // empty list gives an empty string.
        String classpath = String.join(pathSep, classpathEntries);

        // Build command
        List<String> command = new ArrayList<>();
        command.add(javaPath);
        // Placed first; resolveArg maps ${natives_directory} to this same folder.
        command.add("-Djava.library.path=" + cacheDir.resolve("natives"));

        // Parse JVM args from version JSON (includes -p/--add-modules for modularized versions)
        List<String> jvmArgs = new ArrayList<>();

        // For module-path versions, only the leaf version's JVM args are used
        if (usesModulePath) {
            jvmArgs.addAll(extractJvmArgs(versionJson, libraryDir, classpath, pathSep, versionId));
        } else {
            // For -cp versions (like Fabric), include both parent and child JVM args
            if (parentJson != null) {
                jvmArgs.addAll(extractJvmArgs(parentJson, libraryDir, classpath, pathSep, versionId));
            }
            jvmArgs.addAll(extractJvmArgs(versionJson, libraryDir, classpath, pathSep, versionId));
        }

        // Only add -cp if not already in JVM args
        boolean hasClasspath = false;
        // Every argument is copied even after -cp is seen; the flag only stops a second -cp from
        // being appended.
        for (String arg : jvmArgs) {
            if (arg.equals("-cp") || arg.equals("-classpath")) {
                hasClasspath = true;
            }
            command.add(arg);
        }
        // Added after the JVM args and before mainClass, since java treats everything after the
        // main class as program arguments.
        if (!hasClasspath) {
            command.add("-cp");
            command.add(classpath);
        }

        command.add(mainClass);

        // Parse game args from version JSON (check both parent and current)
        JsonObject assetSource = parentJson != null ? parentJson : versionJson;
        // The asset index is read from the parent when one was loaded, otherwise from the child.
        List<String> gameArgs = new ArrayList<>();
        // Parent game args come first and the child's follow, so a flag defined in both appears
        // twice.
        if (parentJson != null) {
            gameArgs.addAll(extractGameArgs(parentJson, versionId, instanceDir, cacheDir, assetSource, username));
        }
        gameArgs.addAll(extractGameArgs(versionJson, versionId, instanceDir, cacheDir, assetSource, username));

        // Fallback if no game args found
        if (gameArgs.isEmpty()) {
            // Used only when neither JSON yields a primitive game argument, passing a fixed set
            // with token "0" and user type "legacy".
            command.add("--username");
            command.add(username);
            command.add("--version");
            command.add(versionId);
            command.add("--gameDir");
            command.add(instanceDir.toString());
            command.add("--assetsDir");
            command.add(cacheDir.resolve("assets").toString());
            command.add("--assetIndex");
            command.add(getAssetIndex(assetSource));
            command.add("--accessToken");
            command.add("0");
            command.add("--userType");
            command.add("legacy");
        } else {
            command.addAll(gameArgs);
        }

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(instanceDir.toFile());

        Path logFile = instanceDir.resolve("latest.log");
        pb.redirectErrorStream(true);
        // Unlike startServer there is no pump thread; output goes straight to the file, which the
        // redirect truncates, while stdin stays a pipe for sendCommand.
        pb.redirectOutput(logFile.toFile());

        Process process = pb.start();
        processes.put(instanceName, process);
        logFiles.put(instanceName, logFile);
    }

    /**
     * Removing before killing makes isRunning false at once even if the process takes time to die;
     * an unknown name does nothing and the log path is kept.
     */
    public void killInstance(String instanceName) {
        Process process = processes.remove(instanceName);
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
    }

    public boolean isRunning(String instanceName) {
        Process process = processes.get(instanceName);
        return process != null && process.isAlive();
    }

    /**
     * The stream is flushed but not closed so later commands reuse it; bytes use the platform
     * default charset.
     */
    public void sendCommand(String instanceName, String command) throws IOException {
        Process process = processes.get(instanceName);
        if (process != null && process.isAlive()) {
            OutputStream stdin = process.getOutputStream();
            stdin.write((command + "\n").getBytes());
            stdin.flush();
        } else {
            throw new IllegalStateException("Instance " + instanceName + " is not running");
        }
    }

    public Path getLogFile(String instanceName) {
        return logFiles.get(instanceName);
    }

    public String getLastLogLine(String instanceName) {
        Path logFile = logFiles.get(instanceName);
        if (logFile == null || !Files.exists(logFile)) {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
            long length = raf.length();
            if (length == 0) {
                return "";
            }
            // Read the last 512 bytes of the log
            long start = Math.max(0, length - 512);
            // For a 2000-byte file start is 1488 and 512 bytes are read; a file under 512 bytes is
            // read whole, so the int cast below never exceeds 512.
            raf.seek(start);
            byte[] buf = new byte[(int) (length - start)];
            raf.readFully(buf);
            String tail = new String(buf);
            // Return last non-empty trimmed line
            String[] lines = tail.split("\n");
            // Walks back from the end so trailing blank lines are skipped; trim also removes a
            // "\r" left by Windows line endings.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                if (!line.isEmpty()) {
                    return line;
                }
            }
            return "";
        } catch (IOException e) {
            // A read error looks the same to callers as a missing or empty log.
            return "";
        }
    }

    /**
     * Returns placeholder text instead of throwing, so callers can show the result directly.
     */
    public String getFullLog(String instanceName) {
        Path logFile = logFiles.get(instanceName);
        if (logFile == null || !Files.exists(logFile)) {
            return "(no log available)";
        }
        try {
            return Files.readString(logFile);
        } catch (IOException e) {
            return "(failed to read log: " + e.getMessage() + ")";
        }
    }

    /**
     * ConcurrentHashMap iteration tolerates changes made meanwhile; logFiles is left untouched so
     * logs stay readable.
     */
    public void killAll() {
        for (Map.Entry<String, Process> entry : processes.entrySet()) {
            if (entry.getValue().isAlive()) {
                entry.getValue().destroyForcibly();
            }
        }
        processes.clear();
    }

    // --- Helpers ---

    private Path findVersionJson(Path dir, String gameVersion) throws IOException {
        // Look for a JSON file that isn't the vanilla one (e.g. fabric version, forge version)
        // Priority: files containing the game version, excluding the vanilla name
        Path vanilla = dir.resolve(gameVersion + ".json");
        // Files.list is not recursive and its order is unspecified, so with several matching
        // loader JSONs the one chosen is arbitrary.
        try (Stream<Path> stream = Files.list(dir)) {
            // First check if there's a non-vanilla JSON (fabric, forge, etc.)
            List<Path> jsonFiles = stream
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(p -> p.getFileName().toString().contains(gameVersion))
                    .collect(Collectors.toList());

            for (Path jsonFile : jsonFiles) {
                // A name containing gameVersion also matches longer versions: with gameVersion
                // "1.20", "1.20.1.json" is returned ahead of "1.20.json".
                if (!jsonFile.getFileName().toString().equals(gameVersion + ".json")) {
                    return jsonFile;  // Prefer non-vanilla JSON
                }
            }
        }
        // Fall back to vanilla JSON if no loader JSON found
        if (Files.exists(vanilla)) return vanilla;
        // startClient turns this null into its IOException.
        return null;
    }

    private boolean isLibraryAllowed(JsonObject libObj) {
        // A library without rules is allowed on every OS.
        if (!libObj.has("rules")) return true;

        String osName = System.getProperty("os.name").toLowerCase();
        String currentOs;
        // Anything not Linux or Mac is treated as windows.
        if (osName.contains("linux")) currentOs = "linux";
        else if (osName.contains("mac") || osName.contains("darwin")) currentOs = "osx";
        else currentOs = "windows";

        // Process rules: default is disallow, last matching rule wins
        boolean allowed = false;
        // Default is disallow and the last matching rule wins: rules [allow, disallow osx] give
        // false on Mac and true on Linux, and a lone "allow osx" leaves Linux at false.
        for (JsonElement rule : libObj.getAsJsonArray("rules")) {
            JsonObject ruleObj = rule.getAsJsonObject();
            String action = ruleObj.get("action").getAsString();

            if (ruleObj.has("os")) {
                // Only the OS name is compared here; unlike isArgAllowed, any arch field is
                // ignored.
                String ruleOs = ruleObj.getAsJsonObject("os").get("name").getAsString();
                // This is an OS-specific rule
                if (ruleOs.equals(currentOs)) {
                    allowed = "allow".equals(action);
                }
                // If OS doesn't match, this rule doesn't apply (keep current state)
            } else {
                // Global rule (no OS filter): applies to everything else
                allowed = "allow".equals(action);
            }
        }

        return allowed;
    }

    private String mavenToPath(String coordinates) {
        // Convert "group:artifact:version" to "group/artifact/version/artifact-version.jar"
        String[] parts = coordinates.split(":");
        // Fewer than three parts returns the text unchanged as a relative path; a fourth part such
        // as a classifier is ignored, so "g:a:v:natives" maps like "g:a:v".
        if (parts.length < 3) return coordinates;
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + ".jar";
    }

    /**
     * Prefers assetIndex.id, then the assets string, then "legacy".
     */
    private String getAssetIndex(JsonObject versionJson) {
        if (versionJson.has("assetIndex")) {
            return versionJson.getAsJsonObject("assetIndex").get("id").getAsString();
        } else if (versionJson.has("assets")) {
            return versionJson.get("assets").getAsString();
        }
        return "legacy";
    }

    /**
     * Primitive entries are kept in order; object entries pass through isArgAllowed and then
     * contribute a single value or each element of a value array.
     */
    private List<String> extractJvmArgs(JsonObject versionJson, String libraryDir,
                                         String classpath, String pathSep, String versionId) {
        List<String> args = new ArrayList<>();
        if (!versionJson.has("arguments")) return args;

        JsonObject arguments = versionJson.getAsJsonObject("arguments");
        if (!arguments.has("jvm")) return args;

        for (JsonElement el : arguments.getAsJsonArray("jvm")) {
            if (el.isJsonPrimitive()) {
                args.add(resolveArg(el.getAsString(), libraryDir, classpath, pathSep, versionId));
            } else if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                // Check rules
                if (obj.has("rules") && !isArgAllowed(obj.getAsJsonArray("rules"))) {
                    continue;
                }
                if (obj.has("value")) {
                    JsonElement val = obj.get("value");
                    if (val.isJsonPrimitive()) {
                        args.add(resolveArg(val.getAsString(), libraryDir, classpath, pathSep, versionId));
                    } else if (val.isJsonArray()) {
                        for (JsonElement v : val.getAsJsonArray()) {
                            args.add(resolveArg(v.getAsString(), libraryDir, classpath, pathSep, versionId));
                        }
                    }
                }
            }
        }
        return args;
    }

    /**
     * Only primitive entries are used; conditional object entries are dropped whole.
     */
    private List<String> extractGameArgs(JsonObject versionJson, String versionId,
                                          Path instanceDir, Path cacheDir,
                                          JsonObject assetSource, String username) {
        List<String> args = new ArrayList<>();
        if (!versionJson.has("arguments")) return args;

        JsonObject arguments = versionJson.getAsJsonObject("arguments");
        if (!arguments.has("game")) return args;

        for (JsonElement el : arguments.getAsJsonArray("game")) {
            if (el.isJsonPrimitive()) {
                String arg = el.getAsString();
                // Fills offline values: a zero UUID, token "0", empty client id and "{}"
                // properties; placeholders not listed stay literal in the argument.
                arg = arg.replace("${auth_player_name}", username)
                        .replace("${version_name}", versionId)
                        .replace("${game_directory}", instanceDir.toString())
                        .replace("${assets_root}", cacheDir.resolve("assets").toString())
                        .replace("${assets_index_name}", getAssetIndex(assetSource))
                        .replace("${auth_uuid}", "00000000-0000-0000-0000-000000000000")
                        .replace("${auth_access_token}", "0")
                        .replace("${user_type}", "legacy")
                        .replace("${version_type}", "release")
                        .replace("${clientid}", "")
                        .replace("${auth_xuid}", "0")
                        .replace("${user_properties}", "{}");
                args.add(arg);
            } else if (el.isJsonObject()) {
                // Conditional game args (e.g. QuickPlay) are skipped
            }
        }
        return args;
    }

    /**
     * ${natives_directory} becomes the cache's "natives" folder beside libraryDir, the same folder
     * as the -Djava.library.path that startClient puts first.
     */
    private String resolveArg(String arg, String libraryDir, String classpath,
                              String pathSep, String versionId) {
        // Each placeholder is replaced everywhere it occurs, so
        // "-DlibraryDirectory=${library_directory}" becomes that flag with the cache libraries
        // path.
        return arg
                .replace("${library_directory}", libraryDir)
                .replace("${classpath_separator}", pathSep)
                .replace("${classpath}", classpath)
                .replace("${version_name}", versionId)
                .replace("${natives_directory}", Path.of(libraryDir).resolveSibling("natives").toString())
                .replace("${launcher_name}", "SampleLauncher")
                .replace("${launcher_version}", "1.0");
    }

    private boolean isArgAllowed(JsonArray rules) {
        String osName = System.getProperty("os.name").toLowerCase();
        String currentOs;
        if (osName.contains("linux")) currentOs = "linux";
        else if (osName.contains("mac") || osName.contains("darwin")) currentOs = "osx";
        else currentOs = "windows";

        String currentArch = System.getProperty("os.arch");
        // Any os.arch containing "64" maps to x86_64, so both "amd64" and "aarch64" match x86_64
        // rules, and all others count as x86.
        String archName = currentArch.contains("64") ? "x86_64" : "x86";

        // Default is disallow and the last matching rule wins; a features-only rule changes
        // nothing, so an argument gated solely on features stays excluded.
        boolean allowed = false;
        for (JsonElement rule : rules) {
            JsonObject ruleObj = rule.getAsJsonObject();
            String action = ruleObj.get("action").getAsString();

            if (ruleObj.has("os")) {
                JsonObject osObj = ruleObj.getAsJsonObject("os");
                // An os object with neither name nor arch matches every platform.
                boolean osMatches = true;
                if (osObj.has("name")) {
                    osMatches = osObj.get("name").getAsString().equals(currentOs);
                }
                if (osObj.has("arch")) {
                    osMatches = osMatches && osObj.get("arch").getAsString().equals(archName);
                }
                if (osMatches) {
                    allowed = "allow".equals(action);
                }
            } else if (ruleObj.has("features")) {
                // Feature-gated args (e.g. demo_user, custom_resolution) - skip
            } else {
                // A rule with neither os nor features applies everywhere.
                allowed = "allow".equals(action);
            }
        }
        return allowed;
    }

    /**
     * The exact check uses the hint as given, while the scan compares against lowercased file
     * names, so "Server-1.0.jar" is found by the scan for hint "server".
     */
    private Path findJarByName(Path dir, String nameHint) throws IOException {
        // Check the exactly named jar first (e.g. server.jar)
        Path exact = dir.resolve(nameHint + ".jar");
        if (Files.exists(exact)) return exact;

        // Fall back to scanning for any matching jar
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(p -> {
                        String fn = p.getFileName().toString().toLowerCase();
                        return fn.endsWith(".jar") && fn.contains(nameHint);
                    })
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Any failure, including a missing netstat or fuser, is swallowed so server start goes ahead.
     */
    private void killProcessOnPort(int port) {
        try {
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            if (isWindows) {
                // Windows: use netstat + taskkill
                Process p = new ProcessBuilder("cmd", "/c",
                        "netstat -ano | findstr :" + port)
                        .redirectErrorStream(true).start();
                // Output is read fully before waitFor so a full pipe cannot block the child.
                String output = new String(p.getInputStream().readAllBytes());
                p.waitFor();
                for (String line : output.split("\n")) {
                    line = line.trim();
                    // Only LISTENING lines are used; in netstat -ano output the last column is the
                    // owning PID.
                    if (line.contains("LISTENING")) {
                        String[] parts = line.split("\\s+");
                        String pid = parts[parts.length - 1];
                        new ProcessBuilder("taskkill", "/F", "/PID", pid)
                                .start().waitFor();
                    }
                }
            } else {
                // Linux/Mac: use fuser to find and kill
                Process p = new ProcessBuilder("fuser", port + "/tcp")
                        .redirectErrorStream(true).start();
                // fuser prints PIDs when something holds the port, so empty output means nothing
                // to kill.
                String output = new String(p.getInputStream().readAllBytes()).trim();
                p.waitFor();
                if (!output.isEmpty()) {
                    // fuser -k sends SIGKILL by default, killing every process using the port.
                    new ProcessBuilder("fuser", "-k", port + "/tcp")
                            .redirectErrorStream(true).start().waitFor();
                }
            }
        } catch (Exception ignored) {
            // Best-effort cleanup, don't fail if it doesn't work
        }
    }
}
