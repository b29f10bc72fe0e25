// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.config;

/** One NPC's conversation settings, shared by everyone who talks to it. */
public final class NpcConfig {

    private String systemPrompt;
    private String greeting;
    private String topic;
    private String avoid;
    private Boolean memoryEnabled;
    private boolean logConversations;

    public NpcConfig(String systemPrompt, String greeting, String topic, String avoid, Boolean memoryEnabled,
            boolean logConversations) {
        this.systemPrompt = systemPrompt;
        this.greeting = greeting;
        this.topic = topic;
        this.avoid = avoid;
        this.memoryEnabled = memoryEnabled;
        this.logConversations = logConversations;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAvoid() {
        return avoid;
    }

    public void setAvoid(String avoid) {
        this.avoid = avoid;
    }

    public Boolean getMemoryEnabled() {
        return memoryEnabled;
    }

    public void setMemoryEnabled(Boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    public boolean isLogConversations() {
        return logConversations;
    }

    public void setLogConversations(boolean logConversations) {
        this.logConversations = logConversations;
    }
}
