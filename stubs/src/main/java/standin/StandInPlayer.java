// Part of the stand-in server, written for this project; not the real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;

/** A player driven from the console: a name, an offline-mode UUID, where they stand and look, and what is open. */
final class StandInPlayer implements Player {

    /**
     * Fixed here; a real player's eye height changes with pose, such as when sneaking or swimming.
     */
    static final double EYE_HEIGHT = 1.62;

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile InventoryType open = InventoryType.CRAFTING;
    volatile boolean online;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getEyeLocation() {
        Location feet = location;
        return new Location(feet.getWorld(), feet.getX(), feet.getY() + EYE_HEIGHT, feet.getZ(), feet.getYaw(), feet.getPitch());
    }

    /** The world has no blocks, so anything in the same world can be seen. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        return other.getWorld() == getWorld();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public InventoryView getOpenInventory() {
        return new InventoryView(open);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean performCommand(String command) {
        server.print("[" + name + " runs] /" + command);
        return server.execute(this, command);
    }

    @Override
    public void sendMessage(String message) {
        // Formatting codes are stripped and the text goes to the console output, where a real
        // player's client would show them as colors.
        server.print("[to " + name + "] " + StandInServer.stripCodes(message));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
