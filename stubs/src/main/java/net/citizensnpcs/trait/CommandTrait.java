// Stand-in for the Citizens API, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs.trait;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** An NPC's command menu: commands run from the console when it is clicked, {player} naming the clicker. */
public class CommandTrait {

    /** Which click the commands answer. */
    public enum Hand { LEFT, RIGHT, BOTH }

    private final List<String> commands;

    public CommandTrait(List<String> commands) {
        this.commands = List.copyOf(commands);
    }

    /**
     * The hand is ignored here; Citizens runs only the commands whose hand matches the click.
     */
    public void dispatch(Player player, Hand hand) {
        for (String command : commands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
        }
    }
}
