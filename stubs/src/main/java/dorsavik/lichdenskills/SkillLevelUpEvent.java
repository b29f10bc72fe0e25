// Stand-in for the LichdenSkills plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package dorsavik.lichdenskills;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after a player's level in a skill was set; LichdenTalk reaches it by class name. */
public class SkillLevelUpEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String skill;
    private final int level;
    private final int previousLevel;

    public SkillLevelUpEvent(Player player, String skill, int level, int previousLevel) {
        this.player = player;
        this.skill = skill;
        this.level = level;
        this.previousLevel = previousLevel;
    }

    public Player getPlayer() {
        return player;
    }

    /** The skill's plain lowercase name, e.g. {@code mining}. */
    public String getSkill() {
        return skill;
    }

    public int getLevel() {
        return level;
    }

    public int getPreviousLevel() {
        return previousLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
