/*
 * Stand-in for the task server, which cannot be had here. It serves on 127.0.0.1 the paths that
 * ApiClient calls, with users and tasks loaded from a seed file, and serves the files in the
 * "files" folder beside the seed: build artifacts under /api/artifact, registered mods under
 * /files/<name>. "${server}" in the seed is replaced with this server's own address.
 * Run: java -cp target/pelnonia-launcher.jar standin.TaskServer <port> stubs/taskserver/seed.json
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TaskServer {

    private static final Gson GSON = new Gson();

    private final JsonObject users;
    private final JsonArray tasks;
    private final Path files;
    private final Map<String, String> sessions = new HashMap<>();

    private TaskServer(JsonObject seed, Path files) {
        this.users = seed.getAsJsonObject("users");
        this.tasks = seed.getAsJsonArray("tasks");
        this.files = files;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Task server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port.
     */
    public static HttpServer start(int port, Path seedFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String seed = Files.readString(seedFile)
                .replace("${server}", "http://127.0.0.1:" + server.getAddress().getPort());
        TaskServer state = new TaskServer(GSON.fromJson(seed, JsonObject.class),
                seedFile.toAbsolutePath().normalize().getParent().resolve("files"));
        server.createContext("/api/", state::handleApi);
        server.createContext("/files/", exchange -> state.sendFile(exchange,
                exchange.getRequestURI().getPath().substring("/files/".length())));
        server.start();
        return server;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class)
                : null;
        if (path.equals("/api/login")) {
            String username = body.get("username").getAsString();
            if (!users.has(username) || !users.get(username).getAsString().equals(body.get("password").getAsString())) {
                sendError(exchange, 401, "Invalid username or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, username);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            send(exchange, 200, result);
            return;
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth != null ? sessions.get(auth.replace("Bearer ", "")) : null;
        if (user == null) {
            sendError(exchange, 401, "Not logged in");
            return;
        }
        if (path.equals("/api/tasks")) {
            JsonArray list = new JsonArray();
            for (JsonElement t : tasks) {
                JsonObject task = t.getAsJsonObject();
                if (task.has("result")) continue;
                JsonObject entry = new JsonObject();
                for (String key : new String[]{"repoName", "issueIid", "issueTitle", "claimedBy"}) {
                    if (task.has(key)) entry.add(key, task.get(key));
                }
                list.add(entry);
            }
            send(exchange, 200, list);
            return;
        }

        Map<String, String> query = query(exchange);
        JsonObject task = findTask(query.get("repo"), query.get("iid"));
        if (task == null) {
            sendError(exchange, 404, "Unknown task");
            return;
        }
        String holder = task.has("claimedBy") && !task.get("claimedBy").isJsonNull()
                ? task.get("claimedBy").getAsString() : null;
        JsonObject result = new JsonObject();
        switch (path) {
            case "/api/setup" -> {
                result.add("testingPlan", task.get("testingPlan"));
                result.add("artifacts", task.get("artifacts"));
                send(exchange, 200, result);
            }
            case "/api/claim" -> {
                if (holder != null && !holder.equals(user)) {
                    sendError(exchange, 409, "Task is already claimed by " + holder);
                    return;
                }
                task.addProperty("claimedBy", user);
                result.addProperty("claimedBy", user);
                send(exchange, 200, result);
            }
            case "/api/unclaim", "/api/feedback" -> {
                if (!user.equals(holder)) {
                    sendError(exchange, 403, "Task is not claimed by you");
                    return;
                }
                if (path.equals("/api/unclaim")) {
                    task.remove("claimedBy");
                } else {
                    task.add("result", body.get("result"));
                    task.add("feedback", body.get("feedback"));
                    System.out.println("Feedback on " + task.get("repoName").getAsString() + " #"
                            + task.get("issueIid").getAsInt() + " from " + user + ": "
                            + body.get("result").getAsString() + "\n" + body.get("feedback").getAsString());
                }
                result.addProperty("success", true);
                send(exchange, 200, result);
            }
            case "/api/artifact" -> {
                for (JsonElement a : task.getAsJsonArray("artifacts")) {
                    String artifactPath = a.getAsJsonObject().get("path").getAsString();
                    if (artifactPath.equals(query.get("path"))) {
                        sendFile(exchange, Path.of(artifactPath).getFileName().toString());
                        return;
                    }
                }
                sendError(exchange, 404, "Unknown artifact");
            }
            default -> sendError(exchange, 404, "Unknown path " + path);
        }
    }

    private JsonObject findTask(String repo, String iid) {
        for (JsonElement t : tasks) {
            JsonObject task = t.getAsJsonObject();
            if (task.get("repoName").getAsString().equals(repo) && task.get("issueIid").getAsString().equals(iid)) {
                return task;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            sendError(exchange, 404, "No such file: " + name);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        send(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
