/*
 * Stand-in for the FlowUpdater library (fr.flowarg:flowupdater), which no registry here serves.
 * It cannot download the game, so update() reports its steps and leaves in the directory what
 * ProcessManager.startClient reads: a version JSON named after the game version and a client.jar
 * that holds the stand-in game client (standin.MinecraftClient).
 */
package fr.flowarg.flowupdater;

import com.google.gson.JsonObject;

import fr.flowarg.flowupdater.download.DownloadList;
import fr.flowarg.flowupdater.download.IProgressCallback;
import fr.flowarg.flowupdater.download.Step;
import fr.flowarg.flowupdater.versions.IModLoaderVersion;
import fr.flowarg.flowupdater.versions.VanillaVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import standin.MinecraftClient;

public class FlowUpdater {

    private static final String CLIENT_CLASS = MinecraftClient.class.getName().replace('.', '/') + ".class";

    private final VanillaVersion vanillaVersion;
    private final IProgressCallback callback;
    private final IModLoaderVersion modLoaderVersion;

    private FlowUpdater(VanillaVersion vanillaVersion, IProgressCallback callback, IModLoaderVersion modLoaderVersion) {
        this.vanillaVersion = vanillaVersion;
        this.callback = callback;
        this.modLoaderVersion = modLoaderVersion;
    }

    public void update(Path dir) throws IOException {
        callback.step(Step.READ);
        Files.createDirectories(dir);
        JsonObject assetIndex = new JsonObject();
        assetIndex.addProperty("id", vanillaVersion.getName());
        JsonObject versionJson = new JsonObject();
        versionJson.addProperty("id", vanillaVersion.getName());
        versionJson.addProperty("mainClass", MinecraftClient.class.getName());
        versionJson.add("assetIndex", assetIndex);
        Files.writeString(dir.resolve(vanillaVersion.getName() + ".json"), versionJson.toString());

        callback.step(Step.DL_LIBS);
        try (InputStream in = MinecraftClient.class.getResourceAsStream("/" + CLIENT_CLASS);
             JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("client.jar")))) {
            jar.putNextEntry(new JarEntry(CLIENT_CLASS));
            in.transferTo(jar);
        }
        // This stub always reports one file out of one, whatever it wrote, while the library
        // reports the real counts of the files it downloads.
        callback.update(new DownloadList.DownloadInfo(1, 1));
        callback.step(Step.DL_ASSETS);
        callback.step(Step.EXTRACT_NATIVES);
        if (modLoaderVersion != null) callback.step(Step.MOD_LOADER);
        callback.step(Step.END);
    }

    public static class FlowUpdaterBuilder {
        private VanillaVersion vanillaVersion;
        private IProgressCallback callback;
        private IModLoaderVersion modLoaderVersion;

        public FlowUpdaterBuilder withVanillaVersion(VanillaVersion vanillaVersion) {
            this.vanillaVersion = vanillaVersion;
            return this;
        }

        public FlowUpdaterBuilder withProgressCallback(IProgressCallback callback) {
            this.callback = callback;
            return this;
        }

        public FlowUpdaterBuilder withModLoaderVersion(IModLoaderVersion modLoaderVersion) {
            this.modLoaderVersion = modLoaderVersion;
            return this;
        }

        public FlowUpdater build() {
            return new FlowUpdater(vanillaVersion, callback, modLoaderVersion);
        }
    }
}
