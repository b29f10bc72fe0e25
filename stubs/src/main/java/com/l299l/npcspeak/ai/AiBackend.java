// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A model that answers a list of chat messages. */
public interface AiBackend {

    CompletableFuture<String> complete(List<AiMessage> messages);

    String getName();

    /** Throws when the backend's settings cannot work. */
    void validate() throws IllegalStateException;
}
