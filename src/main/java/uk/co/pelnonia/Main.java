package uk.co.pelnonia;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.IOException;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.ProcessManager;
import uk.co.pelnonia.ui.LoginScreen;

public class Main {

    public static void main(String[] args) throws IOException {
        var screen = new DefaultTerminalFactory().createScreen();
        screen.startScreen();
        run(new MultiWindowTextGUI(screen));
    }

    /**
     * Shows the login window, which returns once the task list is quit. Every instance still
     * running is then killed and the terminal restored.
     */
    static void run(MultiWindowTextGUI gui) throws IOException {
        LauncherConfig config = new LauncherConfig();
        ProcessManager processManager = new ProcessManager();
        try {
            config.load();
            new LoginScreen(gui, new ApiClient(), config, processManager).show();
        } finally {
            processManager.killAll();
            gui.getScreen().stopScreen();
        }
    }
}
