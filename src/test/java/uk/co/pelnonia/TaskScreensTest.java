/*
 * Drives the screens reached from login: the task list, settings and task detail. Each test starts
 * the launcher against the seeded TaskServer and checks the drawn text and the files written to
 * the launcher home. Some tests claim tasks through a second ApiClient session to act as another
 * tester, or stop the server partway through to check how connection failures are shown.
 */
package uk.co.pelnonia;

import com.googlecode.lanterna.input.KeyType;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.ProcessManager;
import uk.co.pelnonia.ui.TaskListScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login, task list, settings and task detail jobs, run through the launcher's screens. */
class TaskScreensTest extends LauncherTest {

    /**
     * Returns the first screen row that contains the text, or "" if none does, so a contains check
     * on a missing row fails instead of throwing.
     */
    private String line(String containing) {
        return screenText().lines().filter(l -> l.contains(containing)).findFirst().orElse("");
    }

    @Test
    void loginChecksFieldsAndServerThenSavesAndRefillsCredentials() throws Exception {
        startLauncher();
        press("Login");
        waitFor("All fields are required.");
        key(KeyType.Enter);
        key(KeyType.Tab);

        login("alice", "wrong");
        waitFor("Login Failed");
        waitFor("Invalid username or password");
        key(KeyType.Enter);
        // A refused login must not save the username.
        assertFalse(Files.readString(HOME.resolve("credentials.json")).contains("alice"));

        // Goes back to the password field; the five Backspaces erase "wrong", which has five
        // letters.
        key(KeyType.ReverseTab);
        key(KeyType.ReverseTab);
        for (int i = 0; i < 5; i++) key(KeyType.Backspace);
        type("alice-pass");
        // Tab and then space tick Remember Me, which the saved file records as rememberMe true.
        key(KeyType.Tab);
        type(" ");
        press("Login");
        waitFor("Tasks Awaiting Review");
        String saved = Files.readString(HOME.resolve("credentials.json"));
        assertTrue(saved.contains("\"username\": \"alice\"") && saved.contains("\"password\": \"alice-pass\"")
                && saved.contains("\"rememberMe\": true") && saved.contains(serverUrl), saved);
        type("q");
        assertTrue(launcherEnded());

        // With the server stopped, the saved credentials must still fill the form. The
        // ten-character password shows as ten asterisks, and only the login itself fails.
        server.stop(0);
        startLauncher();
        waitFor("Remember Me: [x]");
        assertTrue(line("Username:").contains("alice") && line("Password:").contains("**********"));
        press("Login");
        waitFor("Connection failed");
    }

    @Test
    void taskListShowsTasksAndRefreshes() throws Exception {
        startAndLogin("alice", "alice-pass");
        assertTrue(line("Add a copper golem").contains("pelnonia/example-mod   12"));
        assertTrue(line("Fix the recipe book crash").contains("bob"));
        assertFalse(line("Faster hoppers").contains("bob"));

        // A second session claims a task, and "r" must redraw the list with that claim.
        apiAs("bob").claimTask("pelnonia/fabric-tweaks", 7);
        type("r");
        waitUntil(() -> line("Faster hoppers").contains("bob"), "refresh did not show bob's claim");

        server.stop(0);
        // The server is down, so the uppercase refresh must show the connection error that
        // ApiClient builds from serverUrl.
        type("R");
        waitFor("Failed to load tasks: The task server at " + serverUrl + " cannot be reached");
        key(KeyType.Enter);
        type("q");
        assertTrue(launcherEnded());

        // A first load that fails leaves an empty list, where Enter opens nothing.
        ApiClient api = new ApiClient();
        api.setServerUrl(serverUrl);
        // The server is still stopped, so the screen's first load fails.
        start(gui -> new TaskListScreen(gui, api, new LauncherConfig(), new ProcessManager()).show());
        waitFor("Failed to load tasks");
        key(KeyType.Enter);
        waitUntil(() -> !screenText().contains("Failed") && screenText().contains("Tasks Awaiting Review"), "no task list");
        // A second Enter on the empty list opens nothing, so q still ends the launcher.
        key(KeyType.Enter);
        type("q");
        assertTrue(launcherEnded());
    }

