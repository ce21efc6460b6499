/*
 * Runs the terminal testing workflow for one claimed task. It reads the task's testingPlan JSON
 * into launchable instances and pass/fail scenarios, shows them in a Lanterna window, and sends
 * the combined verdict back through the API client. show() must run first, because it fills the
 * instance list and instance manager that the instance rows, the start logic and the ops.json
 * writer all read. Each window, main or per-scenario, gets its own instance rows and a background
 * thread that refreshes them once a second until that window closes. Scenario windows write into
 * shared ScenarioState objects, which Submit Results checks and joins into one report.
 */
package uk.co.pelnonia.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.InstanceManager;
import uk.co.pelnonia.minecraft.ProcessManager;

public class TestingScreen {
    private final WindowBasedTextGUI gui;
    private final ApiClient apiClient;
    private final LauncherConfig config;
    private final ProcessManager processManager;
    /**
     * Identifies the task: repoName and issueIid key every API call and the instance manager,
     * while issueTitle is only displayed.
     */
    private final ApiClient.TaskEntry taskEntry;
    /**
     * Task setup payload whose testingPlan member drives both instance and scenario parsing; when
     * it is null both parsers return empty lists.
     */
    private final JsonObject setup;

    /**
     * Filled by show(); every instance row, start action and ops.json write reads it, so none of
     * those may run before show().
     */
    private List<InstanceInfo> instances;
    /**
     * Scoped to this task's repo and issue; built in show() and used to set up, refill and locate
     * instance directories.
     */
    private InstanceManager im;

    public TestingScreen(WindowBasedTextGUI gui, ApiClient apiClient, LauncherConfig config,
                         ProcessManager processManager, ApiClient.TaskEntry taskEntry, JsonObject setup) {
        this.gui = gui;
        this.apiClient = apiClient;
        this.config = config;
        this.processManager = processManager;
        this.taskEntry = taskEntry;
        this.setup = setup;
    }

    public void show() {
        // Parsed before any window exists because addInstanceControls iterates this list for every
        // window it builds.
        instances = parseInstances();
        im = new InstanceManager(apiClient, config, taskEntry.repoName, taskEntry.issueIid);

        BasicWindow window = new BasicWindow(
            "Testing: " + taskEntry.repoName + " #" + taskEntry.issueIid);
        window.setHints(List.of(Window.Hint.EXPANDED));

        Panel mainPanel = new Panel(new LinearLayout(Direction.VERTICAL));
        mainPanel.addComponent(new Label("Issue: " + taskEntry.issueTitle));
        mainPanel.addComponent(new EmptySpace());

        // Stops this window's refresh thread once addWindowAndWait returns; each scenario window
        // uses its own flag.
        AtomicBoolean screenOpen = new AtomicBoolean(true);

        // --- Instances (shared across all scenarios) ---
        mainPanel.addComponent(new Label("--- Instances ---"));
        addInstanceControls(mainPanel, screenOpen);

        mainPanel.addComponent(new EmptySpace());

        // --- Scenarios (each gets its own screen) ---
        mainPanel.addComponent(new Label("--- Testing Scenarios ---"));

        List<ScenarioEntry> scenarios = parseScenarios();
        List<ScenarioState> scenarioStates = new ArrayList<>();

        // With no scenarios in the plan, a single General entry with one fixed step is shown
        // instead, so Submit still needs one Pass or Fail.
        if (scenarios.isEmpty()) {
            ScenarioState state = new ScenarioState("General");
            scenarioStates.add(state);
            Panel row = new Panel(new LinearLayout(Direction.HORIZONTAL));
            row.addComponent(state.statusLabel);
            row.addComponent(new Button("General", () -> openScenarioScreen(
                new ScenarioEntry("General", List.of(),
                    List.of("Follow the testing plan and verify the changes work correctly.")),
                state)));
            mainPanel.addComponent(row);
        } else {
            for (ScenarioEntry scenario : scenarios) {
                // The state object outlives the scenario window: its label sits in this row and
                // keeps the result after the window closes, and submitResults reads the same list.
                ScenarioState state = new ScenarioState(scenario.name);
                scenarioStates.add(state);
                Panel row = new Panel(new LinearLayout(Direction.HORIZONTAL));
                row.addComponent(state.statusLabel);
                row.addComponent(new Button(scenario.name, () -> openScenarioScreen(scenario, state)));
                mainPanel.addComponent(row);
            }
        }

        mainPanel.addComponent(new EmptySpace());

        // --- Action buttons ---
        mainPanel.addComponent(new Label("--- Submit ---"));
        Panel actionPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
        actionPanel.addComponent(new Button("Submit Results", () -> submitResults(scenarioStates, window)));
        actionPanel.addComponent(new Button("Unclaim", () -> {
            try {
                // Processes are killed before the API call, so a failed unclaim leaves the window
                // open with nothing running.
                processManager.killAll();
                apiClient.unclaimTask(taskEntry.repoName, taskEntry.issueIid);
                window.close();
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui, "Error", "Unclaim failed: " + e.getMessage(), MessageDialogButton.OK);
            }
        }));
        actionPanel.addComponent(new Button("Back", () -> {
            processManager.killAll();
            window.close();
        }));
        mainPanel.addComponent(actionPanel);

