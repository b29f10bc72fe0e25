// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.config;

import org.bukkit.configuration.ConfigurationSection;

/** NPCSpeak's config.yml: the backend kind and the OpenAI-style endpoint, key and model. */
public final class PluginConfig {

    private final ConfigurationSection config;

    public PluginConfig(ConfigurationSection config) {
        this.config = config;
    }

    public String getBackend() {
        return config.getString("backend", "openai");
    }

    public String getOpenAiUrl() {
        return config.getString("openai.url", "");
    }

    public String getOpenAiApiKey() {
        return config.getString("openai.api-key", "");
    }

    public String getOpenAiModel() {
        return config.getString("openai.model", "");
    }
}
