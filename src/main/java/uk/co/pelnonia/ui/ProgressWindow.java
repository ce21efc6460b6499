/*
 * Builds a fixed-size popup with three text lines (status, detail and progress) that other code
 * opens and then updates while work runs. Each setter and close() posts its change to the GUI
 * thread with invokeLater instead of touching the labels directly, so the changes run there in the
 * order they were queued. open() adds the window directly and does not wait.
 */
package uk.co.pelnonia.ui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;

import java.util.List;

/**
 * Centered progress popup window showing status, detail and progress text.
 * Label updates and closing are queued on the GUI thread.
 */
public class ProgressWindow {

    private final WindowBasedTextGUI gui;
    private final BasicWindow window;
    private final Label statusLabel;
    private final Label detailLabel;
    private final Label progressLabel;

    public ProgressWindow(WindowBasedTextGUI gui, String title) {
        this.gui = gui;
        this.window = new BasicWindow(title);
        this.window.setHints(List.of(Window.Hint.CENTERED));

        Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
        // 60 columns by 6 rows holds the status line, a spacer, the detail line and the progress
        // line.
        panel.setPreferredSize(new TerminalSize(60, 6));

        statusLabel = new Label("Initializing...");
        detailLabel = new Label("");
        progressLabel = new Label("");

        panel.addComponent(statusLabel);
        panel.addComponent(new EmptySpace());
        panel.addComponent(detailLabel);
        panel.addComponent(progressLabel);

        window.setComponent(panel);
    }

    public void open() {
        gui.addWindow(window);
    }

    public void close() {
        // Queued like the setters, so updates posted before close() still run before the window
        // goes away.
        gui.getGUIThread().invokeLater(window::close);
    }

    public void setStatus(String text) {
        gui.getGUIThread().invokeLater(() -> statusLabel.setText(text));
    }

    public void setDetail(String text) {
        gui.getGUIThread().invokeLater(() -> detailLabel.setText(text));
    }

    public void setProgress(String text) {
        gui.getGUIThread().invokeLater(() -> progressLabel.setText(text));
    }

    public Window getWindow() {
        return window;
    }
}