        window.setComponent(mainPanel);
        // Blocks until the window closes; only then is the refresh flag cleared.
        gui.addWindowAndWait(window);
        screenOpen.set(false);
    }

    // --- Scenario screen (separate window) ---

    private void openScenarioScreen(ScenarioEntry scenario, ScenarioState state) {
        // While the window is open the label text is the only record of the choice; saveState
        // parses it back, so these spellings must match its checks.
        Label resultLabel = new Label(state.result == null ? "[Not set]"
            : state.result ? "[PASS]" : "[FAIL]");
        // A 70 by 5 box prefilled from the last save, so reopening a scenario resumes where it was
        // left.
        TextBox feedbackBox = new TextBox(new TerminalSize(70, 5));
        if (state.feedback != null) {
            feedbackBox.setText(state.feedback);
        }

        // Copy the chosen result and feedback back into the scenario state
        Runnable saveState = () -> {
            // Any label text other than the two verdicts, such as [Not set], maps back to null.
            String r = resultLabel.getText().trim();
            if ("[PASS]".equals(r)) state.result = true;
            else if ("[FAIL]".equals(r)) state.result = false;
            else state.result = null;
            // Trimmed feedback is stored even when empty; submit treats an empty string the same
            // as null.
            state.feedback = feedbackBox.getText().trim();
            state.updateLabel();
        };

        // Overriding handleInput lets the shortcuts work even while the feedback box has focus,
        // since keys reach this method before super passes them to the focused component.
        BasicWindow window = new BasicWindow(scenario.name) {
            @Override
            public boolean handleInput(KeyStroke key) {
                if (key.isCtrlDown() && key.getKeyType() == KeyType.Character) {
                    // Lowercasing lets an upper-case character from the key event still match the
                    // shortcut letters.
                    char c = Character.toLowerCase(key.getCharacter());
                    if (c == 'p') {
                        resultLabel.setText("[PASS]");
                        return true;
                    }
                    if (c == 'f') {
                        resultLabel.setText("[FAIL]");
                        return true;
                    }
                    // Ctrl+Space arrives as a Character key whose character is a space.
                    if (c == ' ') {
                        feedbackBox.takeFocus();
                        return true;
                    }
                }
                // Both keyboard exits save before closing, as the Save & Back button does, so
                // every exit offered here copies the label and box into the state.
                if (key.getKeyType() == KeyType.Escape ||
                    (key.isCtrlDown() && key.getKeyType() == KeyType.Backspace)) {
                    saveState.run();
                    close();
                    return true;
                }
                // Unhandled keys fall through to normal focus movement and component input.
                return super.handleInput(key);
            }
        };
        window.setHints(List.of(Window.Hint.EXPANDED));

        Panel mainPanel = new Panel(new LinearLayout(Direction.VERTICAL));
        AtomicBoolean screenOpen = new AtomicBoolean(true);

        // Instances
        mainPanel.addComponent(new Label("--- Instances ---"));
        // Each scenario window builds its own instance rows and refresh thread; the main window's
        // thread keeps running underneath while this one is open.
        addInstanceControls(mainPanel, screenOpen);
        if (!scenario.instances.isEmpty()) {
            mainPanel.addComponent(new EmptySpace());
            // The Uses line lists names derived in parseScenarios as plain text; it is not linked
            // to the instance rows above.
            mainPanel.addComponent(new Label("Uses: " + String.join(", ", scenario.instances)));
        }

        mainPanel.addComponent(new EmptySpace());

        // Steps
        mainPanel.addComponent(new Label("--- Steps ---"));
        for (int i = 0; i < scenario.steps.size(); i++) {
            // Steps are numbered from 1 and stripped of inline markdown, e.g. '**Join** the
            // `server`' becomes '  1. Join the server'.
            mainPanel.addComponent(new Label("  " + (i + 1) + ". " + formatMarkdown(scenario.steps.get(i))));
        }

        mainPanel.addComponent(new EmptySpace());

        // Result
        mainPanel.addComponent(new Label("--- Result (Ctrl+P=Pass, Ctrl+F=Fail) ---"));
        Panel resultRow = new Panel(new LinearLayout(Direction.HORIZONTAL));
        resultRow.addComponent(new Label("Result:"));
        resultRow.addComponent(resultLabel);
        // These buttons only change the label; nothing reaches the scenario state until an exit
        // path runs saveState.
        resultRow.addComponent(new Button("Pass", () -> resultLabel.setText("[PASS]")));
        resultRow.addComponent(new Button("Fail", () -> resultLabel.setText("[FAIL]")));
        mainPanel.addComponent(resultRow);

        mainPanel.addComponent(new EmptySpace());

        // Feedback
        mainPanel.addComponent(new Label("Feedback (Ctrl+Space to focus, required if fail):"));
        mainPanel.addComponent(feedbackBox);

        mainPanel.addComponent(new EmptySpace());
        mainPanel.addComponent(new Label("Esc or Ctrl+Backspace = Save & Back"));

        Panel buttonRow = new Panel(new LinearLayout(Direction.HORIZONTAL));
        buttonRow.addComponent(new Button("Save & Back", () -> {
            saveState.run();
            window.close();
        }));
        mainPanel.addComponent(buttonRow);

        window.setComponent(mainPanel);
        gui.addWindowAndWait(window);
        screenOpen.set(false);
    }

    // --- Instance controls (per-instance row with log label) ---

    private void addInstanceControls(Panel parent, AtomicBoolean screenOpen) {
        // One record per instance row; the refresh closure below reads this list and nothing else
        // changes it.
        List<InstanceUI> instanceUIs = new ArrayList<>();

        for (InstanceInfo instance : instances) {
            Panel instancePanel = new Panel(new LinearLayout(Direction.VERTICAL));

            Panel topRow = new Panel(new LinearLayout(Direction.HORIZONTAL));
            Label statusLabel = new Label("[Stopped]");
            Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
            // Starts empty and receives the latest log line on each refresh.
            Label logLabel = new Label("");

            topRow.addComponent(new Label(instance.name + " (" + instance.type + ")"));
            topRow.addComponent(statusLabel);
            topRow.addComponent(buttonPanel);
            // The log viewer opens on top, and this button's action returns only when the viewer
            // is closed.
            topRow.addComponent(new Button("Log", () -> showLogViewer(instance.name)));
            instancePanel.addComponent(topRow);
            instancePanel.addComponent(logLabel);

            instanceUIs.add(new InstanceUI(instance, buttonPanel, statusLabel, logLabel, new AtomicBoolean(false)));
            parent.addComponent(instancePanel);
        }

        // Runs on the GUI thread and rebuilds a row's buttons only when its running state flips,
        // so buttons are not recreated every second, while the log line is refreshed every time.
        Runnable refresh = () -> {
            for (InstanceUI ui : instanceUIs) {
                boolean running = processManager.isRunning(ui.instance().name);

                if (running != ui.wasRunning().get()) {
                    ui.wasRunning().set(running);
                    ui.buttonPanel().removeAllComponents();

                    if (running) {
                        ui.statusLabel().setText("[Running]");
                        // Running rows offer Kill, plus Op All for servers, which sends 'op @a' to
                        // the server console.
                        ui.buttonPanel().addComponent(new Button("Kill", () -> {
                            processManager.killInstance(ui.instance().name);
                        }));
                        // Only instances typed server get Op All; derived instances are server or
                        // client, but an explicit environment keeps whatever type the plan gave.
                        if ("server".equals(ui.instance().type)) {
                            ui.buttonPanel().addComponent(new Button("Op All", () -> {
                                try {
                                    processManager.sendCommand(ui.instance().name, "op @a");
                                } catch (Exception ignored) {}
                            }));
                        }
                    } else {
                        ui.statusLabel().setText("[Stopped]");
                        // Start uses the instance manager created in show(), shared by all rows
                        // and windows.
                        ui.buttonPanel().addComponent(new Button("Start", () -> {
                            startInstance(ui.instance(), im);
                        }));
                    }
                }

                // Update last log line
                String lastLine = processManager.getLastLogLine(ui.instance().name);
                // Long lines are cut to 100 characters plus '...', so a 150-character line shows
                // as 103 characters.
                if (lastLine.length() > 100) {
                    lastLine = lastLine.substring(0, 100) + "...";
                }
                // An empty line clears the label instead of showing a bare prompt.
                ui.logLabel().setText(lastLine.isEmpty() ? "" : "  > " + lastLine);
            }
        };

        // Invert the initial state so the first refresh builds the buttons
        for (InstanceUI ui : instanceUIs) {
            ui.wasRunning().set(!processManager.isRunning(ui.instance().name));
        }
        // This first run happens on the caller's thread, so the rows are complete before the
        // window is shown.
        refresh.run();

        // Polls once a second; the flag is checked again after sleeping so no refresh is queued
        // when the window closed during the sleep.
        Thread refreshThread = new Thread(() -> {
            while (screenOpen.get()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (!screenOpen.get()) break;
                // Widget changes are handed to the GUI thread rather than made from this thread.
                gui.getGUIThread().invokeLater(refresh);
            }
        });
        // Daemon, so a thread still sleeping does not keep the JVM alive at exit.
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    // --- Submit ---

    private void submitResults(List<ScenarioState> scenarioStates, BasicWindow window) {
        // Both flags come from one pass; the loop stops at the first unset result, but that case
        // returns before allPass is used.
        boolean allSet = true;
        boolean allPass = true;

        for (ScenarioState ss : scenarioStates) {
            if (ss.result == null) { allSet = false; break; }
            if (!ss.result) allPass = false;
        }

        if (!allSet) {
            MessageDialog.showMessageDialog(gui, "Error", "Please set Pass or Fail for every scenario.", MessageDialogButton.OK);
            return;
        }

        // Every failed scenario needs non-blank feedback; the first one without it is named in the
        // error.
        if (!allPass) {
            for (ScenarioState ss : scenarioStates) {
                if (ss.result != null && !ss.result && (ss.feedback == null || ss.feedback.isBlank())) {
                    MessageDialog.showMessageDialog(gui, "Error",
                        "Feedback is required for failed scenario: " + ss.name, MessageDialogButton.OK);
                    return;
                }
            }
        }

        // Builds one block per scenario, e.g. '## Join: FAIL', then its feedback line, then a
        // blank line; a scenario without feedback gets only the heading.
        StringBuilder combined = new StringBuilder();
        for (ScenarioState ss : scenarioStates) {
            combined.append("## ").append(ss.name).append(": ").append(ss.result ? "PASS" : "FAIL").append("\n");
            if (ss.feedback != null && !ss.feedback.isBlank()) {
                combined.append(ss.feedback).append("\n");
            }
            combined.append("\n");
        }

        String overallResult = allPass ? "pass" : "fail";
        // Trimming drops the trailing blank line of the last block.
        String feedbackText = combined.toString().trim();

        try {
            // Processes stop before the API call, so they are gone even if the submit then fails
            // and the screen stays open.
            processManager.killAll();
            JsonObject result = apiClient.submitFeedback(
                taskEntry.repoName, taskEntry.issueIid, overallResult, feedbackText);

            // Any response with a success key counts as accepted; otherwise its error string is
            // shown, or 'Failed' when it has none.
            if (result.has("success")) {
                String msg = allPass ? "All scenarios passed! Task approved." :
                    "Feedback submitted. Changes requested.";
                MessageDialog.showMessageDialog(gui, "Success", msg, MessageDialogButton.OK);
                // Closing the main window lets addWindowAndWait in show() return.
                window.close();
            } else {
                MessageDialog.showMessageDialog(gui, "Error",
                    result.has("error") ? result.get("error").getAsString() : "Failed", MessageDialogButton.OK);
            }
        } catch (Exception e) {
            MessageDialog.showMessageDialog(gui, "Error", "Submit failed: " + e.getMessage(), MessageDialogButton.OK);
        }
    }

    /**
     * A first run sets the instance up on a background thread behind a progress window; later runs
     * refill mods and launch directly on the GUI thread.
     */
    private void startInstance(InstanceInfo instance, InstanceManager im) {
        String javaPath = getJavaPath(instance.javaVersion);
        if (javaPath.isBlank()) {
            MessageDialog.showMessageDialog(gui, "Error",
                "Java " + instance.javaVersion + " path not configured. Go to Settings.", MessageDialogButton.OK);
            return;
        }

        Path instanceDir = im.getInstanceDir(instance.name);
        // Setup is needed when the mods folder is missing, or, for non-server instances, when the
        // .cache-path file is missing; servers never check for that file.
        boolean needsSetup = !Files.exists(instanceDir.resolve("mods")) ||
            (!"server".equals(instance.type) && !Files.exists(instanceDir.resolve(".cache-path")));

        if (needsSetup) {
            ProgressWindow progress = new ProgressWindow(gui, "Setting up " + instance.name);
            // Status messages from the instance manager go to the progress window until the
            // finally block clears the callback.
            im.setStatusCallback(progress::setStatus);
            progress.open();

            new Thread(() -> {
                try {
                    // The loader version resolved by setup is passed on so launchProcess need not
                    // read .cache-path.
                    String resolvedLoaderVersion = im.setupInstance(instance.name, instance.type,
                        instance.gameVersion, instance.loader, instance.loaderVersion, instance.envJson);
                    // Mods are cleared and then refilled from the environment on every start, in
                    // both branches.
                    im.clearMods(instance.name);
                    im.copyArtifactsAndMods(instance.name, instance.envJson);
                    progress.setStatus("Starting " + instance.name + "...");
                    copyDefaultOptions(instance.gameVersion, instanceDir);
                    launchProcess(instance, instanceDir, im, resolvedLoaderVersion);
                } catch (Exception e) {
                    // Errors from this worker thread are shown through the GUI thread.
                    gui.getGUIThread().invokeLater(() ->
                        MessageDialog.showMessageDialog(gui, "Error", "Start failed: " + e.getMessage(), MessageDialogButton.OK));
                } finally {
                    // Runs on success and failure alike, so the progress window never stays open
                    // after the worker ends.
                    im.setStatusCallback(null);
                    progress.close();
                }
            }).start();
        } else {
            try {
                im.clearMods(instance.name);
                im.copyArtifactsAndMods(instance.name, instance.envJson);
                copyDefaultOptions(instance.gameVersion, instanceDir);
                // Passing null makes launchProcess take the cache directory from the .cache-path
                // file or from the plan's loader version.
                launchProcess(instance, instanceDir, im, null);
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui, "Error", "Start failed: " + e.getMessage(), MessageDialogButton.OK);
            }
        }
    }

    /**
     * Servers get an ops.json before starting; clients get a cache directory and a Minecraft
     * username derived from the instance name.
     */
    private void launchProcess(InstanceInfo instance, Path instanceDir,
                                InstanceManager im, String resolvedLoaderVersion) throws Exception {
        String javaPath = getJavaPath(instance.javaVersion);
        if ("server".equals(instance.type)) {
            // Rewritten on each start so every client instance in the plan is an operator on this
            // server.
            writeOpsJson(instanceDir);
            processManager.startServer(instance.name, instanceDir, javaPath);
        } else {
            Path cachePath;
            // Cache directory precedence: the loader version just resolved by setup, then the path
            // recorded in .cache-path, then the version from the plan.
            if (resolvedLoaderVersion != null) {
                cachePath = InstanceManager.getCacheDir(instance.gameVersion, instance.loader, resolvedLoaderVersion);
            } else {
                Path cachePathFile = instanceDir.resolve(".cache-path");
                if (Files.exists(cachePathFile)) {
                    cachePath = Path.of(Files.readString(cachePathFile).trim());
                } else {
                    cachePath = InstanceManager.getCacheDir(instance.gameVersion, instance.loader, instance.loaderVersion);
                }
            }
            processManager.startClient(instance.name, instanceDir, cachePath, javaPath,
                instance.gameVersion, InstanceManager.toMinecraftUsername(instance.name));
        }
    }

    /**
     * Grants operator level 4 to the usernames of all non-server instances, deduplicated in plan
     * order, or to Tester when there are none.
     */
    private void writeOpsJson(Path serverDir) {
        LinkedHashSet<String> usernames = new LinkedHashSet<>();
        for (InstanceInfo inst : instances) {
            if (!"server".equals(inst.type)) {
                usernames.add(InstanceManager.toMinecraftUsername(inst.name));
            }
        }
        if (usernames.isEmpty()) {
            usernames.add("Tester");
        }

        StringBuilder ops = new StringBuilder("[\n");
        int i = 0;
        for (String name : usernames) {
            // Offline-mode servers give a player the name-based MD5 UUID of 'OfflinePlayer:' plus
            // the name, so this matches the UUID the server assigns.
            String uuid = UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
            ops.append("  { \"uuid\": \"").append(uuid).append("\", \"name\": \"").append(name)
                .append("\", \"level\": 4, \"bypassesPlayerLimit\": true }");
            // A comma after every entry but the last keeps the array valid JSON, e.g. two names
            // give exactly one comma.
            if (++i < usernames.size()) ops.append(",");
            ops.append("\n");
        }
        ops.append("]\n");

        // A failed write is ignored and the server starts with whatever ops.json is already there.
        try { Files.writeString(serverDir.resolve("ops.json"), ops.toString()); } catch (IOException ignored) {}
    }

    /**
     * Seeds an instance with default files from the user's
     * ~/.pelnonia-launcher/options/<gameVersion> folder, if that folder exists.
     */
    private void copyDefaultOptions(String gameVersion, Path instanceDir) {
        try {
            Path optionsDir = Path.of(
                System.getProperty("user.home"), ".pelnonia-launcher", "options", gameVersion);
            if (!Files.exists(optionsDir)) return;
            // Files.walk lists each directory before its contents, so target folders exist before
            // files are copied into them.
            try (var walker = Files.walk(optionsDir)) {
                walker.forEach(src -> {
                    try {
                        Path dest = instanceDir.resolve(optionsDir.relativize(src));
                        if (Files.isDirectory(src)) {
                            Files.createDirectories(dest);
                        } else if (!Files.exists(dest)) {
                            Files.copy(src, dest);
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the log as it was when opened; Refresh reloads it, and Copy fetches a fresh log from
     * the process manager rather than reading the box.
     */
    private void showLogViewer(String instanceName) {
        String log = processManager.getFullLog(instanceName);
        BasicWindow logWindow = new BasicWindow("Log: " + instanceName);
        logWindow.setHints(List.of(Window.Hint.EXPANDED));

        Panel panel = new Panel(new BorderLayout());
        TextBox logBox = new TextBox("", TextBox.Style.MULTI_LINE);
        logBox.setReadOnly(true);
        logBox.setText(log);
        scrollToBottom(logBox, log);
        logBox.setLayoutData(BorderLayout.Location.CENTER);
        panel.addComponent(logBox);

        Panel buttonRow = new Panel(new LinearLayout(Direction.HORIZONTAL));
        buttonRow.setLayoutData(BorderLayout.Location.BOTTOM);
        buttonRow.addComponent(new Button("Refresh", () -> {
            String freshLog = processManager.getFullLog(instanceName);
            logBox.setText(freshLog);
            scrollToBottom(logBox, freshLog);
        }));
        buttonRow.addComponent(new Button("Copy", () -> {
            try {
                String text = processManager.getFullLog(instanceName);
                // Uses the AWT system clipboard; where none is available the call throws and the
                // error dialog is shown.
                java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(text);
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
                MessageDialog.showMessageDialog(gui, "Copied", "Log copied to clipboard.", MessageDialogButton.OK);
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui, "Error", "Copy failed: " + e.getMessage(), MessageDialogButton.OK);
            }
        }));
        buttonRow.addComponent(new Button("Close", logWindow::close));
        panel.addComponent(buttonRow);

        logWindow.setComponent(panel);
        gui.addWindowAndWait(logWindow);
    }

    /**
     * Puts the caret on the last line so the box scrolls to the newest output; split drops
     * trailing empty pieces, so 'a\nb\nc\n' gives three lines and row 2, while empty text gives
     * row 0.
     */
    private void scrollToBottom(TextBox box, String text) {
        String[] lines = text.split("\n");
        if (lines.length > 0) {
            box.setCaretPosition(lines.length - 1, 0);
        }
    }

    // --- Instance parsing ---

    private List<InstanceInfo> parseInstances() {
        // Returns an empty list when there is no setup or testingPlan, so no instance rows are
        // shown.
        List<InstanceInfo> result = new ArrayList<>();
        if (setup == null || !setup.has("testingPlan") || setup.get("testingPlan").isJsonNull()) return result;

        JsonElement plan = setup.get("testingPlan");
        JsonArray environments = null;

        // testingPlan may be an object with an environments array or the array itself; any other
        // shape yields no instances.
        if (plan.isJsonObject() && plan.getAsJsonObject().has("environments")) {
            environments = plan.getAsJsonObject().getAsJsonArray("environments");
        } else if (plan.isJsonArray()) {
            environments = plan.getAsJsonArray();
        }

        if (environments == null) return result;

        for (JsonElement e : environments) {
            if (!e.isJsonObject()) continue;
            JsonObject env = e.getAsJsonObject();

            // Missing versions default to 1.21.4 and Java 21; a missing loader stays null and
            // appears as vanilla in names.
            String gameVersion = env.has("gameVersion") ? env.get("gameVersion").getAsString() : "1.21.4";
            int javaVersion = env.has("javaVersion") ? env.get("javaVersion").getAsInt() : 21;
            String loader = env.has("loader") ? env.get("loader").getAsString() : null;
            String loaderVersion = env.has("loaderVersion") ? env.get("loaderVersion").getAsString() : null;

            // An environment that gives its own name and type becomes one instance as given,
            // skipping the scenario-based derivation.
            if (env.has("name") && env.has("type")) {
                result.add(new InstanceInfo(
                    env.get("name").getAsString(),
                    env.get("type").getAsString(),
                    gameVersion, javaVersion, loader, loaderVersion, env));
                continue;
            }

            // Collects the distinct instances used across this environment's scenarios, keyed by
            // id or, without an id, by type, so two id-less clients collapse into one; the first
            // type seen for a key wins.
            LinkedHashMap<String, String> uniqueInstances = new LinkedHashMap<>();
            if (env.has("scenarios") && env.get("scenarios").isJsonArray()) {
                for (JsonElement scenEl : env.getAsJsonArray("scenarios")) {
                    if (!scenEl.isJsonObject()) continue;
                    JsonObject scenario = scenEl.getAsJsonObject();
                    if (scenario.has("instances") && scenario.get("instances").isJsonArray()) {
                        for (JsonElement instEl : scenario.getAsJsonArray("instances")) {
                            if (!instEl.isJsonObject()) continue;
                            JsonObject inst = instEl.getAsJsonObject();
                            String id = inst.has("id") ? inst.get("id").getAsString() : null;
                            String type = inst.has("type") ? inst.get("type").getAsString() : "singleplayer";
                            String key = id != null ? id : type;
                            uniqueInstances.putIfAbsent(key, type);
                        }
                    }
                }
            }

            // With no scenario instances one client named after the environment is made, e.g. no
            // loader and version 1.20.1 gives vanilla-1.20.1.
            if (uniqueInstances.isEmpty()) {
                String envName = (loader != null ? loader : "vanilla") + "-" + gameVersion;
                result.add(new InstanceInfo(envName, "client", gameVersion, javaVersion, loader, loaderVersion, env));
                continue;
            }

            String envPrefix = (loader != null ? loader : "vanilla") + "-" + gameVersion;
            for (var entry : uniqueInstances.entrySet()) {
                String id = entry.getKey();
                String type = entry.getValue();
                // Any type but server, including the singleplayer default, launches as a client.
                String launcherType = "server".equals(type) ? "server" : "client";
                // A single instance takes the bare prefix; several get the key appended, e.g. ids
                // srv and c1 under fabric 1.21.1 give fabric-1.21.1-srv and fabric-1.21.1-c1.
                String instanceName = uniqueInstances.size() == 1 ? envPrefix : envPrefix + "-" + id;
                result.add(new InstanceInfo(instanceName, launcherType, gameVersion, javaVersion, loader, loaderVersion, env));
            }
        }
        return result;
    }

    /**
     * Reads the object's "environments", or testingPlan itself when it is a bare array of
     * environments, as parseInstances does.
     */
    private List<ScenarioEntry> parseScenarios() {
        List<ScenarioEntry> scenarios = new ArrayList<>();
        if (setup == null || !setup.has("testingPlan") || setup.get("testingPlan").isJsonNull()) return scenarios;

        JsonElement plan = setup.get("testingPlan");
        JsonObject obj = null;

        if (plan.isJsonObject()) {
            obj = plan.getAsJsonObject();
        } else if (plan.isJsonArray()) {
            // A bare array is wrapped in an object so the code below handles both shapes the same
            // way.
            obj = new JsonObject();
            obj.add("environments", plan);
        }

        if (obj == null || !obj.has("environments") || !obj.get("environments").isJsonArray()) return scenarios;

        for (JsonElement envEl : obj.getAsJsonArray("environments")) {
            if (!envEl.isJsonObject()) continue;
            JsonObject env = envEl.getAsJsonObject();

            // Here a missing loader is spelled vanilla and a missing version is empty, giving
            // labels like 'fabric 1.21.1'.
            String envLoader = env.has("loader") ? env.get("loader").getAsString() : "vanilla";
            String envVersion = env.has("gameVersion") ? env.get("gameVersion").getAsString() : "";
            String envLabel = envLoader + " " + envVersion;

            // Environments without a scenarios array add no scenarios, though parseInstances still
            // makes an instance for them.
            if (!env.has("scenarios") || !env.get("scenarios").isJsonArray()) continue;

            for (JsonElement scenEl : env.getAsJsonArray("scenarios")) {
                if (!scenEl.isJsonObject()) continue;
                JsonObject scenario = scenEl.getAsJsonObject();
                // Untitled scenarios are called Test; the bracketed environment label keeps
                // same-named scenarios from different environments apart.
                String scenarioName = scenario.has("name") ? scenario.get("name").getAsString() : "Test";
                String name = "[" + envLabel + "] " + scenarioName;

                // Derive instance names matching parseInstances logic (env-level grouping)
                LinkedHashMap<String, String> envUniqueInstances = new LinkedHashMap<>();
                if (env.has("scenarios") && env.get("scenarios").isJsonArray()) {
                    for (JsonElement otherScenEl : env.getAsJsonArray("scenarios")) {
                        if (!otherScenEl.isJsonObject()) continue;
                        JsonObject otherScenario = otherScenEl.getAsJsonObject();
                        if (otherScenario.has("instances") && otherScenario.get("instances").isJsonArray()) {
                            for (JsonElement uniqueInstEl : otherScenario.getAsJsonArray("instances")) {
                                if (!uniqueInstEl.isJsonObject()) continue;
                                JsonObject uniqueInst = uniqueInstEl.getAsJsonObject();
                                String iid = uniqueInst.has("id") ? uniqueInst.get("id").getAsString() : null;
                                String itype = uniqueInst.has("type") ? uniqueInst.get("type").getAsString() : "singleplayer";
                                String ikey = iid != null ? iid : itype;
                                envUniqueInstances.putIfAbsent(ikey, itype);
                            }
                        }
                    }
                }

                String envPrefix = envLoader + "-" + envVersion;
                List<String> instanceDescs = new ArrayList<>();
                if (scenario.has("instances") && scenario.get("instances").isJsonArray()) {
                    for (JsonElement instEl : scenario.getAsJsonArray("instances")) {
                        if (!instEl.isJsonObject()) continue;
                        JsonObject inst = instEl.getAsJsonObject();
                        String id = inst.has("id") ? inst.get("id").getAsString() : "";
                        String type = inst.has("type") ? inst.get("type").getAsString() : "singleplayer";
                        String key = !id.isEmpty() ? id : type;
                        // Applies the single-versus-suffixed naming rule over the whole
                        // environment's instances, so one distinct instance shows as the bare
                        // prefix and several as prefix plus id or type.
                        String realName = envUniqueInstances.size() == 1 ? envPrefix : envPrefix + "-" + key;
                        instanceDescs.add(realName + " (" + type + ")");
                    }
                }

                List<String> steps = new ArrayList<>();
                if (scenario.has("steps") && scenario.get("steps").isJsonArray()) {
                    for (JsonElement s : scenario.getAsJsonArray("steps")) {
                        // Only primitive steps are kept; objects or arrays in the steps list are
                        // skipped.
                        if (s.isJsonPrimitive()) steps.add(s.getAsString());
                    }
                }

                scenarios.add(new ScenarioEntry(name, instanceDescs, steps));
            }
        }
        return scenarios;
    }

    /**
     * Lookup order: the configured path for that Java version, then JAVA_HOME/bin/java, then plain
     * java resolved from PATH.
     */
    private String getJavaPath(int version) {
        String path = config.getJavaPaths().getPathForVersion(version);
        if (path != null && !path.isBlank()) return path;
        String javaHome = System.getenv("JAVA_HOME");
        return javaHome != null ? javaHome + "/bin/java" : "java";
    }

    /**
     * Strips inline markdown for terminal display: bold, italic and code markers are removed, and
     * a leading heading is upper-cased.
     */
    private static String formatMarkdown(String text) {
        if (text == null || text.isEmpty()) return text;
        text = text.replaceAll("\\*\\*(.+?)\\*\\*", "$1");
        text = text.replaceAll("__(.+?)__", "$1");
        // Single * or _ count as emphasis only when not next to word characters, so
        // snake_case_names and 2*3*4 stay unchanged.
        text = text.replaceAll("(?<!\\w)\\*(.+?)\\*(?!\\w)", "$1");
        text = text.replaceAll("(?<!\\w)_(.+?)_(?!\\w)", "$1");
        text = text.replaceAll("`(.+?)`", "$1");
        // Headings are shown upper-cased without their leading hashes
        Matcher heading = Pattern.compile("^#{1,6}\\s+(.+)").matcher(text);
        // Without multiline mode ^ matches only at the start of the text, so only a leading
        // heading is converted, e.g. '## Setup world' becomes 'SETUP WORLD'.
        if (heading.find()) {
            text = heading.group(1).toUpperCase() + text.substring(heading.end());
        }
        // Handles hash lines the first pattern rejects, such as '#Title' without a space or seven
        // or more hashes, and upper-cases the whole text.
        if (text.startsWith("#")) {
            text = text.replaceAll("^#+\\s*", "").toUpperCase();
        }
        return text;
    }

    /**
     * type is server or client for derived entries; envJson is the raw environment passed to the
     * instance manager for setup and mod copying.
     */
    record InstanceInfo(String name, String type, String gameVersion,
                         int javaVersion, String loader, String loaderVersion, JsonObject envJson) {}
    /**
     * instances holds display strings like 'fabric-1.21.1-srv (server)', not keys into the
     * instance list.
     */
    private record ScenarioEntry(String name, List<String> instances, List<String> steps) {}

    /**
     * Result and feedback for one scenario, shared by its row in the main window, its scenario
     * window and submitResults.
     */
    private static class ScenarioState {
        final String name;
        final Label statusLabel;
        Boolean result; // null=not set, true=pass, false=fail
        String feedback;

        ScenarioState(String name) {
            this.name = name;
            // Starts unset; updateLabel keeps this row label in step with the result after each
            // save.
            this.statusLabel = new Label("[ ]");
        }

        void updateLabel() {
            if (result == null) {
                statusLabel.setText("[ ]");
            } else if (result) {
                statusLabel.setText("[PASS]");
            } else {
                statusLabel.setText("[FAIL]");
            }
        }
    }
}
