// The stand-in server, written for this project so LichdenTalk can run here; it is not Paper. It hosts plugins the
// way Paper does (plugin.yml, dependency order, a main thread of 20 ticks a second, events), in one world with no
// blocks, with players and NPC clicks driven from console lines instead of game clients.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Run as {@code java -jar lichdentalk-stubs-server.jar FOLDER}: reads FOLDER/standin.yml (model-port,
 * disabled-plugins), starts the model stand-in, loads the stand-in plugins and every FOLDER/plugins/*.jar, and
 * takes console lines on standard input.
 */
public final class StandInServer implements Server {

    /** The stand-in plugins in the stubs jar, enabled first and in this order: name, main class, command. */
    private static final String[][] BUILT_IN = {
        {"PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin", "papi"},
        {"Citizens", "net.citizensnpcs.Citizens", "npc"},
        {"NPCSpeak", "com.l299l.npcspeak.NPCSpeak", ""},
        {"Jobs", "com.gamingmesh.jobs.Jobs", "jobs"},
        {"RealisticSeasons", "me.casperge.realisticseasons.RealisticSeasons", "season"},
        {"LichdenSkills", "dorsavik.lichdenskills.LichdenSkills", "skills"},
    };
    private static final long TICK_MILLIS = 50;

    private final File folder;
    private final Consumer<String> out;
    private final List<File> extraPlugins;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World("world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(stripCodes(message));
        }

        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private ModelServer model;
    private long tick;
    private long holdUntil;
    private volatile boolean running;

