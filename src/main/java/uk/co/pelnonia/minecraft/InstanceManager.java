/*
 * Prepares Minecraft test environments for one issue. Each named instance gets a folder under the
 * system temp directory, while game and loader installs live in a shared cache under the user's
 * home, keyed by game version and loader. setupInstance first resolves a blank loader version,
 * then either installs a client through FlowUpdater into the cache or prepares a server jar and
 * config in the instance folder. copyArtifactsAndMods fills the instance's mods folder from the
 * artifacts folder that downloadArtifact fills, downloading anything missing. Every network fetch
 * uses one HttpClient, and progress text goes to an optional status callback.
 */
package uk.co.pelnonia.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.flowarg.flowupdater.FlowUpdater;
import fr.flowarg.flowupdater.download.DownloadList;
import fr.flowarg.flowupdater.download.IProgressCallback;
import fr.flowarg.flowupdater.download.Step;
import fr.flowarg.flowupdater.versions.IModLoaderVersion;
import fr.flowarg.flowupdater.versions.VanillaVersion;
import fr.flowarg.flowupdater.versions.fabric.FabricVersionBuilder;
import fr.flowarg.flowupdater.versions.forge.ForgeVersionBuilder;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersionBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;

public class InstanceManager {

    /**
     * Shared by all issues, unlike baseDir, so an install made while testing one issue is reused
     * by later ones.
     */
    private static final Path CACHE_DIR = Path.of(System.getProperty("user.home"),
            ".pelnonia-launcher", "minecraft");

    private final ApiClient apiClient;
    private final LauncherConfig config;
    private final String repoName;
    private final int issueIid;
    private final Path baseDir;
    private final HttpClient httpClient;
    /**
     * Optional: reportStatus drops messages while it is null.
     */
    private Consumer<String> statusCallback;

    public InstanceManager(ApiClient apiClient, LauncherConfig config, String repoName, int issueIid) {
        this.apiClient = apiClient;
        this.config = config;
        this.repoName = repoName;
        this.issueIid = issueIid;
        // One folder per issue number in the temp directory; every instance for that issue is a
        // subfolder of it.
        this.baseDir = Path.of(System.getProperty("java.io.tmpdir"), "PelnoNiaModTesting_" + issueIid);
        this.httpClient = HttpClient.newHttpClient();
    }

    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    private void reportStatus(String msg) {
        if (statusCallback != null) statusCallback.accept(msg);
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * The name passes through resolveWithin, so a name such as ../other throws instead of pointing
     * outside baseDir.
     */
    public Path getInstanceDir(String instanceName) {
        return resolveWithin(baseDir, instanceName);
    }

    /**
     * Gets the shared cache directory for an environment. Environments with
     * the same game version + loader share a single directory so Minecraft
     * only needs to be downloaded once.
     */
    public static Path getCacheDir(String gameVersion, String loader, String loaderVersion) {
        // Example keys: loader Fabric, version 0.15.7 and game 1.20.1 give fabric-0.15.7-1.20.1. A
        // null or blank loader version becomes latest, and a null loader gives vanilla-1.20.1. The
        // loader name is lower-cased, so differently cased names share one folder.
        String key;
        if (loader != null) {
            String ver = (loaderVersion != null && !loaderVersion.isBlank()) ? loaderVersion : "latest";
            key = loader.toLowerCase() + "-" + ver + "-" + gameVersion;
        } else {
            key = "vanilla-" + gameVersion;
        }
        return resolveWithin(CACHE_DIR, key);
    }

    /**
     * Both paths are normalised before the comparison, so dot segments collapse first. With base
     * /cache, the name ../x resolves to /x, which does not start with /cache and throws
     * IllegalArgumentException, while a/b stays inside and is allowed.
     */
    private static Path resolveWithin(Path base, String name) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        if (!resolved.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("Invalid directory name: " + name);
        }
        return resolved;
    }

    /**
     * Clears the shared artifacts directory.
     */
    public void clearArtifacts() throws IOException {
        Path artifactsDir = baseDir.resolve("artifacts");
        if (Files.exists(artifactsDir)) {
            // Only direct entries are removed, and the artifacts folder itself stays. A delete
            // that fails, such as on a subdirectory that still has contents, is ignored and the
            // entry is left in place.
            try (var stream = Files.list(artifactsDir)) {
                stream.forEach(f -> {
                    try { Files.deleteIfExists(f); } catch (IOException ignored) {}
                });
            }
        }
    }

