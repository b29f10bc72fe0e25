// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** An OpenAI-style chat completions endpoint over HTTP: model and messages only, no sampling settings. */
public final class OpenAiBackend implements AiBackend {

    private final String url;
    private final String apiKey;
    private final String model;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    public OpenAiBackend(String url, String apiKey, String model) {
        String base = url.replaceAll("/+$", "");
        this.url = base.endsWith("/chat/completions") ? base : base + "/v1/chat/completions";
        this.apiKey = apiKey;
        this.model = model;
    }

    @Override
    public CompletableFuture<String> complete(List<AiMessage> messages) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray list = new JsonArray();
        for (AiMessage m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m.role());
            o.addProperty("content", m.content());
            list.add(o);
        }
        body.add("messages", list);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(res -> {
            if (res.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + res.statusCode());
            return JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("choices").get(0)
                    .getAsJsonObject().getAsJsonObject("message").get("content").getAsString().trim();
        });
    }

    @Override
    public String getName() {
        return "openai (" + model + ")";
    }

    @Override
    public void validate() throws IllegalStateException {
        if (url.isBlank() || model == null || model.isBlank()) throw new IllegalStateException("openai url or model missing");
    }
}
