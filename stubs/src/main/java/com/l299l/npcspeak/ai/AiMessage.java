// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.ai;

/** One chat message: role "system", "user" or "assistant", and its text. */
public record AiMessage(String role, String content) {
}
