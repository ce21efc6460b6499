/*
 * Checks how ProcessManager builds a client command line from version JSON files, libraries and
 * natives under one directory, and how it reads a process's log. Each launch polls until the
 * process has exited and its log holds output, so each assertion compares the whole printed
 * argument list. The expectations assume a Linux host: a ":" classpath separator, linux OS rules
 * and a shell script as java.
 */
package uk.co.pelnonia.minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Launch rules, with "echo" in place of java so that the log holds the command line.
 */
class ProcessManagerTest {

    @TempDir
    Path dir;

    private final ProcessManager processManager = new ProcessManager();

    private String launchLog() throws Exception {
        Path instance = Files.createDirectories(dir.resolve("instance"));
        // The instance folder is the game directory, and dir holds the version JSONs, libraries,
        // natives and assets.
        processManager.startClient("client", instance, dir, "echo", "1.20.1", "Steve");
        Path log = processManager.getLogFile("client");
        // Waits at most 100 × 50 ms = 5 s; on timeout the log is read as it is, and the assertion
        // shows what arrived.
        for (int i = 0; i < 100 && (processManager.isRunning("client") || Files.size(log) == 0); i++) Thread.sleep(50);
        return Files.readString(log).trim();
    }

    private Path library(String path) throws IOException {
        // Creates an empty file under dir/libraries at a library's Maven-style path.
        Path file = dir.resolve("libraries").resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "");
    }

    @Test
    void loaderVersionInheritsParentLibrariesArgumentsAndGameJar() throws Exception {
        // Parent version: a.jar is kept. b.jar falls to its disallow rule for linux, and m.jar,
        // for which no file exists, is left out. The windows and custom-resolution arguments fail
        // their rules, and --demo, with an empty rule list, is dropped.
        Files.writeString(dir.resolve("1.20.1.json"), """
            {"assetIndex": {"id": "5"}, "mainClass": "net.minecraft.client.main.Main",
             "libraries": [
               {"downloads": {"artifact": {"path": "com/a/a.jar"}}},
               {"downloads": {"artifact": {"path": "com/b/b.jar"}}, "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "linux"}}]},
               {"downloads": {"artifact": {"path": "com/missing/m.jar"}}}],
             "arguments": {
               "jvm": ["-Djava.library.path=${natives_directory}", {"rules": [{"action": "allow", "os": {"name": "windows"}}], "value": "-Dwindows"},
                       {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}], "value": "-Dfeature"},
                       "-cp", "${classpath}"],
               "game": ["--username", "${auth_player_name}", "--assetIndex", "${assets_index_name}",
                        "--gameDir", "${game_directory}", "${unknown}", {"rules": [], "value": "--demo"}]}}
            """);
        // Loader version: it inherits from 1.20.1, names its library only by Maven coordinates,
        // adds one jvm argument, and its mainClass replaces the parent's.
        Files.writeString(dir.resolve("fabric-loader-0.15.11-1.20.1.json"), """
            {"id": "fabric-loader-0.15.11-1.20.1", "inheritsFrom": "1.20.1", "mainClass": "net.fabricmc.loader.Main",
             "libraries": [{"name": "net.fabricmc:fabric-loader:0.15.11"}],
             "arguments": {"jvm": ["-Dversion=${version_name}"]}}
            """);
        Path a = library("com/a/a.jar");
        library("com/b/b.jar");
        // Coordinates group:artifact:version map to
        // group/with/slashes/artifact/version/artifact-version.jar.
        Path loader = library("net/fabricmc/fabric-loader/0.15.11/fabric-loader-0.15.11.jar");
        // The game jar on the classpath is the parent's 1.20.1.jar; no jar exists under the
        // loader's id.
        Path gameJar = Files.writeString(dir.resolve("1.20.1.jar"), "");

        String log = launchLog();
        // Classpath order is parent libraries, then loader libraries, then the game jar.
        String classpath = String.join(":", a.toString(), loader.toString(), gameJar.toString());
        // -Djava.library.path appears twice though the JSON has it once. Parent jvm arguments
        // precede the loader's, ${version_name} is the loader's id, ${assets_index_name} is the
        // parent's assetIndex id, and ${unknown} stays as written.
        assertEquals("-Djava.library.path=" + dir.resolve("natives") + " -Djava.library.path=" + dir.resolve("natives") + " -cp " + classpath
                + " -Dversion=fabric-loader-0.15.11-1.20.1 net.fabricmc.loader.Main --username Steve --assetIndex 5"
                + " --gameDir " + dir.resolve("instance") + " ${unknown}", log);
    }

    @Test
    void versionWithoutArgumentsGetsDefaultsAndMissingJsonFails() throws Exception {
        // With no 1.20.1.json in dir, the launch must fail with an IOException.
        assertThrows(IOException.class, () -> launchLog());

        // With no arguments object the default list is used, and "assets" supplies the asset index
        // name when assetIndex is absent.
        Files.writeString(dir.resolve("1.20.1.json"), "{\"mainClass\": \"standin.MinecraftClient\", \"assets\": \"legacy-1\"}");
        // Without a 1.20.1.jar, client.jar in dir serves as the game jar.
        Path clientJar = Files.writeString(dir.resolve("client.jar"), "");
        String log = launchLog();
        assertEquals("-Djava.library.path=" + dir.resolve("natives") + " -cp " + clientJar
                + " standin.MinecraftClient --username Steve --version 1.20.1 --gameDir " + dir.resolve("instance")
                + " --assetsDir " + dir.resolve("assets") + " --assetIndex legacy-1 --accessToken 0 --userType legacy", log);
    }

    @Test
    void lastLogLineSkipsBlankLinesAndLineEndings() throws Exception {
        // The script prints "first", a line of 600 zeros, "last line" ending in CRLF, an empty
        // line and a line of two spaces.
        Path fakeJava = Files.writeString(dir.resolve("fake-java"),
                "#!/bin/sh\nprintf 'first\\n%0600d\\nlast line\\r\\n\\n  \\n' 0\n");
        assertTrue(fakeJava.toFile().setExecutable(true));
        Files.writeString(dir.resolve("minecraft_server.1.20.1.jar"), "");

        processManager.startServer("server", dir, fakeJava.toString());
        // The two-space line arriving means all the output has been captured.
        for (int i = 0; i < 100 && !processManager.getFullLog("server").endsWith("  \n"); i++) Thread.sleep(50);
        // Blank and whitespace-only lines are skipped and the trailing \r is stripped.
        assertEquals("last line", processManager.getLastLogLine("server"));
        // Unknown process names give an empty last line and a placeholder log rather than an
        // exception.
        assertEquals("", processManager.getLastLogLine("unknown"));
        assertEquals("(no log available)", processManager.getFullLog("unknown"));
    }
}