    @Test
    void settingsSaveWritesJavaPathsAndCancelWritesNothing() throws Exception {
        startAndLogin("alice", "alice-pass");
        Path configFile = HOME.resolve("config.json");
        String before = Files.readString(configFile);

        type("s");
        waitFor("Java 8 path:");
        type("/opt/java8");
        press("Cancel");
        waitFor("Tasks Awaiting Review");
        // Cancel must leave config.json exactly as it was.
        assertEquals(before, Files.readString(configFile));

        type("s");
        waitFor("Java 8 path:");
        // The padding around the path is trimmed before saving, and the java17 path written in
        // setup is kept.
        type(" /opt/java8 ");
        press("Save");
        waitFor("Java paths saved.");
        key(KeyType.Enter);
        String saved = Files.readString(configFile);
        assertTrue(saved.contains("\"java8\": \"/opt/java8\"") && saved.contains(System.getProperty("java.home")), saved);
    }

    @Test
    void taskDetailShowsPlanSummaryAndArtifacts() {
        startAndLogin("alice", "alice-pass");
        openTask(0);
        String detail = screenText();
        // The first seeded task's repository, issue, plan summary, environments and artifacts, as
        // the detail screen draws them.
        for (String shown : new String[]{"Repository: pelnonia/example-mod",
                "Issue #12: Add a copper golem that sorts items into chests", "Claimed By: Unclaimed",
                "Summary: Check that the copper golem spawns", "Environments: 1",
                "- unknown 1.20.1 (2 scenarios, 2 mods)", "Steps: 3", "--- Artifacts (2) ---",
                "example-mod-1.2.0-sources.jar", "<Claim & Download>"}) {
            assertTrue(detail.contains(shown), shown + " missing in\n" + detail);
        }
    }

    @Test
    void claimDownloadsBuildArtifactsAndUnclaimReleases() throws Exception {
        startAndLogin("alice", "alice-pass");
        openTask(0);
        press("Claim & Download");
        waitFor("Task claimed and files downloaded.");
        key(KeyType.Enter);
        waitFor("<Start Testing>");
        assertTrue(screenText().contains("Claimed By: alice"));
        Path artifacts = TMP.resolve("PelnoNiaModTesting_12").resolve("artifacts");
        assertEquals("Placeholder for example-mod-1.2.0.jar, served by the task server stand-in.\n",
                Files.readString(artifacts.resolve("example-mod-1.2.0.jar")));
        // Only some artifacts are downloaded: the sources jar listed on the detail screen is not
        // written.
        assertFalse(Files.exists(artifacts.resolve("example-mod-1.2.0-sources.jar")));
        // A second session must see the claim on the server.
        assertEquals("alice", apiAs("bob").listTasks().get(0).claimedBy);

        press("Unclaim");
        waitFor("Tasks Awaiting Review");
        assertNull(apiAs("bob").listTasks().get(0).claimedBy);
    }

    @Test
    void othersClaimsLeaveOnlyBackOrTheServersError() throws Exception {
        startAndLogin("alice", "alice-pass");
        openTask(2);
        String detail = screenText();
        // A task already claimed by another user offers only Back.
        assertTrue(detail.contains("Claimed By: bob") && detail.contains("< Back >"));
        assertFalse(detail.contains("Claim & Download") || detail.contains("Start Testing") || detail.contains("Unclaim"));
        press("Back");
        waitFor("Tasks Awaiting Review");

        openTask(1);
        ApiClient bob = apiAs("bob");
        // The claim is made after the detail screen opened, so the screen still offers Claim &
        // Download, and pressing it must show the server's refusal.
        bob.claimTask("pelnonia/fabric-tweaks", 7);
        press("Claim & Download");
        waitFor("Task is already claimed by bob");
    }
}
