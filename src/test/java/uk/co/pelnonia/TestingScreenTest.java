/*
 * Covers the testing screen, reached after claiming a task: setting results and feedback,
 * submitting them, unclaiming, and starting, commanding and stopping server and client instances.
 * Most tests go through the real login and claim flow. testingPlanGivesInstanceRowsAndScenarios
 * instead builds a TestingScreen directly from handwritten setup JSON, to check how a plan becomes
 * instance rows and scenario buttons. running looks through this JVM's child processes to check
 * whether an instance's process is still alive.
 */
package uk.co.pelnonia;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.ProcessManager;
import uk.co.pelnonia.ui.TestingScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The testing screen's jobs: results and submit, unclaim, and the instances of a task. */
class TestingScreenTest extends LauncherTest {

    /**
     * Label of the first seeded scenario; it is used both as a button label and in the submitted
     * report.
     */
    private static final String GOLEM_SPAWNS = "[vanilla 1.20.1] Golem spawns";

    private void claimAndStartTesting(int row) {
        startAndLogin("alice", "alice-pass");
        openTask(row);
        press("Claim & Download");
        waitFor("Task claimed and files downloaded.");
        key(KeyType.Enter);
        press("Start Testing");
        waitFor("--- Testing Scenarios ---");
    }

    /** Whether a process started by this test still runs with this text in its arguments. */
    private static boolean running(String argument) {
        // Matches any live child process of this JVM whose arguments, joined with spaces, contain
        // the text. If the arguments are unavailable, they count as empty and do not match.
        return ProcessHandle.current().descendants().anyMatch(p -> p.isAlive()
                && String.join(" ", p.info().arguments().orElse(new String[0])).contains(argument));
    }

