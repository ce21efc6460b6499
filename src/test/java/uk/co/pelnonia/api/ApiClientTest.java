/*
 * Checks how ApiClient passes on the server's refusals. listTasks and getSetup throw an
 * IOException carrying the server's message, claimTask returns that message in an "error" field,
 * and login gives a failed LoginResult for bad credentials.
 */
package uk.co.pelnonia.api;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import uk.co.pelnonia.LauncherTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApiClientTest extends LauncherTest {

    @Test
    void refusalsComeBackAsErrors() throws Exception {
        ApiClient api = new ApiClient();
        api.setServerUrl(serverUrl);
        assertEquals("Not logged in", assertThrows(IOException.class, api::listTasks).getMessage());
        assertEquals("Not logged in", api.claimTask("pelnonia/example-mod", 12).get("error").getAsString());
        assertEquals(new ApiClient.LoginResult(false, "Invalid username or password"), api.login("nobody", "x"));

        ApiClient alice = apiAs("alice");
        assertEquals("Unknown task", assertThrows(IOException.class, () -> alice.getSetup("pelnonia/example-mod", 99)).getMessage());
        Path destination = TMP.resolve("sources.jar");
        assertThrows(IOException.class, () -> alice.downloadArtifact("pelnonia/example-mod", 12,
                "build/libs/example-mod-1.2.0-sources.jar", destination));
        // A refused download must throw and leave no empty or partial file at the destination.
        assertFalse(Files.exists(destination));
    }
}
