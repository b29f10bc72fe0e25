/*
 * Builds a throwaway server folder from the sample server, points NPCSpeak's model URL and the
 * server's model port at one free local port, optionally writes LichdenTalk config overrides, and
 * runs StandInServer on a daemon thread with LichdenTalk's class folder as a plugin source. Every
 * printed line goes into one list guarded by its own lock, which also wakes waiting awaits. send
 * feeds console lines, await consumes output by moving mark forward, printed peeks without
 * consuming, and close sends stop and waits.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * A stand-in server over a copy of the sample server, with LichdenTalk loaded from its built classes the way
 * the server loads a plugin jar. Tests drive it with console lines and read what it prints.
 */
final class StandIn implements AutoCloseable {

    /**
     * The temporary copy of the sample server that this instance runs in.
     */
    final File folder;
    private final StandInServer server;
    /**
     * Every line printed so far. Its monitor guards it and signals new lines.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Index of the first line await hasn't consumed yet. Only await moves it.
     */
    private int mark;

    /** Starts with these LichdenTalk config values set over the shipped config.yml. */
    StandIn(Map<String, Object> config) throws IOException {
        this(config, Map.of());
    }

    /** As above, with these stand-in server settings (standin.yml) too. */
    StandIn(Map<String, Object> config, Map<String, Object> settings) throws IOException {
        folder = Files.createTempDirectory("lichdentalk").toFile();
        copy(new File(System.getProperty("sample.server", "../stubs/server")).toPath(), folder.toPath());
        int port;
        // Port 0 asks the system for a free port. The socket is closed again so the model end can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        set(new File(folder, "standin.yml"), Map.of("model-port", port));
        set(new File(folder, "standin.yml"), settings);
        set(new File(folder, "plugins/NPCSpeak/config.yml"), Map.of("openai.url", "http://127.0.0.1:" + port));
        // The location the compiled LichdenTalk classes were loaded from. It serves as the plugin
        // source and holds the shipped config.yml.
        File classes = new File(LichdenTalk.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        File pluginConfig = new File(folder, "plugins/LichdenTalk/config.yml");
        // With no overrides nothing is written, so the plugin must write its own config on start,
        // which StartTest checks.
        if (!config.isEmpty()) {
            Files.copy(new File(classes, "config.yml").toPath(), pluginConfig.toPath());
            set(pluginConfig, config);
        }
        // Runs for each printed line, possibly on server threads, so it appends under the lock and
        // wakes every waiter.
        server = new StandInServer(folder, line -> {
            synchronized (output) {
                output.add(line);
                output.notifyAll();
            }
        }, List.of(classes));
        server.start();
        // A daemon thread, so a server that never stops can't keep the test JVM alive.
        Thread main = new Thread(server::run, "stand-in main");
        main.setDaemon(true);
        main.start();
    }

    /** Fast defaults for tests: talk starts on the first look, memory is written a second after talk ends. */
    static Map<String, Object> quick(Object... keysAndValues) {
        // A mutable copy of the defaults, so caller pairs given later override them.
        Map<String, Object> map = new java.util.LinkedHashMap<>(Map.of("proximity.delay-min-seconds", 0,
                "proximity.delay-max-seconds", 0, "memory.delay-seconds", 1, "check-interval-ticks", 2));
        // Arguments are read as key, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static void set(File file, Map<String, Object> values) throws IOException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Dotted keys such as openai.url become nested sections.
        values.forEach(yml::set);
        yml.save(file);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Files.walk gives a folder before its contents, so each target folder exists
                // before its files are copied.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    void send(String... lines) {
        for (String line : lines) server.console(line);
    }

    /**
     * Waits until each pattern matches a line after the last one awaited, in any order, and returns the line
     * the first one matched.
     */
    String await(String... regexes) {
        List<Pattern> patterns = new ArrayList<>();
        for (String regex : regexes) patterns.add(Pattern.compile(regex));
        // One 20-second deadline covers the whole await, not each pattern.
        long end = System.currentTimeMillis() + 20_000;
        synchronized (output) {
            while (true) {
                int last = -1;
                String first = null;
                for (Pattern pattern : patterns) {
                    int found = -1;
                    // Each pattern finds its own first match from mark on, so two patterns may
                    // match the same line.
                    for (int i = mark; i < output.size() && found < 0; i++) {
                        if (pattern.matcher(output.get(i)).find()) found = i;
                    }
                    // One unmatched pattern ends this round, and the loop waits for more output.
                    if (found < 0) {
                        last = -1;
                        break;
                    }
                    if (first == null) first = output.get(found);
                    last = Math.max(last, found);
                }
                if (last >= 0) {
                    mark = last + 1;
                    return first;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("No lines matching " + patterns + " after line " + mark + " of:\n"
                        + String.join("\n", output));
                try {
                    // Waiting releases the lock so the listener can append. Any wake-up leads to a
                    // rescan against the same deadline.
                    output.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Everything printed so far. */
    List<String> lines() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Whether any line since the last awaited one matches. */
    boolean printed(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (output) {
            // Reads from mark without moving it.
            for (int i = mark; i < output.size(); i++) if (pattern.matcher(output.get(i)).find()) return true;
        }
        return false;
    }

    /** Lets the server run that many ticks, then waits for it to get there. */
    void ticks(int ticks) {
        // A unique token, so an older echo line can't match.
        String token = "tick-mark-" + System.nanoTime();
        // Console lines run in order, so the echo runs only after the wait ticks have passed, and
        // the server answers it as an unknown command.
        send("wait " + ticks, "echo " + token);
        await("Unknown command: echo " + token);
    }

    /** A loaded plugin, to look at the stand-ins' state. */
    <T> T plugin(String name, Class<T> type) {
        // Class.cast passes null through, so a plugin that isn't loaded comes back as null.
        return type.cast(server.plugin(name));
    }

    File file(String path) {
        return new File(folder, path);
    }

    @Override
    public void close() throws InterruptedException {
        // Asks the server to stop, then blocks until it has.
        send("stop");
        server.awaitStopped();
    }
}