    /**
     * Clears the mods directory for a specific instance.
     */
    public void clearMods(String instanceName) throws IOException {
        Path modsDir = getInstanceDir(instanceName).resolve("mods");
        if (Files.exists(modsDir)) {
            try (var stream = Files.list(modsDir)) {
                stream.forEach(f -> {
                    try { Files.deleteIfExists(f); } catch (IOException ignored) {}
                });
            }
        }
    }

    /**
     * Downloads a build artifact to the shared artifacts directory.
     */
    public void downloadArtifact(String artifactPath, String filename) throws Exception {
        Path artifactsDir = baseDir.resolve("artifacts");
        // The artifacts folder is shared by every instance of the issue; copyArtifactsAndMods
        // later copies from it into each instance's mods folder by file name.
        Files.createDirectories(artifactsDir);
        apiClient.downloadArtifact(repoName, issueIid, artifactPath, artifactsDir.resolve(filename));
    }

    /**
     * Sets up the server/client environment in its instance directory.
     * Minecraft/loader installations are cached by game version + loader, so
     * environments with the same configuration share a single cache directory.
     */
    public String setupInstance(String instanceName, String type, String gameVersion, String loader, String loaderVersion, JsonObject envJson) throws Exception {
        // If loader is set but no version specified, fetch the latest compatible version
        if (loader != null && (loaderVersion == null || loaderVersion.isBlank())) {
            reportStatus("Fetching latest " + loader + " version...");
            // Resolving here means the cache key, the install and the returned value all use a
            // concrete version rather than latest. An unsupported loader name makes this throw
            // before any folder is created.
            loaderVersion = fetchLatestLoaderVersion(loader, gameVersion);
        }
        Path instanceDir = getInstanceDir(instanceName);
        Files.createDirectories(instanceDir);

        // Any type other than server, including null, takes the client path. That path installs
        // into the shared cache and puts nothing in the instance folder.
        if ("server".equals(type)) {
            setupServerInstance(instanceDir, gameVersion, loader, loaderVersion, envJson);
        } else {
            setupClientInstance(gameVersion, loader, loaderVersion);
        }

        // Store a marker so we can find the cache dir later
        Path cacheDir = getCacheDir(gameVersion, loader, loaderVersion);
        // Written only after setup returns normally, so an instance whose setup threw has no
        // marker. The absolute path is stored because the cache lives outside baseDir.
        Files.writeString(instanceDir.resolve(".cache-path"), cacheDir.toAbsolutePath().toString());
        // When the argument was blank, the caller gets back the version that was actually
        // resolved.
        return loaderVersion;
    }