    @Test
    void submitNeedsEveryResultAndFeedbackOnFailuresThenSendsThem() throws Exception {
        claimAndStartTesting(0);
        press("Submit Results");
        // Submitting with no results set must be refused.
        waitFor("Please set Pass or Fail for every scenario.");
        key(KeyType.Enter);

        press(GOLEM_SPAWNS);
        waitFor("--- Steps ---");
        assertTrue(screenText().contains("2. Place a copper block on a carved pumpkin"));
        press("Fail");
        press("Save & Back");
        waitFor("[FAIL] <" + GOLEM_SPAWNS);
        press("[vanilla 1.20.1] Golem sorts");
        waitFor("2. WATCH THE GOLEM");
        // Ctrl+P marks the scenario as passed, and Escape goes back to the list with that result
        // kept, as the [PASS] row shows.
        terminal.addInput(new KeyStroke('p', true, false));
        key(KeyType.Escape);
        waitFor("[PASS] <[vanilla 1.20.1] Golem sorts");

        press("Submit Results");
        waitFor("Feedback is required for failed scenario: " + GOLEM_SPAWNS);
        key(KeyType.Enter);
        press(GOLEM_SPAWNS);
        waitFor("--- Steps ---");
        // After Ctrl+Space, the typed text ends up as the failed scenario's feedback with its
        // padding trimmed, as the printed report below shows.
        terminal.addInput(new KeyStroke(' ', true, false));
        type("  No golem appeared ");
        key(KeyType.Escape);
        waitFor("Submit Results");

        // System.out is swapped for a stream that copies every write into a buffer and still
        // echoes it, so the report printed during submit can be checked.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // PrintStream's print methods reach this override through their internal writers, so
        // overriding only this method captures all printed text.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void write(byte[] buf, int off, int len) {
                printed.write(buf, off, len);
                stdout.write(buf, off, len);
            }
        });
        try {
            press("Submit Results");
            waitFor("Feedback submitted. Changes requested.");
        } finally {
            // The original stream is restored even when the wait fails.
            System.setOut(stdout);
        }
        // The report has a header line, then one "## label: RESULT" line per scenario, with
        // feedback on the next line and a blank line between scenarios.
        assertTrue(printed.toString().contains("Feedback on pelnonia/example-mod #12 from alice: fail\n"
                + "## " + GOLEM_SPAWNS + ": FAIL\nNo golem appeared\n\n## [vanilla 1.20.1] Golem sorts: PASS\n"),
                printed.toString());
        key(KeyType.Enter);
        waitFor("Tasks Awaiting Review");
        // After the submit, the task no longer appears in the list.
        assertFalse(screenText().contains("Add a copper golem"));
    }

    @Test
    void unclaimOnTestingScreenReleasesTask() throws Exception {
        claimAndStartTesting(0);
        press("Unclaim");
        waitFor("Tasks Awaiting Review");
        assertNull(apiAs("bob").listTasks().get(0).claimedBy);
    }

    @Test
    void serverInstanceStartsTakesCommandsShowsLogAndStops() throws Exception {
        // The locally built jar is placed in the launcher's cache for vanilla-1.20.1 as
        // server.jar, for the server instance to run.
        Path cache = HOME.resolve("minecraft").resolve("vanilla-1.20.1");
        Files.createDirectories(cache);
        Files.copy(Path.of("target/pelnonia-launcher-1.0-mcserver.jar"), cache.resolve("server.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        claimAndStartTesting(0);
        Path dir = TMP.resolve("PelnoNiaModTesting_12").resolve("vanilla-1.20.1-server");

        press("Start");
        waitFor("vanilla-1.20.1-server (server) [Running]");
        waitFor("> [Server] Done! Type a command, or stop");
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("motd=Review server\ngamemode=creative\n"));
        assertTrue(Files.readString(dir.resolve("ops.json")).contains("\"name\": \"Player\""));
        assertEquals("eula=true\n", Files.readString(dir.resolve("eula.txt")));
        assertFile(dir.resolve("mods").resolve("example-mod-1.2.0.jar"));
        // The library mod is saved under a different file name from the one it is served as.
        assertEquals("Placeholder for library-mod-3.1.jar, served by the task server stand-in.\n",
                Files.readString(dir.resolve("mods").resolve("Library_Mod.jar")));

        press("Op All");
        waitFor("> [Server] Made Player server operators");
        press("Log");
        waitFor("Log: vanilla-1.20.1-server");
        assertTrue(screenText().contains("[Server] Operators in ops.json: Player"));
        press("Refresh");
        press("Copy");
        // Copy is expected to report a failure here; Enter dismisses the message.
        waitFor("Copy failed");
        key(KeyType.Enter);
        press("Close");

        press("Kill");
        waitFor("vanilla-1.20.1-server (server) [Stopped]");
        waitUntil(() -> !running("server.jar"), "server still running");

        // eula.txt is removed, and starting again must not re-create it: an existing instance
        // directory is not set up a second time.
        Files.delete(dir.resolve("eula.txt"));
        press("Start");
        waitFor("vanilla-1.20.1-server (server) [Running]");
        assertFalse(Files.exists(dir.resolve("eula.txt")), "set up again");
        assertTrue(running("server.jar"));
        press("Back");
        waitFor("Tasks Awaiting Review");
        // Back must stop the server that is still running.
        waitUntil(() -> !running("server.jar"), "Back left the server running");
    }

    @Test
    void testingPlanGivesInstanceRowsAndScenarios() throws Exception {
        // The plan covers several cases: a named environment without scenarios, an environment
        // with no loader, which shows as vanilla, forge without a gameVersion, which shows 1.21.4,
        // instances without an id or type, a scenario without a name, and a step that is not a
        // string.
        JsonObject setup = new Gson().fromJson("""
            {"testingPlan": {"environments": [
              {"name": "custom-host", "type": "server"},
              {"loader": "fabric", "gameVersion": "1.21.1", "scenarios": [
                {"name": "Join", "instances": [{"id": "host", "type": "server"}, {"id": "p1"}, {"type": "client"}]},
                {"instances": [{"id": "host", "type": "client"}], "steps": ["`/op` _me_", {"not": "a step"}]}]},
              {"gameVersion": "1.21.4", "scenarios": [{"name": "Solo", "instances": [{"type": "client"}]}]},
              {"loader": "forge"}]}}""", JsonObject.class);
        start(gui -> showTestingScreen(gui, setup));
        waitFor("--- Testing Scenarios ---");
        String screen = screenText();
        for (String shown : new String[]{"custom-host (server)", "fabric-1.21.1-host (server)", "fabric-1.21.1-p1 (client)",
                "fabric-1.21.1-client (client)", "vanilla-1.21.4 (client)", "forge-1.21.4 (client)",
                "[ ] <[fabric 1.21.1] Join>", "[ ] <[vanilla 1.21.4] Solo>"}) {
            assertTrue(screen.contains(shown), shown + " missing in\n" + screen);
        }
        // The unnamed scenario is labeled "[fabric 1.21.1] Test". Its Markdown marks are stripped,
        // and the non-string step is skipped, so only step 1 is shown.
        press("[fabric 1.21.1] Test");
        waitFor("Uses: fabric-1.21.1-host (client)");
        assertTrue(screenText().contains("1. /op me") && !screenText().contains("2."));
        key(KeyType.Escape);
        press("Back");
        assertTrue(launcherEnded());

        // testingPlan is also accepted as a bare array of environments.
        JsonObject bareArray = new Gson().fromJson("""
            {"testingPlan": [{"gameVersion": "1.20.4", "scenarios": [{"name": "Solo"}]}]}""", JsonObject.class);
        start(gui -> showTestingScreen(gui, bareArray));
        waitFor("[ ] <[vanilla 1.20.4] Solo>");
        press("Back");
        assertTrue(launcherEnded());

        // A null setup gives a single General scenario with one default step.
        start(gui -> showTestingScreen(gui, null));
        waitFor("[ ] <General>");
        press("General");
        waitFor("1. Follow the testing plan and verify the changes work correctly.");
    }

    private static void showTestingScreen(MultiWindowTextGUI gui, JsonObject setup) {
        // The screen needs only the repository name and issue number of the task.
        ApiClient.TaskEntry task = new ApiClient.TaskEntry();
        task.repoName = "pelnonia/plan";
        task.issueIid = 99;
        new TestingScreen(gui, new ApiClient(), new LauncherConfig(), new ProcessManager(), task, setup).show();
    }

    @Test
    void clientInstanceInstallsThroughFlowUpdaterAndLaunches() throws Exception {
        // Row 1 is the fabric task with issue 7, whose client instance is installed and started.
        claimAndStartTesting(1);
        press("Start");
        waitFor("fabric-1.20.1 (client) [Running]");
        waitFor("> Stand-in client started as Fabric1201 in ");
        Path instance = TMP.resolve("PelnoNiaModTesting_7").resolve("fabric-1.20.1");
        assertTrue(Files.readString(instance.resolve("latest.log")).contains("Stand-in client started as Fabric1201 in " + instance));
        // The loader's files are cached under a directory named from the loader version and the
        // game version.
        Path cache = HOME.resolve("minecraft").resolve("fabric-0.15.11-1.20.1");
        assertFile(cache.resolve("1.20.1.json"));
        assertFile(cache.resolve("client.jar"));
        assertFile(instance.resolve("mods").resolve("fabric-tweaks-0.4.0.jar"));
    }
}
