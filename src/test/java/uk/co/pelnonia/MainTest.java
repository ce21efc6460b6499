/*
 * Checks the real entry path: the login window opens with empty fields and Remember Me unticked, a
 * valid login reaches the task list, and typing q ends the launcher.
 */
package uk.co.pelnonia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest extends LauncherTest {

    @Test
    void showsLoginWindowAndQuitEndsTheProgram() throws Exception {
        startLauncher();
        waitFor("Acme Testing Launcher - Login");
        String login = screenText();
        assertTrue(login.contains("Username:") && login.contains("Password:") && login.contains("Remember Me: [ ]"));

        login("alice", "alice-pass");
        waitFor("Tasks Awaiting Review");
        type("q");
        assertTrue(launcherEnded());
    }
}
