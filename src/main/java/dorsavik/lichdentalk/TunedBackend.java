package dorsavik.lichdentalk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.l299l.npcspeak.ai.AiBackend;
import com.l299l.npcspeak.ai.AiMessage;
import com.l299l.npcspeak.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Wraps the configured OpenAI backend to send the model's knobs: temperature,
 * the penalties, the reasoning effort and the token cap. It reuses the same
 * endpoint and key, sends the assembled messages unchanged, and falls back to
 * the wrapped backend's complete() on any failure, so a provider hiccup
 * degrades to stock behaviour instead of a stall.
 */
final class TunedBackend implements AiBackend {

    private final AiBackend original;
    private final String url;
    private final String apiKey;
    private final String model;
    private final double temperature;
    private final double presencePenalty;
    private final double frequencyPenalty;
    private final String reasoningEffort;
    private final int maxTokens;
    private final HttpClient client;

    /** Sees every finished reply together with the system prompt it answered. */
    interface ReplyHook {
        /** @return the text to actually deliver, possibly rewritten */
        String onReply(String systemPrompt, String reply);
    }

    /**
     * Volatile so a hook set on one thread is seen on the HTTP completion threads.
     */
    private volatile ReplyHook hook;

    TunedBackend(AiBackend original, PluginConfig pluginConfig, ConfigurationSection t) {
        this.original = original;
        String endpoint = pluginConfig.getOpenAiUrl();
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        this.url = endpoint.endsWith("/chat/completions") ? endpoint : endpoint + "/v1/chat/completions";
        this.apiKey = pluginConfig.getOpenAiApiKey();
        this.model = pluginConfig.getOpenAiModel();
        this.temperature = t.getDouble("temperature", 0.9);
        this.presencePenalty = t.getDouble("presence-penalty", 0.6);
        this.frequencyPenalty = t.getDouble("frequency-penalty", 0.3);
        this.reasoningEffort = t.getString("reasoning-effort", "low");
        // 0 means no token cap is sent at all.
        this.maxTokens = t.getInt("max-tokens", 0);
        // Connecting may take 15 s, and each request is given 60 s in total.
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }

    void setReplyHook(ReplyHook hook) {
        this.hook = hook;
    }

    /** The knobs in one line. */
    String describe() {
        return "temperature " + temperature
            + ", presence " + presencePenalty
            + ", frequency " + frequencyPenalty
            + (reasoningEffort != null && !reasoningEffort.isBlank() ? ", reasoning " + reasoningEffort : "")
            + (maxTokens > 0 ? ", max tokens " + maxTokens : "");
    }

    /** The content of the first system message, empty when there is none. */
    private static String systemPromptOf(List<AiMessage> messages) {
        for (AiMessage m : messages) {
            if ("system".equals(m.role())) return m.content() == null ? "" : m.content();
        }
        return "";
    }

    private String filtered(List<AiMessage> messages, String reply) {
        // Read once, so a concurrent setReplyHook cannot swap the hook within one call.
        ReplyHook h = hook;
        if (h == null || reply == null) return reply;
        // The hook only sees the first system message, or an empty string when there is none.
        try { return h.onReply(systemPromptOf(messages), reply); }
        catch (RuntimeException e) { return reply; } // a filter bug must not swallow the reply
    }

    @Override
    public CompletableFuture<String> complete(List<AiMessage> messages) {
        // The hook runs on the final reply, including replies produced by the fallback to the
        // wrapped backend.
        return attempt(messages, 0).thenApply(reply -> filtered(messages, reply));
    }

    private static final java.util.regex.Pattern RETRY_AFTER =
        java.util.regex.Pattern.compile("try again in ([0-9]+(?:\\.[0-9]+)?)\\s*s", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * One completion. On HTTP 429 it waits as long as the provider asks
     * (6 s when it names no time, at most 12 s) and asks again, up to two
     * times; any other failure falls back to the wrapped backend.
     */
    private CompletableFuture<String> attempt(List<AiMessage> messages, int attempts) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("stream", false);
        body.addProperty("temperature", temperature);
        body.addProperty("presence_penalty", presencePenalty);
        body.addProperty("frequency_penalty", frequencyPenalty);
        if (reasoningEffort != null && !reasoningEffort.isBlank())
            body.addProperty("reasoning_effort", reasoningEffort);
        if (maxTokens > 0) body.addProperty("max_completion_tokens", maxTokens);
        JsonArray arr = new JsonArray();
        for (AiMessage m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.role());
            o.addProperty("content", m.content());
            arr.add(o);
        }
        body.add("messages", arr);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + apiKey)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
            .build();

        return client.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenCompose(res -> {
                // Retries happen only for attempts 0 and 1, so there are at most three requests. A
                // third 429 falls through to the error below.
                if (res.statusCode() == 429 && attempts < 2) {
                    double wait = 6.0;
                    java.util.regex.Matcher m = RETRY_AFTER.matcher(res.body());
                    if (m.find()) {
                        // Half a second is added as margin and the wait is capped at 12 s, so "try
                        // again in 3.2s" waits 3.7 s.
                        try { wait = Math.min(12.0, Double.parseDouble(m.group(1)) + 0.5); } catch (NumberFormatException ignored) {}
                    }
                    LOG.info("Model rate limit hit, asking again in " + Math.round(wait) + " s.");
                    return CompletableFuture
                        .runAsync(() -> {}, CompletableFuture.delayedExecutor(Math.round(wait * 1000), java.util.concurrent.TimeUnit.MILLISECONDS))
                        .thenCompose(v -> attempt(messages, attempts + 1));
                }
                // The error text keeps at most 200 characters of the body.
                if (res.statusCode() / 100 != 2)
                    throw new IllegalStateException("HTTP " + res.statusCode() + ": " + res.body().substring(0, Math.min(200, res.body().length())));
                JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
                // A missing choices, message or content throws here and also ends in the fallback.
                return CompletableFuture.completedFuture(root
                    .getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString().trim());
            })
            .exceptionallyCompose(ex -> original.complete(messages));
    }

    private static final Logger LOG = Logger.getLogger("LichdenTalk");

    @Override
    public String getName() { return original.getName() + " via LichdenTalk"; }

    @Override
    public void validate() throws IllegalStateException { original.validate(); }
}