    /**
     * Copies build artifacts and downloads registered mods into the instance's data folder.
     */
    public void copyArtifactsAndMods(String instanceName, JsonObject envJson) throws Exception {
        Path instanceDir = getInstanceDir(instanceName);
        Path modsDir = instanceDir.resolve("mods");
        // Created before the early return, so the instance has a mods folder even when envJson
        // lists no mods.
        Files.createDirectories(modsDir);

        if (envJson == null || !envJson.has("mods") || !envJson.get("mods").isJsonArray()) {
            return;
        }

        JsonArray mods = envJson.getAsJsonArray("mods");
        // i counts only object entries, while the total shown in status text is the array's full
        // size.
        int i = 0;
        for (JsonElement modEl : mods) {
            if (!modEl.isJsonObject()) continue;
            JsonObject mod = modEl.getAsJsonObject();

            // An entry without source is handled as a registered mod. An entry without name is
            // labelled mod.jar in status text and, for a registered mod, saved under that name.
            String source = mod.has("source") ? mod.get("source").getAsString() : null;
            String modName = mod.has("name") ? mod.get("name").getAsString() : "mod.jar";
            i++;

            if ("build".equals(source)) {
                String filePath = mod.has("file") ? mod.get("file").getAsString() : null;
                if (filePath != null) {
                    // Only the last path segment is kept, so an artifact path like
                    // build/libs/mod-1.0.jar is looked up and copied as mod-1.0.jar. A build entry
                    // without file is skipped.
                    String filename = Path.of(filePath).getFileName().toString();
                    Path artifactFile = baseDir.resolve("artifacts").resolve(filename);
                    if (Files.exists(artifactFile)) {
                        // Copy from shared artifacts dir
                        reportStatus("Copying build artifact " + i + "/" + mods.size() + ": " + modName);
                        Files.copy(artifactFile, modsDir.resolve(filename),
                                StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        // Fallback: download individually
                        reportStatus("Downloading build artifact " + i + "/" + mods.size() + ": " + modName);
                        Path artifactsDir = baseDir.resolve("artifacts");
                        Files.createDirectories(artifactsDir);
                        // The download lands in the shared artifacts folder, so later instances of
                        // the same issue find it there and copy it instead.
                        apiClient.downloadArtifact(repoName, issueIid, filePath, artifactsDir.resolve(filename));
                        Files.copy(artifactsDir.resolve(filename), modsDir.resolve(filename),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else {
                // Registered mod — download from downloadUrl
                if (mod.has("downloadUrl")) {
                    String downloadUrl = mod.get("downloadUrl").getAsString();
                    if (!downloadUrl.isBlank()) {
                        reportStatus("Downloading mod " + i + "/" + mods.size() + ": " + modName);
                        // Example: the name Just Enough Items becomes Just_Enough_Items.jar. Two
                        // mods with the same sanitised name end up as one file, because each
                        // download replaces an existing one.
                        String filename = sanitizeFilename(modName);
                        if (!filename.endsWith(".jar")) filename += ".jar";
                        downloadFile(downloadUrl, modsDir.resolve(filename));
                    }
                }
            }
        }
    }

    private void setupClientInstance(String gameVersion, String loader, String loaderVersion) throws Exception {
        // The install goes into the shared cache, not the instance folder, so instances with the
        // same game version and loader reuse one download.
        Path cacheDir = getCacheDir(gameVersion, loader, loaderVersion);
        Files.createDirectories(cacheDir);

        reportStatus("Preparing Minecraft " + gameVersion +
                (loader != null ? " + " + loader : "") + "...");

        VanillaVersion vanillaVersion = new VanillaVersion.VanillaVersionBuilder()
                .withName(gameVersion)
                .build();

        // Turns FlowUpdater step and download events into status messages. A step not listed falls
        // back to its enum constant's name.
        IProgressCallback progressCallback = new IProgressCallback() {
            @Override
            public void step(Step step) {
                String desc = switch (step) {
                    case READ -> "Reading version info...";
                    case DL_LIBS -> "Downloading libraries...";
                    case DL_ASSETS -> "Downloading assets...";
                    case EXTRACT_NATIVES -> "Extracting natives...";
                    case MOD_LOADER -> "Installing " + (loader != null ? loader : "mod loader") + "...";
                    case MODS -> "Installing mods...";
                    case EXTERNAL_FILES -> "Downloading external files...";
                    case END -> "Minecraft install complete.";
                    default -> step.name();
                };
                reportStatus(desc);
            }

            @Override
            public void update(DownloadList.DownloadInfo info) {
                long total = info.getTotalToDownloadFiles();
                long done = info.getDownloadedFiles();
                // The check skips a zero total so nothing is divided by zero. For example, 37 of
                // 148 files gives 3700 / 148 = 25 percent, rounded down by integer division.
                if (total > 0) {
                    long pct = (done * 100) / total;
                    reportStatus("Downloading: " + done + "/" + total + " files (" + pct + "%)");
                }
            }
        };

        FlowUpdater.FlowUpdaterBuilder builder = new FlowUpdater.FlowUpdaterBuilder()
                .withVanillaVersion(vanillaVersion)
                .withProgressCallback(progressCallback);

        // A null result, from a null loader, a null version or an unknown loader name, installs
        // vanilla only.
        IModLoaderVersion modLoader = buildModLoader(loader, loaderVersion, gameVersion);
        if (modLoader != null) {
            builder.withModLoaderVersion(modLoader);
        }

        FlowUpdater updater = builder.build();
        updater.update(cacheDir);
    }

    private void setupServerInstance(Path instanceDir, String gameVersion, String loader, String loaderVersion,
                                      JsonObject env) throws Exception {
        // Download the appropriate server JAR to the shared cache, then copy into instance
        if ("fabric".equalsIgnoreCase(loader) && loaderVersion != null) {
            // Fabric and vanilla servers are cached and copied in; Forge and NeoForge run their
            // installers inside the instance folder every time. Each loader branch also needs a
            // non-null version, otherwise the vanilla branch runs.
            Path cachedJar = getCacheDir(gameVersion, loader, loaderVersion).resolve("server.jar");
            // Once this jar exists, every later Fabric server with the same game and loader
            // versions copies it instead of downloading.
            if (!Files.exists(cachedJar)) {
                reportStatus("Downloading Fabric server " + gameVersion + "...");
                String url = "https://meta.fabricmc.net/v2/versions/loader/" + gameVersion + "/" + loaderVersion + "/1.0.1/server/jar";
                downloadFile(url, cachedJar);
            } else {
                reportStatus("Using cached Fabric server jar.");
            }
            Files.copy(cachedJar, instanceDir.resolve("server.jar"), StandardCopyOption.REPLACE_EXISTING);
        } else if ("neoforge".equalsIgnoreCase(loader) && loaderVersion != null) {
            reportStatus("Downloading NeoForge installer...");
            String url = "https://maven.neoforged.net/releases/net/neoforged/neoforge/" +
                    loaderVersion + "/neoforge-" + loaderVersion + "-installer.jar";
            // The installer goes into the instance folder because the process below runs there and
            // names it by the relative path installer.jar.
            Path installerJar = instanceDir.resolve("installer.jar");
            downloadFile(url, installerJar);

            reportStatus("Running NeoForge installer...");
            // Uses Java 21 when the environment gives no javaVersion. getJavaPath then picks the
            // configured executable for that version or falls back.
            int javaVersion = env != null && env.has("javaVersion") ? env.get("javaVersion").getAsInt() : 21;
            String javaPath = getJavaPath(javaVersion);
            // inheritIO sends the installer's output to the launcher's own console, and waitFor
            // blocks this thread until the installer exits.
            Process proc = new ProcessBuilder(javaPath, "-jar", "installer.jar", "--installServer")
                    .directory(instanceDir.toFile())
                    .inheritIO()
                    .start();
            int exitCode = proc.waitFor();
            // Deleted before the exit code is checked, so the installer is removed after success
            // and after a non-zero exit alike.
            Files.deleteIfExists(installerJar);
            if (exitCode != 0) throw new IOException("NeoForge installer failed with exit code " + exitCode);
        } else if ("forge".equalsIgnoreCase(loader) && loaderVersion != null) {
            reportStatus("Downloading Forge installer...");
            // Forge folders combine both versions: game 1.20.1 with loader 47.2.0 gives
            // 1.20.1-47.2.0.
            String url = "https://maven.minecraftforge.net/net/minecraftforge/forge/" +
                    gameVersion + "-" + loaderVersion + "/forge-" + gameVersion + "-" + loaderVersion + "-installer.jar";
            Path installerJar = instanceDir.resolve("installer.jar");
            downloadFile(url, installerJar);

            reportStatus("Running Forge installer...");
            int javaVersion = env != null && env.has("javaVersion") ? env.get("javaVersion").getAsInt() : 21;
            String javaPath = getJavaPath(javaVersion);
            Process proc = new ProcessBuilder(javaPath, "-jar", "installer.jar", "--installServer")
                    .directory(instanceDir.toFile())
                    .inheritIO()
                    .start();
            int exitCode = proc.waitFor();
            Files.deleteIfExists(installerJar);
            if (exitCode != 0) throw new IOException("Forge installer failed with exit code " + exitCode);
        } else {
            // Vanilla server — download once, reuse across all vanilla server environments
            Path cachedJar = getCacheDir(gameVersion, null, null).resolve("server.jar");
            // The null loader gives the vanilla- key, so every vanilla server for a game version
            // shares one jar. This includes environments whose loader name matched no branch
            // above.
            if (!Files.exists(cachedJar)) {
                reportStatus("Downloading vanilla server " + gameVersion + "...");
                downloadVanillaServer(cachedJar, gameVersion);
            } else {
                reportStatus("Using cached vanilla server jar.");
            }
            Files.copy(cachedJar, instanceDir.resolve("server.jar"), StandardCopyOption.REPLACE_EXISTING);
        }

        // Accept EULA
        reportStatus("Writing server config...");
        // Written for every server type after the jar or installer step, so the server does not
        // stop at the EULA prompt.
        Files.writeString(instanceDir.resolve("eula.txt"), "eula=true\n");

        // Write server.properties
        StringBuilder props = new StringBuilder();
        // The two defaults come first and serverProperties entries are added after them, so a key
        // such as server-port given in the environment appears twice in the file. Each value is
        // read with getAsString, so it has to be a JSON primitive.
        props.append("online-mode=false\n");
        props.append("server-port=25565\n");
        if (env != null && env.has("serverProperties") && env.get("serverProperties").isJsonObject()) {
            JsonObject sp = env.getAsJsonObject("serverProperties");
            for (var entry : sp.entrySet()) {
                props.append(entry.getKey()).append("=").append(entry.getValue().getAsString()).append("\n");
            }
        }
        Files.writeString(instanceDir.resolve("server.properties"), props.toString());
    }

    /**
     * Makes two lookups. The version manifest maps the game version id to a per-version JSON, and
     * that JSON's downloads.server.url names the jar. An id missing from the manifest throws
     * IOException before anything is downloaded.
     */
    private void downloadVanillaServer(Path destination, String gameVersion) throws IOException, InterruptedException {
        reportStatus("Fetching version manifest...");
        String manifestUrl = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
        HttpResponse<String> manifestResp = httpClient.send(
                HttpRequest.newBuilder().uri(URI.create(manifestUrl)).build(),
                HttpResponse.BodyHandlers.ofString());
        Gson gson = new Gson();
        JsonObject manifest = gson.fromJson(manifestResp.body(), JsonObject.class);

        JsonArray versions = manifest.getAsJsonArray("versions");
        String versionJsonUrl = null;
        for (JsonElement v : versions) {
            if (v.getAsJsonObject().get("id").getAsString().equals(gameVersion)) {
                versionJsonUrl = v.getAsJsonObject().get("url").getAsString();
                break;
            }
        }
        if (versionJsonUrl == null) {
            throw new IOException("Could not find Minecraft version " + gameVersion + " in manifest");
        }

        HttpResponse<String> versionResp = httpClient.send(
                HttpRequest.newBuilder().uri(URI.create(versionJsonUrl)).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonObject versionJson = gson.fromJson(versionResp.body(), JsonObject.class);
        String serverUrl = versionJson.getAsJsonObject("downloads")
                .getAsJsonObject("server").get("url").getAsString();

        reportStatus("Downloading server.jar...");
        downloadFile(serverUrl, destination);
    }

    /**
     * Only fabric, forge and neoforge are recognised, matched case-insensitively. Any other loader
     * throws, so setupInstance needs an explicit version for it.
     */
    private String fetchLatestLoaderVersion(String loader, String gameVersion) throws IOException, InterruptedException {
        return switch (loader.toLowerCase()) {
            case "fabric" -> {
                String url = "https://meta.fabricmc.net/v2/versions/loader/" + gameVersion;
                HttpResponse<String> resp = httpClient.send(
                        HttpRequest.newBuilder().uri(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Takes the loader version of the first entry the service returns; a null or empty
                // array throws.
                var arr = new Gson().fromJson(resp.body(), JsonArray.class);
                if (arr == null || arr.isEmpty()) throw new IOException("No Fabric loader versions found for " + gameVersion);
                yield arr.get(0).getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();
            }
            case "forge" -> {
                // Fetch from Forge's promotions list
                String url = "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json";
                HttpResponse<String> resp = httpClient.send(
                        HttpRequest.newBuilder().uri(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString());
                var obj = new Gson().fromJson(resp.body(), JsonObject.class);
                if (obj == null || !obj.has("promos")) throw new IOException("No Forge versions found for " + gameVersion);
                var promos = obj.getAsJsonObject("promos");
                // Prefer recommended, fall back to latest
                String recKey = gameVersion + "-recommended";
                String latKey = gameVersion + "-latest";
                if (promos.has(recKey)) {
                    yield promos.get(recKey).getAsString();
                } else if (promos.has(latKey)) {
                    yield promos.get(latKey).getAsString();
                }
                throw new IOException("No Forge versions found for " + gameVersion);
            }
            case "neoforge" -> {
                // Releases are numbered after the game version: 1.21.1 takes 21.1.x, 1.21 takes 21.0.x
                String prefix = gameVersion.startsWith("1.") ? gameVersion.substring(2) : gameVersion;
                // A game version with one dot, like 1.21, leaves prefix 21, so .0 is added to give
                // 21.0. The version 1.21.1 gives 21.1 and the filter 21.1.
                if (!prefix.contains(".")) prefix += ".0";
                String url = "https://maven.neoforged.net/api/maven/latest/version/releases/net%2Fneoforged%2Fneoforge?filter=" + prefix + ".";
                HttpResponse<String> resp = httpClient.send(
                        HttpRequest.newBuilder().uri(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString());
                var obj = new Gson().fromJson(resp.body(), JsonObject.class);
                // The returned version must start with the prefix, so a response from a different
                // release line is rejected with IOException.
                if (obj != null && obj.has("version") && obj.get("version").getAsString().startsWith(prefix + ".")) {
                    yield obj.get("version").getAsString();
                }
                throw new IOException("Could not determine latest NeoForge version for " + gameVersion);
            }
            default -> throw new IOException("Cannot auto-resolve loader version for: " + loader);
        };
    }

    private IModLoaderVersion buildModLoader(String loader, String loaderVersion, String gameVersion) throws Exception {
        // A null here makes setupClientInstance install vanilla only.
        if (loader == null || loaderVersion == null) return null;

        return switch (loader.toLowerCase()) {
            case "fabric" -> new FabricVersionBuilder()
                    .withFabricVersion(loaderVersion)
                    .build();
            case "forge" -> {
                // Accepts either a bare Forge version or one already joined to the game version.
                // 47.2.0 with game 1.20.1 becomes 1.20.1-47.2.0, while 1.20.1-47.2.0 is used
                // unchanged.
                String fullVersion = loaderVersion.contains("-") ? loaderVersion : gameVersion + "-" + loaderVersion;
                yield new ForgeVersionBuilder()
                        .withForgeVersion(fullVersion)
                        .build();
            }
            case "neoforge" -> new NeoForgeVersionBuilder()
                    .withNeoForgeVersion(loaderVersion)
                    .build();
            default -> null;
        };
    }

    /**
     * Resolution order: the configured path for this major version, then bin/java under JAVA_HOME,
     * then plain java, which the operating system looks up on the PATH when the process starts.
     */
    private String getJavaPath(int version) {
        String path = config.getJavaPaths().getPathForVersion(version);
        if (path != null && !path.isBlank()) return path;
        // Fallback to system java
        String javaHome = System.getenv("JAVA_HOME");
        return javaHome != null ? javaHome + "/bin/java" : "java";
    }

    /**
     * Extracts a valid Minecraft username from an instance name.
     * We take the part after the last '-' as the name, unless it looks like a
     * version number. Falls back to the full name otherwise. Keeps only
     * [a-zA-Z0-9_], truncated to 16 characters, padded with '_' to a minimum
     * of 3. First letter is capitalized.
     */
    public static String toMinecraftUsername(String instanceName) {
        // Take the part after the last '-' if present (strips version prefix)
        String id = instanceName;
        // The check lastDash > 0 ignores a leading dash, so -bob keeps the whole name and becomes
        // Bob. 1.21.10-alice gives Alice. In 1.21.10-0 the suffix is numeric, so the whole name is
        // kept and stripped to 121100. A one-character result like a becomes A__, and an empty one
        // becomes Tester.
        int lastDash = instanceName.lastIndexOf('-');
        if (lastDash > 0) {
            String suffix = instanceName.substring(lastDash + 1);
            // Skip if suffix looks like a version fragment (e.g. "0" in "1.21.10-0")
            if (!suffix.isEmpty() && !suffix.matches("\\d+(\\.\\d+)*")) {
                id = suffix;
            }
        }
        String sanitized = id.replaceAll("[^a-zA-Z0-9_]", "");
        if (sanitized.isEmpty()) sanitized = "Tester";
        sanitized = sanitized.substring(0, 1).toUpperCase() + sanitized.substring(1);
        if (sanitized.length() < 3) sanitized = sanitized + "___".substring(0, 3 - sanitized.length());
        // Truncation comes after capitalising and padding, so a 20-character name keeps its first
        // 16 characters.
        if (sanitized.length() > 16) sanitized = sanitized.substring(0, 16);
        return sanitized;
    }

    private void downloadFile(String url, Path destination) throws IOException, InterruptedException {
        // Creates the parent folder, so a caller can pass a destination in a folder that does not
        // exist yet.
        Files.createDirectories(destination.getParent());
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any status other than 200, including a redirect status, fails. The body stream is closed
        // first so the connection is released.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Failed to download " + url + ": HTTP " + response.statusCode());
        }
        // Written beside the destination first, so a download cut short never stands at the
        // destination, where a cached jar is taken as complete.
        Path part = destination.resolveSibling(destination.getFileName() + ".part");
        try (InputStream is = response.body()) {
            Files.copy(is, part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the .part file no longer exists, so this only removes what a
            // failed copy or move left behind.
            Files.deleteIfExists(part);
        }
    }

    /**
     * Keeps letters, digits, dots, underscores and hyphens; every other character, path separators
     * included, becomes an underscore. A mod name therefore cannot put the file outside the mods
     * folder.
     */
    private static String sanitizeFilename(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
