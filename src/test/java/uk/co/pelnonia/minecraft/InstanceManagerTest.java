/*
 * Exercises InstanceManager's static helpers and its client setup. The helpers cover how a
 * Minecraft user name is made from an instance name and how cache and instance folders resolve.
 * The setup test checks the status messages reported while FlowUpdater installs a client, and how
 * mods listed in an environment JSON reach the instance. The setup test's steps share one
 * InstanceManager and one instance folder, so they depend on running in this order.
 */
package uk.co.pelnonia.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelnonia.LauncherTest;
import uk.co.pelnonia.config.LauncherConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InstanceManagerTest extends LauncherTest {

    @Test
    void usernameIsTheLastNamePartCleanedAndSized() {
        // Minecraft names must be 3 to 16 letters, digits or underscores, and the cases below
        // check each limit; here the part after the last hyphen becomes "Player".
        assertEquals("Player", InstanceManager.toMinecraftUsername("vanilla-1.20.1-player"));
        // Here the expected name keeps the letters and digits of every part and drops the dots and
        // hyphens, giving "Fabric121100".
        assertEquals("Fabric121100", InstanceManager.toMinecraftUsername("fabric-1.21.10-0"));
        // A one-letter name is padded with underscores up to the three-character minimum.
        assertEquals("X__", InstanceManager.toMinecraftUsername("x"));
        // A name with no usable characters falls back to "Tester".
        assertEquals("Tester", InstanceManager.toMinecraftUsername("-!!"));
        // Longer names are cut to the first 16 characters.
        assertEquals("Averyveryverylon", InstanceManager.toMinecraftUsername("averyveryverylongname"));
    }

    @Test
    void cacheAndInstanceFoldersStayInsideTheirRoots() {
        // A blank loader version becomes "latest" and the loader name is lower-cased, under
        // HOME/minecraft as an absolute, normalized path.
        assertEquals(HOME.resolve("minecraft").resolve("fabric-latest-1.20.1").toAbsolutePath().normalize(),
                InstanceManager.getCacheDir("1.20.1", "Fabric", " "));
        // With no loader, the loader version is ignored and only "vanilla-<version>" is used.
        assertEquals("vanilla-1.20.1", InstanceManager.getCacheDir("1.20.1", null, "0.15").getFileName().toString());
        // No API client is needed for path checks, so null is passed.
        InstanceManager im = new InstanceManager(null, new LauncherConfig(), "repo", 3);
        // A name that climbs out of the instances root with ".." is rejected rather than resolved.
        assertThrows(IllegalArgumentException.class, () -> im.getInstanceDir("../escape"));
    }

    @Test
    void clientSetupReportsFlowUpdaterStepsAndModsFallBackToDownload() throws Exception {
        // One mod built by the task, one entry without any download source, and one entry that is
        // not an object; only the first may end up in mods.
        JsonObject env = new Gson().fromJson("""
            {"mods": [{"name": "Example", "source": "build", "file": "build/libs/example-mod-1.2.0.jar"},
                      {"name": "No url"}, "not a mod"]}""", JsonObject.class);
        InstanceManager im = new InstanceManager(apiAs("alice"), new LauncherConfig(), "pelnonia/example-mod", 12);
        List<String> status = new ArrayList<>();
        im.setStatusCallback(status::add);

        // The result is expected to be the installed loader version.
        assertEquals("0.15.11", im.setupInstance("client", "client", "1.20.1", "fabric", "0.15.11", env));
        // Each FlowUpdater step becomes one message in the order update() reports it, and a
        // progress update becomes a count with a percentage.
        assertEquals(List.of("Preparing Minecraft 1.20.1 + fabric...", "Reading version info...",
                "Downloading libraries...", "Downloading: 1/1 files (100%)", "Downloading assets...",
                "Extracting natives...", "Installing fabric...", "Minecraft install complete."), status);
        // The instance records in .cache-path which shared cache folder holds its game files.
        assertEquals(InstanceManager.getCacheDir("1.20.1", "fabric", "0.15.11").toString(),
                Files.readString(im.getInstanceDir("client").resolve(".cache-path")));

        // The built mod must land both in the instance's mods folder and in the shared artifacts
        // folder, and nothing else may be added.
        im.copyArtifactsAndMods("client", env);
        Path mods = im.getInstanceDir("client").resolve("mods");
        assertFile(mods.resolve("example-mod-1.2.0.jar"));
        assertFile(im.getBaseDir().resolve("artifacts").resolve("example-mod-1.2.0.jar"));
        try (var files = Files.list(mods)) {
            assertEquals(1, files.count());
        }
        // An artifact path the task does not list must fail.
        assertThrows(Exception.class, () -> im.downloadArtifact("build/libs/unknown.jar", "unknown.jar"));

        // A registered mod whose download is cut short leaves no jar behind.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // Declaring 1000 bytes but sending 2 before closing makes the body end early on the
            // client side.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write("PK".getBytes());
            exchange.close();
        });
        cut.start();
        try {
            JsonObject cutEnv = new Gson().fromJson("{\"mods\": [{\"name\": \"Cut\", \"downloadUrl\": \"http://127.0.0.1:"
                    + cut.getAddress().getPort() + "/cut.jar\"}]}", JsonObject.class);
            // The truncated body must surface as an IOException.
            assertThrows(IOException.class, () -> im.copyArtifactsAndMods("client", cutEnv));
        } finally {
            cut.stop(0);
        }
        // The partial cut.jar must be gone, leaving only the jar copied before.
        try (var files = Files.list(mods)) {
            assertEquals(List.of(mods.resolve("example-mod-1.2.0.jar")), files.toList());
        }
    }
}
