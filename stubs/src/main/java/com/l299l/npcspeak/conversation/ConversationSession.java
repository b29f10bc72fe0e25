// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.conversation;

import java.util.ArrayList;
import java.util.List;

import com.l299l.npcspeak.ai.AiMessage;

/** One player's talk with one NPC: the history, a player's line then the NPC's reply per exchange. */
public final class ConversationSession {

    private final List<AiMessage> history = new ArrayList<>();
    private int exchanges;

    public synchronized List<AiMessage> getHistory() {
        return new ArrayList<>(history);
    }

    synchronized void addExchange(String said, String reply) {
        history.add(new AiMessage("user", said));
        history.add(new AiMessage("assistant", reply));
        exchanges++;
    }

    synchronized int getExchanges() {
        return exchanges;
    }
}
