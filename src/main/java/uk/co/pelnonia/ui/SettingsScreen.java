/*
 * Shows a modal form for four Java installation paths. The form is filled from the config's
 * JavaPaths object, and Save writes the edited values back into that same object before saving it.
 * show() blocks until Save or Cancel closes the window.
 */
package uk.co.pelnonia.ui;

import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.util.List;

import uk.co.pelnonia.config.LauncherConfig;

/**
 * Settings popup for configuring Java installation paths.
 */
public class SettingsScreen {

    private final WindowBasedTextGUI gui;
    private final LauncherConfig config;

    public SettingsScreen(WindowBasedTextGUI gui, LauncherConfig config) {
        this.gui = gui;
        this.config = config;
    }

    public void show() {
        BasicWindow window = new BasicWindow("Settings - Java Paths");
        window.setHints(List.of(Window.Hint.CENTERED));

        Panel panel = new Panel(new GridLayout(2));

        LauncherConfig.JavaPaths paths = config.getJavaPaths();

        panel.addComponent(new Label("Java 8 path:"));
        // A null path shows as an empty box; the same pattern repeats for all four boxes.
        TextBox java8Box = new TextBox(paths.java8 != null ? paths.java8 : "");
        panel.addComponent(java8Box);

        panel.addComponent(new Label("Java 17 path:"));
        TextBox java17Box = new TextBox(paths.java17 != null ? paths.java17 : "");
        panel.addComponent(java17Box);

        panel.addComponent(new Label("Java 21 path:"));
        TextBox java21Box = new TextBox(paths.java21 != null ? paths.java21 : "");
        panel.addComponent(java21Box);

        panel.addComponent(new Label("Java 25 path:"));
        TextBox java25Box = new TextBox(paths.java25 != null ? paths.java25 : "");
        panel.addComponent(java25Box);

        panel.addComponent(new EmptySpace());
        Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
        buttonPanel.addComponent(new Button("Save", () -> {
            // Each value is trimmed and stored as typed, so a cleared box stores an empty string
            // rather than null.
            paths.java8 = java8Box.getText().trim();
            paths.java17 = java17Box.getText().trim();
            paths.java21 = java21Box.getText().trim();
            paths.java25 = java25Box.getText().trim();
            // The fields above are already changed in memory. If saveJavaPaths() throws, the error
            // is shown, the window stays open and paths keeps the new values.
            try {
                config.saveJavaPaths();
                MessageDialog.showMessageDialog(gui, "Saved", "Java paths saved.", MessageDialogButton.OK);
                // The window closes only after the user dismisses the confirmation dialog.
                window.close();
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui, "Error", "Save failed: " + e.getMessage(), MessageDialogButton.OK);
            }
        }));
        // Cancel leaves paths untouched, because values are copied out of the boxes only in Save.
        buttonPanel.addComponent(new Button("Cancel", window::close));
        panel.addComponent(buttonPanel);

        window.setComponent(panel);
        gui.addWindowAndWait(window);
    }
}
