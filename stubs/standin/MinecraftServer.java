/*
 * Stand-in for the Minecraft server (server.jar), which cannot be had here. Run as
 * "java -jar server.jar nogui" in an instance folder, it logs the server.properties and ops.json
 * it finds there, then answers each command on its standard input with a log line until "stop".
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinecraftServer {

    public static void main(String[] args) throws IOException {
        log("Starting stand-in Minecraft server, arguments: " + String.join(" ", args));
        for (String line : Files.readAllLines(Path.of("server.properties"))) {
            log("server.properties: " + line);
        }
        List<String> operators = operators();
        log("Operators in ops.json: " + String.join(", ", operators));
        log("Done! Type a command, or stop");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String command = in.readLine(); command != null; command = in.readLine()) {
            if (command.equals("stop")) {
                log("Stopping the server");
                return;
            } else if (command.equals("op @a")) {
                log("Made " + String.join(", ", operators) + " server operators");
            } else {
                log("Unknown command: " + command);
            }
        }
    }

    private static List<String> operators() throws IOException {
        List<String> names = new ArrayList<>();
        Path opsFile = Path.of("ops.json");
        if (Files.exists(opsFile)) {
            Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(Files.readString(opsFile));
            while (m.find()) names.add(m.group(1));
        }
        return names;
    }

    private static void log(String message) {
        System.out.println("[Server] " + message);
    }
}
