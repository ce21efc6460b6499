/*
 * Builds a full-screen view of one task. It shows header fields from the TaskEntry, then a summary
 * of the testing plan and the artifact list fetched through getSetup(), then buttons that depend
 * on who holds the claim. The fetched setup reaches the button handlers through finalSetup. Claim
 * and unclaim change taskEntry.claimedBy in place, so the caller sees the new state. Claiming
 * clears the instance's artifacts and then downloads only those whose path matches the "file" of a
 * mod with source "build".
 */
package uk.co.pelnonia.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.InstanceManager;
import uk.co.pelnonia.minecraft.ProcessManager;

/**
 * Task detail popup: shows issue info, testing plan summary, artifacts,
 * and action buttons (claim & download, start testing, unclaim, back).
 */
public class TaskDetailScreen {

    private final WindowBasedTextGUI gui;
    private final ApiClient apiClient;
    private final LauncherConfig config;
    private final ProcessManager processManager;
    private final ApiClient.TaskEntry taskEntry;

    public TaskDetailScreen(WindowBasedTextGUI gui, ApiClient apiClient, LauncherConfig config,
                            ProcessManager processManager, ApiClient.TaskEntry taskEntry) {
        this.gui = gui;
        this.apiClient = apiClient;
        this.config = config;
        this.processManager = processManager;
        this.taskEntry = taskEntry;
    }