    /** A server over FOLDER that prints to {@code out} and loads {@code extraPlugins} (jars or class folders) too. */
    public StandInServer(File folder, Consumer<String> out, List<File> extraPlugins) {
        this.folder = folder;
        this.out = out;
        this.extraPlugins = extraPlugins;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."),
                System.out::println, List.of());
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) server.console(line);
            } catch (IOException e) {
                server.print("Console closed: " + e.getMessage());
            }
            server.console("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Sets up logging, starts the model stand-in, loads and enables every plugin. */
    public void start() throws IOException {
        Bukkit.setServer(this);
        HandlerList.unregisterAll();
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                Throwable thrown = record.getThrown();
                print("[" + record.getLoggerName() + "] " + level + record.getMessage()
                        + (thrown == null ? "" : " (" + thrown + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(folder, "standin.yml"));
        int port = settings.getInt("model-port", 0);
        if (port > 0) model = new ModelServer(port, this::print);
        Set<String> disabled = new HashSet<>(settings.getStringList("disabled-plugins"));
        File pluginsFolder = new File(folder, "plugins");
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String[] builtIn : BUILT_IN) {
            if (disabled.contains(builtIn[0])) continue;
            PluginDescriptionFile description = new PluginDescriptionFile(builtIn[0], "stand-in", builtIn[1],
                    List.of(), List.of(), builtIn[2].isEmpty() ? List.of() : List.of(builtIn[2]));
            try {
                loaded.add(instantiate(description, getClass().getClassLoader(), pluginsFolder));
            } catch (ReflectiveOperationException e) {
                print("[Server] SEVERE: Could not load stand-in " + builtIn[0] + ": " + e);
            }
        }
        List<File> sources = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            sources.addAll(Arrays.asList(jars));
        }
        sources.addAll(extraPlugins);
        for (File source : sources) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) throw new IOException("no plugin.yml");
                YamlConfiguration descriptor = new YamlConfiguration();
                try (var in = yml.openStream()) {
                    descriptor.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                loaded.add(instantiate(new PluginDescriptionFile(descriptor), loader, pluginsFolder));
            } catch (IOException | RuntimeException | ReflectiveOperationException e) {
                print("[Server] SEVERE: Could not load plugin " + source.getName() + ": " + e);
            }
        }
        enableInOrder(loaded);
    }

    private JavaPlugin instantiate(PluginDescriptionFile description, ClassLoader loader, File pluginsFolder)
            throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        return plugin;
    }

    /** Enables each plugin once its dependencies are enabled; a missing dependency keeps it from loading. */
    private void enableInOrder(List<JavaPlugin> loaded) {
        Set<String> names = new HashSet<>();
        for (JavaPlugin plugin : loaded) names.add(plugin.getName());
        List<JavaPlugin> waiting = new ArrayList<>();
        for (JavaPlugin plugin : loaded) {
            List<String> missing = new ArrayList<>(plugin.getDescription().getDepend());
            missing.removeAll(names);
            if (missing.isEmpty()) waiting.add(plugin);
            else print("[Server] SEVERE: Could not load '" + plugin.getName() + "': unknown dependencies " + missing);
        }
        Set<String> done = new HashSet<>();
        while (!waiting.isEmpty()) {
            JavaPlugin next = null;
            for (JavaPlugin plugin : waiting) {
                // Only depend and softdepend order the plugins here; Paper also honors loadbefore
                // from plugin.yml, which this stub ignores.
                boolean ready = done.containsAll(plugin.getDescription().getDepend());
                for (String soft : plugin.getDescription().getSoftDepend()) {
                    if (names.contains(soft) && !done.contains(soft)) ready = false;
                }
                if (ready) {
                    next = plugin;
                    break;
                }
            }
            if (next == null) next = waiting.get(0); // a dependency loop: take them in load order
            waiting.remove(next);
            done.add(next.getName());
            pluginManager.addPlugin(next);
            print("[Server] Enabling " + next.getName() + " " + next.getDescription().getVersion());
            pluginManager.enablePlugin(next);
            enabledOrder.add(next);
            // Only command names are registered, not aliases or the plugin:command form, and a
            // later plugin with the same command name takes it over; Paper keeps the first owner
            // under the plain name.
            for (String command : next.getDescription().getCommands()) commands.put(command.toLowerCase(Locale.ROOT), next);
        }
        print("[Server] Done: " + enabledOrder.size() + " plugin(s) loaded.");
    }

    /** The main thread: due tasks, then queued console lines, 20 times a second until stop. */
    public void run() {
        running = true;
        long next = System.currentTimeMillis();
        while (running) {
            tick++;
            scheduler.tick();
            while (running && tick >= holdUntil && !console.isEmpty()) handle(console.poll());
            next += TICK_MILLIS;
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        for (int i = enabledOrder.size() - 1; i >= 0; i--) {
            print("[Server] Disabling " + enabledOrder.get(i).getName());
            pluginManager.disablePlugin(enabledOrder.get(i));
        }
        if (model != null) model.stop();
        print("[Server] Stopped.");
        stopped.countDown();
    }

    /** Queues one console line for the main thread. */
    public void console(String line) {
        console.add(line);
    }

    /** Waits until the server has stopped and disabled its plugins. */
    public void awaitStopped() throws InterruptedException {
        stopped.await();
    }

    synchronized void print(String line) {
        out.accept(line);
    }

    static String stripCodes(String text) {
        return text.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
    }

    private void handle(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1], w[0].length())) : "";
        try {
            // Paper's console treats every line as a command; here these words are taken first, so
            // a plugin command of the same name is never reached from the console.
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "wait" -> holdUntil = tick + Long.parseLong(w[1]);
                case "stop" -> running = false;
                case "model" -> {
                    if (model == null) print("No model stand-in: set model-port in standin.yml.");
                    else model.command(rest);
                }
                case "join" -> join(w[1]);
                case "quit" -> quit(online(w[1]));
                case "tp" -> {
                    StandInPlayer p = online(w[1]);
                    Location at = p.location;
                    // Setting the location fires no PlayerTeleportEvent, unlike a teleport on
                    // Paper.
                    p.location = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                            Double.parseDouble(w[4]), w.length > 5 ? Float.parseFloat(w[5]) : at.getYaw(),
                            w.length > 6 ? Float.parseFloat(w[6]) : at.getPitch());
                    print(p.getName() + " is at " + p.location);
                }
                case "face" -> face(online(w[1]), npc(w[2]));
                case "say" -> say(online(w[1]), rest.substring(w[1].length()).trim());
                case "run" -> online(w[1]).performCommand(rest.substring(w[1].length()).trim());
                case "click" -> pluginManager.callEvent(new NPCRightClickEvent(npc(w[2]), online(w[1])));
                case "gamemode" -> {
                    StandInPlayer p = online(w[1]);
                    // Unlike Paper, no PlayerGameModeChangeEvent is fired, so no plugin can cancel
                    // the change.
                    p.gameMode = GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
                    print(p.getName() + " is in " + p.gameMode);
                }
                case "open" -> {
                    StandInPlayer p = online(w[1]);
                    // Unlike Paper, no InventoryOpenEvent is fired; only what getOpenInventory
                    // reports changes.
                    p.open = InventoryType.valueOf(w[2].toUpperCase(Locale.ROOT));
                    print(p.getName() + " opened " + p.open);
                }
                case "close" -> {
                    StandInPlayer p = online(w[1]);
                    // No InventoryCloseEvent is fired here, unlike Paper.
                    p.open = InventoryType.CRAFTING;
                    print(p.getName() + " closed the window");
                }
                default -> execute(consoleSender, line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("Bad line '" + line + "': " + (e.getMessage() == null ? e : e.getMessage()));
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private static NPC npc(String id) {
        NPC npc = CitizensAPI.getNPCRegistry() == null ? null : CitizensAPI.getNPCRegistry().getById(Integer.parseInt(id));
        if (npc == null || !npc.isSpawned()) throw new IllegalArgumentException("no NPC #" + id);
        return npc;
    }

    private void join(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        if (p.online) throw new IllegalArgumentException(name + " is already online");
        // Every join starts at 0, 64, 0 in survival with nothing open; Paper instead restores a
        // returning player's saved position and game mode.
        p.location = new Location(world, 0, 64, 0, 0f, 0f);
        p.gameMode = GameMode.SURVIVAL;
        p.open = InventoryType.CRAFTING;
        p.online = true;
        print(p.getName() + " joined the game");
        // Only PlayerJoinEvent is fired; the login events Paper fires before it, such as
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent, never are, so no plugin can refuse the
        // join.
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        print(p.getName() + " left the game");
    }

    /** Turns the player's eyes to the NPC's head, 1.6 above its feet. */
    private void face(StandInPlayer p, NPC npc) {
        Location eye = p.getEyeLocation();
        Location feet = npc.getEntity().getLocation();
        double dx = feet.getX() - eye.getX();
        double dy = feet.getY() + 1.6 - eye.getY();
        double dz = feet.getZ() - eye.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        Location at = p.location;
        p.location = new Location(world, at.getX(), at.getY(), at.getZ(), yaw, pitch);
        print(p.getName() + " looks at " + npc.getName() + " #" + npc.getId());
    }

    private void say(StandInPlayer p, String text) {
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        // Paper fires this event off the main thread for player chat; here it runs on the main
        // thread, between scheduled tasks.
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("<" + p.getName() + "> " + text);
    }

    /** Runs a command line as the sender; prints "Unknown command" when no enabled plugin has it. */
    boolean execute(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin plugin = commands.get(label);
        if (plugin == null || !plugin.isEnabled()) {
            // The message goes to the console output even for a player sender; Paper sends its
            // unknown-command message to the sender.
            print("Unknown command: " + line);
            return false;
        }
        try {
            if (plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) return true;
            // Always this fixed text; Paper sends the usage from plugin.yml with <command>
            // replaced, and nothing when it has none.
            sender.sendMessage("Usage: /" + label);
        } catch (RuntimeException e) {
            // Only logged here; Paper also tells the sender that an internal error occurred.
            plugin.getLogger().log(Level.SEVERE, "Command '" + line + "' failed", e);
        }
        return false;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == consoleSender) print("[console] " + commandLine);
        return execute(sender, commandLine);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, which a caller may change; Paper returns an unmodifiable view that
        // follows players joining and leaving.
        List<Player> online = new ArrayList<>();
        synchronized (players) {
            for (StandInPlayer p : players.values()) if (p.online) online.add(p);
        }
        return online;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    /** Anyone who has joined since the server started. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    /** The plugin of that name, for tests that look at it directly. */
    public Plugin plugin(String name) {
        return pluginManager.getPlugin(name);
    }
}
