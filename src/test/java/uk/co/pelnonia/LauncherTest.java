/*
 * Base class for end-to-end tests that drive the real launcher UI with keystrokes and read back
 * what it draws. Before each test it wipes the launcher home and old task directories, starts a
 * TaskServer on a free port from the seed file, and writes credentials.json and config.json that
 * point at that server and at the running JVM's java binary. start runs a screen on a separate
 * thread, which owns the GUI. The helper methods queue keys on the virtual terminal and poll its
 * character buffer until the expected text shows. After each test, every window is closed until
 * the launcher thread ends, the server is stopped, and anything the launcher thread threw is
 * rethrown.
 */
package uk.co.pelnonia;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Container;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.TaskServer;
import uk.co.pelnonia.api.ApiClient;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the launcher as Main does, on Lanterna's virtual terminal, against a task server stand-in
 * on a free loopback port. user.home and java.io.tmpdir point into target/ (see pom.xml).
 */
public abstract class LauncherTest {

    /**
     * The launcher's home directory; it is deleted and re-created before each test.
     */
    protected static final Path HOME = Path.of(System.getProperty("user.home"), ".pelnonia-launcher");
    /**
     * Task directories named PelnoNiaModTesting_<iid> are created here, and the setup deletes
     * them.
     */
    protected static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));

    /** Keys typed that the GUI has not read yet. */
    private final AtomicInteger unread = new AtomicInteger();
    /**
     * A 130x45 virtual terminal whose overrides keep unread in step with its input queue. addInput
     * counts a key before queuing it, so the count is never zero while a key is still waiting.
     * pollInput lowers the count only when super.pollInput actually returned a key, not when it
     * returned null.
     */
    protected final DefaultVirtualTerminal terminal = new DefaultVirtualTerminal(new TerminalSize(130, 45)) {
        @Override
        public void addInput(KeyStroke key) {
            unread.incrementAndGet();
            super.addInput(key);
        }

        @Override
        public synchronized KeyStroke pollInput() {
            KeyStroke key = super.pollInput();
            if (key != null) unread.decrementAndGet();
            return key;
        }
    };
    /**
     * volatile because the launcher thread writes it and the test thread polls it.
     */
    protected volatile MultiWindowTextGUI gui;
    protected HttpServer server;
    protected String serverUrl;
    private Thread launcher;
    private volatile Throwable failure;

    @BeforeEach
    void startServerAndClean() throws Exception {
        deleteTree(HOME);
        // Removes task directories left by earlier tests, so file assertions see only this test's
        // output.
        try (Stream<Path> old = Files.list(TMP)) {
            for (Path dir : old.filter(p -> p.getFileName().toString().startsWith("PelnoNiaModTesting_")).toList()) {
                deleteTree(dir);
            }
        }
        // Port 0 asks the system for a free port; the port actually bound is read back on the next
        // line.
        server = TaskServer.start(0, Path.of("stubs/taskserver/seed.json"));
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.createDirectories(HOME);
        // Only serverUrl is saved, so the login form starts empty with Remember Me unticked, as
        // MainTest checks.
        Files.writeString(HOME.resolve("credentials.json"), "{\"serverUrl\": \"" + serverUrl + "\"}");
        // java17 is set to the test JVM's own java binary. Backslashes are doubled so a Windows
        // path stays a valid JSON string.
        Files.writeString(HOME.resolve("config.json"), "{\"java17\": \""
                + Path.of(System.getProperty("java.home"), "bin", "java").toString().replace("\\", "\\\\") + "\"}");
    }

    @AfterEach
    void stopLauncherAndServer() throws Throwable {
        // For up to 15 seconds, each round closes every window on the GUI thread and then waits
        // 200 ms for the launcher to end. The windows are copied into a new list first, so closing
        // them does not change the collection being iterated.
        long end = System.currentTimeMillis() + 15000;
        while (launcher != null && launcher.isAlive() && System.currentTimeMillis() < end) {
            gui.getGUIThread().invokeLater(() -> new ArrayList<>(gui.getWindows()).forEach(Window::close));
            launcher.join(200);
        }
        server.stop(0);
        // Rethrowing here fails the test when the launcher thread threw, even if every assertion
        // passed.
        if (failure != null) throw failure;
    }

    /**
     * Lets start accept screens whose show throws checked exceptions, such as Main::run with its
     * IOException.
     */
    protected interface Show {
        void show(MultiWindowTextGUI gui) throws Exception;
    }

    /** Starts the launcher as Main.main does. */
    protected void startLauncher() {
        start(Main::run);
    }

    /** Runs a screen on its own thread, which becomes the GUI thread. */
    protected void start(Show screen) {
        // Resetting gui makes the wait below see the new thread's GUI, not one left from an
        // earlier launch in the same test.
        gui = null;
        launcher = new Thread(() -> {
            try {
                TerminalScreen terminalScreen = new TerminalScreen(terminal);
                terminalScreen.startScreen();
                gui = new MultiWindowTextGUI(terminalScreen);
                // show blocks while the screen's windows are open; the thread ends when it
                // returns.
                screen.show(gui);
            } catch (Throwable t) {
                // The exception is kept instead of being lost with the thread; waitUntil reports
                // it as a cause, and the @AfterEach method rethrows it.
                failure = t;
            }
        });
        launcher.start();
        waitUntil(() -> gui != null, "no GUI");
    }

    protected void startAndLogin(String username, String password) {
        startLauncher();
        login(username, password);
        waitFor("Tasks Awaiting Review");
    }

    protected void login(String username, String password) {
        // Waiting for "Remember Me:" ensures the login window is drawn before typing. The username
        // goes in first, and Tab moves to the password field.
        waitFor("Remember Me:");
        type(username);
        key(KeyType.Tab);
        type(password);
        press("Login");
    }

    /** Another tester's session on the same task server. */
    protected ApiClient apiAs(String username) throws Exception {
        // Logs in with the username followed by "-pass". The result is not checked, so a refused
        // login leaves the client without a token.
        ApiClient api = new ApiClient();
        api.setServerUrl(serverUrl);
        api.login(username, username + "-pass");
        return api;
    }

    /** Selects a task-list row (0 is the first) and opens it. */
    protected void openTask(int row) {
        // For example, row 2 sends two ArrowDown keys, then Enter.
        for (int i = 0; i < row; i++) key(KeyType.ArrowDown);
        key(KeyType.Enter);
        waitFor("Repository:");
    }

    protected boolean launcherEnded() throws InterruptedException {
        // Waits up to 15 seconds for the launcher thread to finish.
        launcher.join(15000);
        return !launcher.isAlive();
    }

    protected void type(String text) {
        // Each character is sent as a plain key, without Ctrl or Alt.
        for (char c : text.toCharArray()) terminal.addInput(new KeyStroke(c, false, false));
    }

    protected void key(KeyType type) {
        terminal.addInput(new KeyStroke(type));
    }

    /** Focuses the index-th button with this label in the active window and presses Enter. */
    protected void press(String label, int index) {
        // Retries every 50 ms, for up to 20 seconds, until the wanted button has taken focus; only
        // then does Enter press it.
        waitUntil(() -> {
            AtomicBoolean focused = new AtomicBoolean();
            try {
                // The GUI thread holds the GUI's lock while a window waits, so look on that thread.
                gui.getGUIThread().invokeAndWait(() -> {
                    List<Button> found = new ArrayList<>();
                    // Keys typed before still go where the focus was; the GUI reads them first.
                    Window active = unread.get() == 0 ? gui.getActiveWindow() : null;
                    if (active != null) collect(active.getComponent(), label, found);
                    // If there are fewer matches than index + 1, nothing is focused and the loop
                    // tries again. Success counts only when takeFocus returns non-null.
                    if (found.size() > index) focused.set(found.get(index).takeFocus() != null);
                });
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return focused.get();
        }, "no button " + label);
        key(KeyType.Enter);
    }

    protected void press(String label) {
        press(label, 0);
    }

    private static void collect(Component component, String label, List<Button> found) {
        // Depth-first in child order, so index counts buttons in the order of the component tree.
        // Labels must match exactly: the label is "Claim & Download", not the drawn "<Claim &
        // Download>".
        if (component instanceof Button button && button.getLabel().equals(label)) found.add(button);
        if (component instanceof Container container) {
            for (Component child : container.getChildren()) collect(child, label, found);
        }
    }

    protected String screenText() {
        // Reads the terminal buffer directly, one line per row. Because of the newlines, text that
        // wraps across two rows never matches in waitFor.
        StringBuilder text = new StringBuilder();
        TerminalSize size = terminal.getTerminalSize();
        for (int row = 0; row < size.getRows(); row++) {
            for (int col = 0; col < size.getColumns(); col++) {
                text.append(terminal.getCharacter(col, row).getCharacterString());
            }
            text.append('\n');
        }
        return text.toString();
    }

    protected void waitFor(String text) {
        waitUntil(() -> screenText().contains(text), "\"" + text + "\" not shown");
    }

    protected void waitUntil(BooleanSupplier condition, String message) {
        // On timeout, fail reports the whole screen and uses the launcher thread's failure, if
        // any, as the cause.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(message + " on screen:\n" + screenText(), failure);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them, so each directory
            // is empty when its turn comes. Failures from File::delete are ignored.
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    protected static void assertFile(Path file) {
        assertTrue(Files.exists(file), file + " missing");
    }
}
