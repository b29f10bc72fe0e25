// The model stand-in: an OpenAI-style chat completions server on the loopback, written for this project. It is
// not a language model; it answers from queued lines, from the transcript, or from the player's last line.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** POST /v1/chat/completions: logs what was asked and answers one assistant message. */
final class ModelServer {

    private static final String[] SAMPLING = {"temperature", "presence_penalty", "frequency_penalty",
            "reasoning_effort", "max_completion_tokens"};
    /** The memory request names the visitor in the form it asks for: "IMPRESSION: NAME is <...>". */
    private static final Pattern VISITOR = Pattern.compile("IMPRESSION: (.+?) is <");

    private final HttpServer http;
    private final Consumer<String> log;
    private final Queue<String> replies = new ConcurrentLinkedQueue<>();
    private final AtomicInteger failures = new AtomicInteger();
    private volatile int failStatus;

    ModelServer(int port, Consumer<String> log) throws IOException {
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Only this path is served; the real API's other endpoints answer 404 from the JDK server
        // here.
        http.createContext("/v1/chat/completions", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        log.accept("[model] listening on port " + http.getAddress().getPort());
    }

    /** `model reply TEXT` and `model fail STATUS [TIMES]`. */
    void command(String args) {
        String[] parts = args.trim().split(" ", 2);
        if (parts[0].equals("reply") && parts.length == 2) {
            replies.add(parts[1]);
            log.accept("[model] queued reply " + replies.size() + ": " + parts[1]);
        } else if (parts[0].equals("fail") && parts.length == 2) {
            String[] numbers = parts[1].trim().split("\\s+");
            failStatus = Integer.parseInt(numbers[0]);
            failures.set(numbers.length > 1 ? Integer.parseInt(numbers[1]) : 1);
            log.accept("[model] the next " + failures.get() + " request(s) answer HTTP " + failStatus);
        } else {
            log.accept("Usage: model reply TEXT | model fail STATUS [TIMES]");
        }
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // No Authorization header is checked here, while the real API rejects a request
            // without a valid key with HTTP 401.
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "{\"error\":{\"message\":\"POST only\"}}");
                return;
            }
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray messages = body.getAsJsonArray("messages");
            StringBuilder line = new StringBuilder("[model] request: ").append(messages.size()).append(" message(s)");
            for (String field : SAMPLING) {
                if (body.has(field)) line.append(", ").append(field).append(' ').append(body.get(field).getAsString());
            }
            log.accept(line.toString());
            if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                // The real API's error objects also carry type, param and code fields; these
                // answers hold only a message.
                String message = failStatus == 429 ? "Rate limit reached. Please try again in 1s." : "Stand-in failure.";
                log.accept("[model] answering HTTP " + failStatus);
                send(exchange, failStatus, "{\"error\":{\"message\":\"" + message + "\"}}");
                return;
            }
            // Sampling fields are only logged; unlike a real model, they never change the answer.
            String content = answer(messages);
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // A real completion also has id, object, created, model and usage, and an index and
            // finish_reason in each choice; callers here get only choices[0].message.
            JsonObject out = new JsonObject();
            out.add("choices", choices);
            send(exchange, 200, out.toString());
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":{\"message\":\"bad request\"}}");
        }
    }

    private String answer(JsonArray messages) {
        String queued = replies.poll();
        if (queued != null) return queued;
        String system = "";
        String lastUser = "";
        for (JsonElement element : messages) {
            JsonObject m = element.getAsJsonObject();
            String content = m.get("content").getAsString();
            if (m.get("role").getAsString().equals("system") && system.isEmpty()) system = content;
            if (m.get("role").getAsString().equals("user")) lastUser = content;
        }
        Matcher visitor = VISITOR.matcher(system);
        if (system.contains("MEMORY:") && visitor.find()) return memory(visitor.group(1), lastUser);
        return "\"" + lastUser.trim() + "\", you say? Well, I hear you.";
    }

    /** A memory made of the visitor's own lines in the transcript, "[NAME]: text". */
    private static String memory(String name, String transcript) {
        List<String> said = new ArrayList<>();
        String prefix = "[" + name + "]: ";
        for (String line : transcript.split("\n")) {
            if (line.startsWith(prefix)) said.add(line.substring(prefix.length()).trim());
        }
        return "MEMORY: " + name + " came by and said: " + String.join("; ", said) + ".\n"
                + "IMPRESSION: " + name + " is a visitor who said " + said.size() + " thing(s) to me.";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