    public void show() {
        BasicWindow window = new BasicWindow("Task: " + taskEntry.repoName + " #" + taskEntry.issueIid);
        window.setHints(List.of(Window.Hint.EXPANDED));

        Panel mainPanel = new Panel(new LinearLayout(Direction.VERTICAL));

        // Issue info
        mainPanel.addComponent(new Label("Repository: " + taskEntry.repoName));
        mainPanel.addComponent(new Label("Issue #" + taskEntry.issueIid + ": " + taskEntry.issueTitle));
        mainPanel.addComponent(new Label("Claimed By: " + (taskEntry.claimedBy != null ? taskEntry.claimedBy : "Unclaimed")));
        mainPanel.addComponent(new EmptySpace());

        // Load full setup data
        JsonObject setup = null;
        // A failed fetch leaves setup null. The error is shown as a line and the plan and artifact
        // sections are skipped; claiming still works but downloads nothing.
        try {
            setup = apiClient.getSetup(taskEntry.repoName, taskEntry.issueIid);
        } catch (Exception e) {
            mainPanel.addComponent(new Label("Failed to load setup: " + e.getMessage()));
        }

        // testingPlan may be one plan object or an array of them. Each array element is summarized
        // with a blank line after it, and a JSON null plan counts as absent.
        if (setup != null && setup.has("testingPlan") && !setup.get("testingPlan").isJsonNull()) {
            mainPanel.addComponent(new Label("--- Testing Plan ---"));
            JsonElement plan = setup.get("testingPlan");
            if (plan.isJsonObject()) {
                showPlanSummary(mainPanel, plan.getAsJsonObject());
            } else if (plan.isJsonArray()) {
                for (JsonElement env : plan.getAsJsonArray()) {
                    if (env.isJsonObject()) {
                        showPlanSummary(mainPanel, env.getAsJsonObject());
                        mainPanel.addComponent(new EmptySpace());
                    }
                }
            }
        }

        if (setup != null && setup.has("artifacts")) {
            // Expects "artifacts" to be an array of objects with a "name" field; an empty array
            // adds no heading.
            JsonArray artifacts = setup.getAsJsonArray("artifacts");
            if (!artifacts.isEmpty()) {
                mainPanel.addComponent(new Label("--- Artifacts (" + artifacts.size() + ") ---"));
                for (JsonElement a : artifacts) {
                    JsonObject art = a.getAsJsonObject();
                    mainPanel.addComponent(new Label("  " + art.get("name").getAsString()));
                }
            }
        }

        mainPanel.addComponent(new EmptySpace());

        // Action buttons
        Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));

        JsonObject finalSetup = setup;
        // Three cases. An unclaimed task offers Claim & Download. A task claimed by the username
        // stored in the config offers Start Testing and Unclaim. A task claimed by anyone else
        // offers only Back.
        if (taskEntry.claimedBy == null) {
            // Not claimed -- allow claiming
            buttonPanel.addComponent(new Button("Claim & Download", () -> {
                try {
                    JsonObject claimResult = apiClient.claimTask(taskEntry.repoName, taskEntry.issueIid);
                    // A response with an "error" key stops here, before claimedBy is read or
                    // anything is downloaded.
                    if (claimResult.has("error")) {
                        MessageDialog.showMessageDialog(gui, "Error", claimResult.get("error").getAsString(), MessageDialogButton.OK);
                        return;
                    }
                    // Set before downloading, so an exception from downloadArtifacts lands in the
                    // catch below with the entry already marked as claimed.
                    taskEntry.claimedBy = claimResult.get("claimedBy").getAsString();
                    // Download artifacts
                    if (finalSetup != null) {
                        downloadArtifacts(finalSetup);
                    }
                    MessageDialog.showMessageDialog(gui, "Success", "Task claimed and files downloaded.", MessageDialogButton.OK);
                    window.close();
                    // Reopens a new screen for the same entry, which fetches setup again and picks
                    // its buttons from the updated claimedBy. This runs inside the handler, so the
                    // handler returns only when that screen closes.
                    new TaskDetailScreen(gui, apiClient, config, processManager, taskEntry).show();
                } catch (Exception e) {
                    MessageDialog.showMessageDialog(gui, "Error", "Claim failed: " + e.getMessage(), MessageDialogButton.OK);
                }
            }));
        } else {
            String loggedInUser = config.getCredentials().username;
            // Exact string match against the name saved by the login screen; a null stored
            // username never matches.
            if (taskEntry.claimedBy.equals(loggedInUser)) {
                buttonPanel.addComponent(new Button("Start Testing", () -> {
                    window.close();
                    new TestingScreen(gui, apiClient, config, processManager, taskEntry, finalSetup).show();
                }));
                buttonPanel.addComponent(new Button("Unclaim", () -> {
                    try {
                        JsonObject result = apiClient.unclaimTask(taskEntry.repoName, taskEntry.issueIid);
                        // Success is judged by the presence of a "success" key, not its value. The
                        // window then closes back to the caller.
                        if (result.has("success")) {
                            taskEntry.claimedBy = null;
                            window.close();
                        } else {
                            MessageDialog.showMessageDialog(gui, "Error",
                                    result.has("error") ? result.get("error").getAsString() : "Failed",
                                    MessageDialogButton.OK);
                        }
                    } catch (Exception e) {
                        MessageDialog.showMessageDialog(gui, "Error", "Unclaim failed: " + e.getMessage(), MessageDialogButton.OK);
                    }
                }));
            }
        }

        buttonPanel.addComponent(new Button("Back", window::close));
        mainPanel.addComponent(buttonPanel);

        window.setComponent(mainPanel);
        gui.addWindowAndWait(window);
    }

    /**
     * Adds indented lines for whichever of summary, environments and steps are present. Example:
     * an environment object with none of loader, gameVersion, scenarios or mods yields "    -
     * unknown  (0 scenarios, 0 mods)", with a double space where the empty version goes.
     */
    private void showPlanSummary(Panel panel, JsonObject planObj) {
        if (planObj.has("summary")) {
            panel.addComponent(new Label("  Summary: " + truncate(planObj.get("summary").getAsString(), 80)));
        }
        if (planObj.has("environments") && planObj.get("environments").isJsonArray()) {
            JsonArray envs = planObj.getAsJsonArray("environments");
            panel.addComponent(new Label("  Environments: " + envs.size()));
            for (JsonElement e : envs) {
                if (!e.isJsonObject()) continue;
                JsonObject env = e.getAsJsonObject();
                String loader = env.has("loader") ? env.get("loader").getAsString() : "unknown";
                String gameVersion = env.has("gameVersion") ? env.get("gameVersion").getAsString() : "";
                int scenarioCount = env.has("scenarios") && env.get("scenarios").isJsonArray()
                        ? env.getAsJsonArray("scenarios").size() : 0;
                int modCount = env.has("mods") && env.get("mods").isJsonArray()
                        ? env.getAsJsonArray("mods").size() : 0;
                panel.addComponent(new Label("    - " + loader + " " + gameVersion
                        + " (" + scenarioCount + " scenarios, " + modCount + " mods)"));
            }
        }
        if (planObj.has("steps") && planObj.get("steps").isJsonArray()) {
            JsonArray steps = planObj.getAsJsonArray("steps");
            panel.addComponent(new Label("  Steps: " + steps.size()));
        }
    }

    /**
     * Reads environments from the plan object's "environments" field or, when the plan is an
     * array, from the array's elements themselves. show() instead treats array elements as whole
     * plans.
     */
    private void downloadArtifacts(JsonObject setup) throws Exception {
        InstanceManager instanceManager = new InstanceManager(
                apiClient, config, taskEntry.repoName, taskEntry.issueIid);
        // Existing artifacts are cleared first, even when the early return below means nothing new
        // is downloaded.
        instanceManager.clearArtifacts();

        // Only download artifacts referenced by "build" mods
        Set<String> neededFiles = new HashSet<>();
        if (setup.has("testingPlan") && !setup.get("testingPlan").isJsonNull()) {
            JsonElement plan = setup.get("testingPlan");
            JsonArray environments = null;
            if (plan.isJsonObject() && plan.getAsJsonObject().has("environments")) {
                environments = plan.getAsJsonObject().getAsJsonArray("environments");
            } else if (plan.isJsonArray()) {
                environments = plan.getAsJsonArray();
            }
            if (environments != null) {
                for (JsonElement envEl : environments) {
                    if (!envEl.isJsonObject()) continue;
                    JsonObject env = envEl.getAsJsonObject();
                    if (env.has("mods") && env.get("mods").isJsonArray()) {
                        for (JsonElement modEl : env.getAsJsonArray("mods")) {
                            if (!modEl.isJsonObject()) continue;
                            JsonObject mod = modEl.getAsJsonObject();
                            String source = mod.has("source") ? mod.get("source").getAsString() : null;
                            // Example: mods {"source":"build","file":"a.jar"} and
                            // {"source":"x","file":"b.jar"} put only "a.jar" in the set; repeated
                            // files collapse to one entry.
                            if ("build".equals(source)) {
                                String file = mod.has("file") ? mod.get("file").getAsString() : null;
                                if (file != null) neededFiles.add(file);
                            }
                        }
                    }
                }
            }
        }

        // Also returns when no mod asked for a build file, even if artifacts exist.
        if (!setup.has("artifacts") || neededFiles.isEmpty()) return;

        JsonArray artifacts = setup.getAsJsonArray("artifacts");
        for (JsonElement a : artifacts) {
            JsonObject art = a.getAsJsonObject();
            String path = art.get("path").getAsString();
            // An artifact is chosen when its "path" equals a mod's "file"; its "name" is passed
            // along to the download.
            if (neededFiles.contains(path)) {
                String name = art.get("name").getAsString();
                instanceManager.downloadArtifact(path, name);
            }
        }
    }

    /**
     * Cuts strings longer than maxLen to maxLen characters, the last three being the ellipsis. A
     * 100-character summary with maxLen 80 becomes 77 characters plus "...". A string of exactly
     * maxLen is kept whole, and null becomes empty.
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen - 3) + "..." : s;
    }
}
