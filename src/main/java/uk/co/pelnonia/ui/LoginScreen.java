/*
 * Builds the login form, pre-filled from the stored credentials, and on a successful login writes
 * the entered values back to the config and moves on to the task list. show() blocks until the
 * window closes. The login button's handler makes the blocking server call and, on success, opens
 * the task list from inside that same handler, so the later screens run nested within this call.
 */
package uk.co.pelnonia.ui;

import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.CheckBox;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.util.List;

import uk.co.pelnonia.api.ApiClient;
import uk.co.pelnonia.config.LauncherConfig;
import uk.co.pelnonia.minecraft.ProcessManager;

/**
 * Centered login form with username, password, remember me checkbox.
 */
public class LoginScreen {

    private final WindowBasedTextGUI gui;
    private final ApiClient apiClient;
    private final LauncherConfig config;
    private final ProcessManager processManager;

    public LoginScreen(WindowBasedTextGUI gui, ApiClient apiClient, LauncherConfig config, ProcessManager processManager) {
        this.gui = gui;
        this.apiClient = apiClient;
        this.config = config;
        this.processManager = processManager;
    }

    public void show() {
        BasicWindow window = new BasicWindow("Acme Testing Launcher - Login");
        window.setHints(List.of(Window.Hint.CENTERED));

        Panel panel = new Panel(new GridLayout(2));

        // creds is one shared object. The fields set after a login are the ones saveCredentials()
        // writes, and its serverUrl is the only server address used here.
        LauncherConfig.Credentials creds = config.getCredentials();

        panel.addComponent(new Label("Username:"));
        TextBox usernameBox = new TextBox(creds.username);
        panel.addComponent(usernameBox);

        panel.addComponent(new Label("Password:"));
        // setMask('*') only hides the text on screen; getText() still returns the typed password.
        TextBox passwordBox = new TextBox(creds.password).setMask('*');
        panel.addComponent(passwordBox);

        panel.addComponent(new Label("Remember Me:"));
        CheckBox rememberBox = new CheckBox().setChecked(creds.rememberMe);
        panel.addComponent(rememberBox);

        panel.addComponent(new EmptySpace());
        Button loginButton = new Button("Login", () -> {
            // The username is trimmed but the password is kept as typed, so spaces around a
            // password are sent and stored.
            String username = usernameBox.getText().trim();
            String password = passwordBox.getText();

            if (username.isBlank() || password.isBlank()) {
                MessageDialog.showMessageDialog(gui, "Error", "All fields are required.", MessageDialogButton.OK);
                return;
            }

            // Set on every click, so the server address comes from the config at click time.
            apiClient.setServerUrl(creds.serverUrl);

            try {
                ApiClient.LoginResult result = apiClient.login(username, password);
                if (result.success()) {
                    // Credentials are updated and saved whether or not Remember Me is ticked; only
                    // the rememberMe flag records that choice.
                    creds.username = username;
                    creds.password = password;
                    creds.rememberMe = rememberBox.isChecked();
                    // An exception thrown here, after a successful login, is caught below and
                    // reported as a connection failure.
                    config.saveCredentials();

                    window.close();
                    // This show() blocks until the task list window closes, so this handler
                    // returns only then.
                    new TaskListScreen(gui, apiClient, config, processManager).show();
                } else {
                    MessageDialog.showMessageDialog(gui, "Login Failed", result.error(), MessageDialogButton.OK);
                }
            } catch (Exception e) {
                MessageDialog.showMessageDialog(gui, "Error", "Connection failed: " + e.getMessage(), MessageDialogButton.OK);
            }
        });
        panel.addComponent(loginButton);

        window.setComponent(panel);
        gui.addWindowAndWait(window);
    }
}
