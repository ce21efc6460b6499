/*
 * Wraps the task server's JSON-over-HTTP API on one shared HttpClient. A successful login stores
 * the session token in the token field, and authorized then puts it on every later request along
 * with a query string. Task-scoped calls send the repository name and issue number through
 * taskQuery, URL-encoded. Every request goes through one send overload, which turns a
 * ConnectException into an IOException naming serverUrl. get throws on any reply other than 200,
 * while post and login return the parsed body so callers can read its "error" key. setServerUrl
 * must run before any request, because every URI is built from serverUrl.
 */
package uk.co.pelnonia.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Client of the task server. Login opens a session whose token is sent with every later call.
 * Refusals come back as the server's JSON object, with an "error" key. A server that cannot be
 * reached throws an IOException that names its serverUrl.
 */
public class ApiClient {

    /**
     * One Gson instance parses both successful bodies and error objects.
     */
    private static final Gson GSON = new Gson();

    /**
     * Every request in this class uses this one client.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private String serverUrl;
    /**
     * Only a successful login replaces this value; calls made before that send the initial value
     * in the Authorization header.
     */
    private String token = "";

    /**
     * error is null on success; on failure it holds the server's message or "HTTP <status>".
     */
    public record LoginResult(boolean success, String error) {}

    /**
     * One row of the task list. claimedBy is null while nobody holds the task.
     */
    public static class TaskEntry {
        /**
         * Gson fills these public fields by matching JSON keys to field names. A missing key
         * leaves the field's default: null, or 0 for issueIid.
         */
        public String repoName;
        public int issueIid;
        public String issueTitle;
        public String claimedBy;
    }

    /**
     * Every request reads this field, so changing it redirects later calls; the stored token is
     * kept.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * A refused login is a failed result with the server's message. A server that cannot be
     * reached throws.
     */
    public LoginResult login(String username, String password) throws IOException, InterruptedException {
        // The body is built as a JsonObject, so Gson escapes quotes or backslashes in the
        // credentials.
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        // Login skips authorized, so it carries no Authorization header and no query string. It
        // still goes through send(Builder), which adds the JSON Content-Type.
        HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(serverUrl + "/api/login"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        // The body is parsed whatever the status, so a refusal's "error" message can be read from
        // it.
        JsonObject result = GSON.fromJson(resp.body(), JsonObject.class);
        // Success needs both a 200 status and a token key; a 200 reply without a token counts as a
        // failure with "HTTP 200".
        if (resp.statusCode() == 200 && result.has("token")) {
            token = result.get("token").getAsString();
            return new LoginResult(true, null);
        }
        // For example, a 401 with {"error":"Invalid username or password"} gives that message, and
        // a 500 with {} gives "HTTP 500".
        return new LoginResult(false, result.has("error") ? result.get("error").getAsString() : "HTTP " + resp.statusCode());
    }

    public List<TaskEntry> listTasks() throws IOException, InterruptedException {
        // get throws on any non-200 reply, so only a successful body reaches Gson. Arrays.asList
        // returns a fixed-size list backed by the parsed array.
        return Arrays.asList(GSON.fromJson(get("/api/tasks", ""), TaskEntry[].class));
    }

    public JsonObject getSetup(String repoName, int issueIid) throws IOException, InterruptedException {
        // The setup is returned as raw JSON; callers read the keys they need.
        return GSON.fromJson(get("/api/setup", taskQuery(repoName, issueIid)), JsonObject.class);
    }

    public JsonObject claimTask(String repoName, int issueIid) throws IOException, InterruptedException {
        // post does not check the status, so a refused claim comes back as a JSON object with an
        // "error" key rather than as an exception.
        return post("/api/claim", repoName, issueIid, new JsonObject());
    }

    public JsonObject unclaimTask(String repoName, int issueIid) throws IOException, InterruptedException {
        return post("/api/unclaim", repoName, issueIid, new JsonObject());
    }

    /**
     * result is "pass" or "fail".
     */
    public JsonObject submitFeedback(String repoName, int issueIid, String result, String feedback)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("result", result);
        body.addProperty("feedback", feedback);
        return post("/api/feedback", repoName, issueIid, body);
    }

    /**
     * Writes the artifact's bytes to destination. A refused download throws and writes nothing.
     */
    public void downloadArtifact(String repoName, int issueIid, String artifactPath, Path destination)
            throws IOException, InterruptedException {
        // The request is built here instead of through send(Builder), so it has no Content-Type
        // header, and the reply is read as raw bytes. The query looks like
        // repo=org%2Fmod&iid=12&path=<encoded path>.
        HttpResponse<byte[]> resp = send(authorized("/api/artifact",
                taskQuery(repoName, issueIid) + "&path=" + encode(artifactPath)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The status is checked before anything is written, so a refused download leaves
        // destination untouched; the error body is dropped.
        if (resp.statusCode() != 200) {
            throw new IOException("Download of " + artifactPath + " failed: HTTP " + resp.statusCode());
        }
        // Files.write creates or truncates destination; its parent directory must already exist.
        Files.write(destination, resp.body());
    }

    /**
     * Anything but 200 throws with the server's error message.
     */
    private String get(String path, String query) throws IOException, InterruptedException {
        HttpResponse<String> resp = send(authorized(path, query).GET());
        if (resp.statusCode() != 200) {
            // The error body is parsed only on this path. The null check covers an empty body,
            // which Gson parses to null.
            JsonObject error = GSON.fromJson(resp.body(), JsonObject.class);
            // A 403 with {"error":"x"} throws IOException("x"); a 404 with an empty body throws
            // "HTTP 404".
            throw new IOException(error != null && error.has("error") ? error.get("error").getAsString()
                    : "HTTP " + resp.statusCode());
        }
        return resp.body();
    }

    private JsonObject post(String path, String repoName, int issueIid, JsonObject body)
            throws IOException, InterruptedException {
        // The status is not checked here; every reply body is parsed and returned to the caller.
        HttpResponse<String> resp = send(authorized(path, taskQuery(repoName, issueIid))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        return GSON.fromJson(resp.body(), JsonObject.class);
    }

    private HttpRequest.Builder authorized(String path, String query) {
        // The query is always appended after "?", so listTasks, which passes an empty query,
        // requests ".../api/tasks?".
        return HttpRequest.newBuilder(URI.create(serverUrl + path + "?" + query))
                .header("Authorization", "Bearer " + token);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // Every string-bodied request gets the JSON Content-Type, GETs included.
        return send(request.header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body)
            throws IOException, InterruptedException {
        try {
            // Only ConnectException is rewrapped. Other IOExceptions and InterruptedException pass
            // through unchanged.
            return httpClient.send(request, body);
        } catch (ConnectException e) {
            throw new IOException("The task server at " + serverUrl + " cannot be reached", e);
        }
    }

    private static String taskQuery(String repoName, int issueIid) {
        // For example, taskQuery("org/mod", 12) gives "repo=org%2Fmod&iid=12".
        return "repo=" + encode(repoName) + "&iid=" + issueIid;
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
