/*
 * Shows the tasks from listTasks() in a table and opens a TaskDetailScreen for the row the user
 * selects. The table and currentTasks are fields that refreshTasks() updates together. show()
 * calls it once before waiting, and the R key and the Refresh button call it again. After a detail
 * screen closes, the select action calls show() again, which builds a new window and table and
 * reassigns the table field.
 */
package uk.co.pelnonia.ui;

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
import com.googlecode.lanterna.gui2.table.Table;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.ProcessManager;

/**
 * Main screen showing a table of tasks awaiting review.
 * Allows selecting a task to open the TaskDetailScreen.
 */
public class TaskListScreen {

    private final WindowBasedTextGUI gui;
    private final ApiClient apiClient;
    private final LauncherConfig config;
    private final ProcessManager processManager;

    /**
     * Rows are filled from currentTasks in the same order, so a table row index is also an index
     * into currentTasks, which stays empty until a load succeeds.
     */
    private Table<String> table;
    private List<ApiClient.TaskEntry> currentTasks = List.of();

    public TaskListScreen(WindowBasedTextGUI gui, ApiClient apiClient, LauncherConfig config, ProcessManager processManager) {
        this.gui = gui;
        this.apiClient = apiClient;
        this.config = config;
        this.processManager = processManager;
    }

    public void show() {
        AtomicBoolean quitRequested = new AtomicBoolean(false);

        // Subclassed so that R, S and Q, in either case, act as shortcuts before the focused
        // component sees them; any other key goes to the normal handling.
        BasicWindow window = new BasicWindow("Acme Testing Launcher - Tasks") {
            @Override
            public boolean handleInput(KeyStroke key) {
                if (key.getKeyType() == KeyType.Character) {
                    char c = Character.toLowerCase(key.getCharacter());
                    if (c == 'r') {
                        refreshTasks();
                        return true;
                    } else if (c == 's') {
                        // Opens settings modally from inside the key handler, so the key counts as
                        // handled only after the settings window closes.
                        new SettingsScreen(gui, config).show();
                        return true;
                    } else if (c == 'q') {
                        close();
                        return true;
                    }
                }
                return super.handleInput(key);
            }
        };
        window.setHints(List.of(Window.Hint.EXPANDED));

        Panel mainPanel = new Panel(new LinearLayout(Direction.VERTICAL));

        mainPanel.addComponent(new Label("Tasks Awaiting Review (R=Refresh, S=Settings, Q=Quit)"));
        mainPanel.addComponent(new EmptySpace());

        table = new Table<>("Repo", "Issue #", "Title", "Claimed By");
        table.setSelectAction(() -> {
            int row = table.getSelectedRow();
            // The bounds check covers both no selection and a row index beyond currentTasks.
            if (row >= 0 && row < currentTasks.size()) {
                ApiClient.TaskEntry task = currentTasks.get(row);
                // Closing first and calling show() afterwards rebuilds and reloads the list each
                // time a detail screen returns. Each round runs inside the previous window's
                // select action, so the calls nest one level deeper per selection.
                window.close();
                new TaskDetailScreen(gui, apiClient, config, processManager, task).show();
                // Re-show this screen after returning from detail
                show();
            }
        });
        mainPanel.addComponent(table);
        mainPanel.addComponent(new EmptySpace());

        Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
        buttonPanel.addComponent(new Button("Refresh (R)", this::refreshTasks));
        buttonPanel.addComponent(new Button("Settings (S)", () ->
                new SettingsScreen(gui, config).show()));
        buttonPanel.addComponent(new Button("Quit (Q)", window::close));
        mainPanel.addComponent(buttonPanel);

        window.setComponent(mainPanel);
        // Loaded before the window is shown, so a load-error dialog appears before the list
        // itself.
        refreshTasks();

        gui.addWindowAndWait(window);
    }

    private void refreshTasks() {
        try {
            // If listTasks() throws, currentTasks and the table rows both keep their previous
            // contents, so row indices still line up.
            currentTasks = apiClient.listTasks();
            table.getTableModel().clear();
            for (ApiClient.TaskEntry task : currentTasks) {
                String claimed = task.claimedBy != null ? task.claimedBy : "";
                // Titles over 40 characters are cut to 37 plus "...", so a 50-character title
                // shows as 40 characters.
                table.getTableModel().addRow(
                        task.repoName,
                        String.valueOf(task.issueIid),
                        truncate(task.issueTitle, 40),
                        claimed
                );
            }
        } catch (Exception e) {
            MessageDialog.showMessageDialog(gui, "Error", "Failed to load tasks: " + e.getMessage(), MessageDialogButton.OK);
        }
    }

    /**
     * maxLen must be at least 3 for the substring bound to be valid. A string of exactly maxLen is
     * kept whole.
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen - 3) + "..." : s;
    }
}
