package dorsavik.lichdentalk;

import com.l299l.npcspeak.NPCSpeak;
import com.l299l.npcspeak.ai.AiBackend;
import com.l299l.npcspeak.ai.AiMessage;
import com.l299l.npcspeak.config.NpcConfig;
import com.l299l.npcspeak.conversation.ConversationManager;
import com.l299l.npcspeak.conversation.ConversationSession;
import com.l299l.npcspeak.npc.NPCSpeakTrait;
import com.l299l.npcspeak.npc.NpcData;
import com.l299l.npcspeak.npc.NpcFormatter;
import com.l299l.npcspeak.npc.NpcManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.CommandTrait;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The layer over NPCSpeak:
 *
 *   - each NPC gets a personality context loaded from contexts/&lt;npc-id&gt;.yml;
 *   - conversations start when a player stands near an NPC and looks at it, and
 *     end when they walk away or fall silent;
 *   - each NPC keeps a summarized memory of each player across sessions, stored
 *     by {@link MemoryStore}, and a standing tiered to its kind of relationship;
 *   - the prompt carries the player's trade (Jobs Reborn), visible skills,
 *     employment (see {@link Employers}), news, jobs from NotQuests and market
 *     prices;
 *   - greetings rotate between "first" and "again" lines from greetings.yml.
 */
public final class LichdenTalk extends JavaPlugin implements Listener {

    /**
     * Order is meaningful: tierIndex compares positions in this array and tierOf walks it upward
     * from index 1, so a tier added here must sit where its rank belongs, for example "friend" is
     * index 4 and outranks "close" at 3.
     */
    static final String[] TIERS = {"stranger", "known", "regular", "close", "friend", "good_friend", "best_friend"};
    /**
     * Group 1 is the word inside the double brackets, including "job: <name>" with everything up
     * to the closing bracket; the surrounding whitespace is part of the match, so stripping a
     * marker out of "Take it. [[offer]] Well?" leaves a single gap rather than a hole.
     */
    private static final Pattern MARKER = Pattern.compile(
            "\\s*\\[\\[\\s*(offer|accepted|declined|deal|taken|job\\s*:[^\\]]*)\\s*]]\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ASKS_FOR_WORK = Pattern.compile(
            "\\b(job|jobs|work|quest|task|hire|paying|pays|earn|errand)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches both {market_prices}, where group 1 is null, and {market_prices:Ores, Food}, where
     * group 1 is the category list handed to MarketPrices.block.
     */
    private static final Pattern MARKET_TOKEN = Pattern.compile("\\{market_prices(?::([A-Za-z0-9_, ]*))?}");

    private NPCSpeak npcSpeak;
    private NpcManager npcs;
    private ConversationManager conversations;
    /**
     * Stays null when reflection fails, and finish then falls back to clearing the player and
     * sending NPCSpeak's farewell itself.
     */
    private Method endConversation;       // private in NPCSpeak, reached by reflection
    private Field sessionsField;          // NPCSpeak's live session map, read before endConversation wipes it
    /**
     * Null when the backend could not be reached; memoryOn then reports memory off and remember
     * does nothing.
     */
    private Summarizer summarizer;
    /**
     * Only set when NPCSpeak's backend is openai and the field could be swapped; without it no
     * reply hook exists and markers in replies are never read.
     */
    private TunedBackend tuned;
    private final Contexts contexts = new Contexts();
    private final QuestJobs jobs = new QuestJobs();
    private final MarketPrices market = new MarketPrices();
    private MemoryStore memory;
    private Employers employers;
    private JobsBridge jobsBridge;
    private SeasonBoosts seasonBoosts;
    /**
     * Starts empty so pickLine finds no sections until loadLines has run; loadLines replaces the
     * whole object rather than merging into it.
     */
    private FileConfiguration lines = new YamlConfiguration();

    /**
     * NPC id to the prompt without any per-player layers, filled from NPCSpeak at enable and
     * overwritten by applyContexts; restoreBase and onDisable write these back. Null prompts are
     * stored as "" because a ConcurrentHashMap rejects null values.
     */
    private final Map<String, String> basePrompts = new ConcurrentHashMap<>();
    /**
     * One tracked conversation per player, holding the composed prompt; written on the main thread
     * but read by the reply hook and the async chat event, hence a concurrent map.
     */
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    /** offer one player is sitting on, keyed by player */
    private final Map<UUID, Employers.Offer> offers = new ConcurrentHashMap<>();
    /** quest offer one player has been handed, keyed by player */
    private final Map<UUID, QuestOffers.Pending> questOffers = new ConcurrentHashMap<>();
    /** what each player last said in their current conversation, for offer answers */
    private final Map<UUID, String> lastSaid = new ConcurrentHashMap<>();
    /** the reply each player just got, so an answer naming a job can find it */
    private final Map<UUID, String> lastReply = new ConcurrentHashMap<>();
    /** jobs a player already took in talk this conversation, so the same one is not offered again */
    private final Map<UUID, Set<String>> takenInTalk = new ConcurrentHashMap<>();
    /** accepted jobs awaiting completion, for the bonus paid on turn-in */
    private QuestOffers questLedger;
    /** /lichdentalk offer <npc> for one player: "uuid:npc" keys, consumed by the next prompt */
    private final Set<String> forcedOffers = ConcurrentHashMap.newKeySet();
    /** /lichdentalk deal <npc> for one player: "uuid:npc" keys, consumed by the next prompt */
    private final Set<String> forcedDeals = ConcurrentHashMap.newKeySet();

    /**
     * A better price a keeper has decided to give one player at their stall.
     * Made when the model marks [[deal]] in a reply and handed to the configured
     * deal command.
     */
    private static final class DealOffer {
        /**
         * NPCSpeak id of the keeper, compared in onReply so only a reply from this NPC can make
         * the deal.
         */
        final String npcId;
        /**
         * Stall key passed to the deal command and to MarketPrices.stallName for the spoken name.
         */
        final String stall;
        final int buy;   // percent off what the player buys
        final int sell;  // percent more for what the player sells
        final int days;  // how long the better price keeps
        /**
         * Set once the [[deal]] marker is acted on, so a second marker in a later reply of the
         * same conversation does not run the deal command again; volatile because composePrompt
         * and the scheduled reply task may run on different threads.
         */
        volatile boolean made;

        DealOffer(String npcId, String stall, int buy, int sell, int days) {
            this.npcId = npcId;
            this.stall = stall;
            this.buy = buy;
            this.sell = sell;
            this.days = days;
        }
    }

    /** a keeper's decision to offer one player a better price at their stall */
    private final Map<UUID, DealOffer> dealOffers = new ConcurrentHashMap<>();
    /**
     * Cleared whenever the player is talking, spectating, using a menu or looking at nothing, so
     * the look timer restarts from zero rather than resuming.
     */
    private final Map<UUID, Gaze> gaze = new HashMap<>();               // main thread only
    /**
     * Citizens ids per player; proximity skips these until rearm sees the player beyond the leave
     * distance.
     */
    private final Map<UUID, Set<Integer>> spent = new HashMap<>();      // NPCs that wait until the player walks away
    private final Map<UUID, Long> lastChat = new ConcurrentHashMap<>(); // last chat line per player
    /**
     * Set when a proximity start is attempted, so the same player and NPC cannot restart within
     * proximity.cooldown-seconds even after walking away and back.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();        // "uuid:npc" -> ok after millis
    /**
     * Keyed "npcId:pool" with the lines most recently picked from that pool, trimmed in pickLine
     * to a window that scales with the pool size.
     */
    private final Map<String, ArrayDeque<String>> recentLines = new HashMap<>();
    /**
     * Shared by gaze delays, offer and deal chances, wage draws and line picks.
     */
    private final Random random = new Random();
    /**
     * Set by repair; stops the delayed fallback from running repair twice and gates the {my_jobs}
     * warning in applyContexts until Citizens ids have been checked.
     */
    private boolean repaired = false;

    /**
     * Order matters here: greetings load first, NPCSpeak must exist, the reflective handles are
     * looked up before the backend is wrapped and the summarizer built, base prompts are captured
     * before applyContexts overwrites them, and timers start last. Each reflective step fails soft
     * by nulling its handle and logging instead of aborting.
     */
    public void onEnable() {
        saveDefaultConfig();
        if (!new File(getDataFolder(), "greetings.yml").exists()) saveResource("greetings.yml", false);
        loadLines();

        // A null here means NPCSpeak is not loaded; disabling and returning keeps every later step
        // from touching managers that do not exist.
        npcSpeak = (NPCSpeak) getServer().getPluginManager().getPlugin("NPCSpeak");
        if (npcSpeak == null) {
            getLogger().severe("NPCSpeak not found, disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        npcs = npcSpeak.getNpcManager();
        conversations = npcSpeak.getConversationManager();
        try {
            // The boolean parameter is passed from finish and tells NPCSpeak whether to send its
            // own farewell.
            endConversation = ConversationManager.class.getDeclaredMethod(
                    "endConversation", Player.class, NpcData.class, boolean.class);
            endConversation.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            endConversation = null;
            getLogger().warning("NPCSpeak endConversation not reachable, conversations will end silently.");
        }
        try {
            // Read in historyOf as a map of player UUID to NPC id to session, before
            // endConversation has a chance to clear it.
            sessionsField = ConversationManager.class.getDeclaredField("sessions");
            sessionsField.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            sessionsField = null;
            getLogger().warning("NPCSpeak sessions not reachable, memory cannot read transcripts.");
        }
        // Must run before hookCareers, which attaches onReply to the wrapped backend only if it
        // was installed.
        installTunedBackend();
        try {
            // Both reflective and runtime failures are caught, so a changed NPCSpeak costs only
            // memory, not the plugin.
            summarizer = new Summarizer(conversations);
        } catch (ReflectiveOperationException | RuntimeException e) {
            summarizer = null;
            getLogger().warning("NPCSpeak backend not reachable, memory is off: " + e.getMessage());
        }

        memory = new MemoryStore(new File(getDataFolder(), "memory"),
                new File(npcSpeak.getDataFolder(), "memory"));
        employers = new Employers(new File(getDataFolder(), "employers"));
        questLedger = new QuestOffers(new File(getDataFolder(), "quests"));
        // Snapshot NPCSpeak's own prompts first, so an NPC without a context file still has a base
        // to restore.
        for (NpcData data : npcs.getAll()) {
            String prompt = data.getConfig().getSystemPrompt();
            basePrompts.put(data.getId(), prompt == null ? "" : prompt);
        }

        applyContexts();

        // Memory needs all three: the summarizer, the sessions field and the config switch, the
        // same test memoryOn makes.
        if (summarizer != null && sessionsField != null && getConfig().getBoolean("memory.enabled", true)) {
            getLogger().info("Evolving memory ready through " + summarizer.backendName()
                    + ", stored in " + new File(getDataFolder(), "memory").getPath() + ".");
        }

        getServer().getPluginManager().registerEvents(this, this);
        hookCareers();
        applyClickMode();

        // A zero or negative interval is raised to one tick; tick reads the same key again as the
        // gaze step, so the timer period and the counted ticks agree.
        long tick = Math.max(1, getConfig().getInt("check-interval-ticks", 10));
        Bukkit.getScheduler().runTaskTimer(this, this::tick, tick, tick);

        // Wages fall due in whole days, so pay on a slow cadence for anyone
        // already online; each player is also picked up a few seconds after they join.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // 20 ticks per second: first run after 1200 ticks (one minute), then every 36000 ticks
            // (30 minutes). payStipend pays at most once per date, so the repeats cost nothing
            // extra.
            for (Player player : Bukkit.getOnlinePlayers()) payStipend(player);
        }, 20L * 60L, 20L * 60L * 30L);

        // Catches the case where the Citizens enable event already fired.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!repaired) {
                getLogger().info("Citizens enable event not seen, running boot repair now.");
                repair();
            }
        }, 200L);
        getLogger().info("LichdenTalk enabled.");
    }

    /**
     * Puts each NPC's base prompt back so NPCSpeak is not left holding a prompt composed for one
     * player; npcs is null when enable stopped early.
     */
    public void onDisable() {
        // Leave NPCs behind in a clean state.
        for (Map.Entry<String, String> e : basePrompts.entrySet()) {
            NpcData data = npcs == null ? null : npcs.getById(e.getKey());
            if (data != null) data.getConfig().setSystemPrompt(e.getValue());
        }
    }

    private void loadLines() {
        // A missing file gives an empty configuration, so greetings simply stop rotating instead
        // of failing.
        lines = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "greetings.yml"));
    }

    /**
     * Hook Jobs Reborn, LichdenSkills, season wages and PlaceholderAPI where
     * present. A missing or failing plugin costs only its own feature, never
     * the prompts or the memory.
     */
    private void hookCareers() {
        // Replies pass through here so their markers can be read and stripped.
        if (tuned != null) tuned.setReplyHook(this::onReply);
        // Careers need both the config switch and the Jobs Reborn classes; with either missing
        // jobsBridge stays null and every career line, offer and season wage is skipped.
        if (getConfig().getBoolean("careers.enabled", true) && JobsBridge.available()) {
            try {
                // Each Jobs event is turned into news for the NPCs whose contexts notice that
                // trade.
                jobsBridge = new JobsBridge(this, new JobsBridge.Events() {
                    @Override public void levelUp(Player player, String job, int level, String oldTitle, String newTitle) {
                        onCareerLevel(player, job, level, oldTitle, newTitle);
                    }
                    @Override public void joined(Player player, String job) {
                        spreadNews(player, job, player.getName() + " took up the " + job.toLowerCase(Locale.ROOT) + " trade", null);
                    }
                    @Override public void left(Player player, String job, int levelsLost) {
                        spreadNews(player, job, player.getName() + " gave up the " + job.toLowerCase(Locale.ROOT) + " trade", null);
                        // Leaving the trade ends any position in it, and only a position in it.
                        Employers.Employment employment = employers.get(player.getUniqueId());
                        // Only a position tied to the trade being left ends; employment under a
                        // different job is kept. Dismissal is quiet here because the left-penalty
                        // message follows.
                        if (employment != null && employment.job().equalsIgnoreCase(job)) dismiss(player, true);
                        // Wording example: one level lost reads "one level", three reads "3
                        // levels".
                        if (levelsLost > 0) tell(player, "left-penalty", Map.of("job", job.toLowerCase(Locale.ROOT),
                                "levels", levelsLost == 1 ? "one level" : levelsLost + " levels"));
                    }
                });
                jobsBridge.setLeavePenalty(getConfig().getInt("careers.leave-penalty-levels", 1));
                getLogger().info("Jobs Reborn hooked: careers " + String.join(", ", jobsBridge.jobNames()) + ".");
            } catch (RuntimeException | LinkageError e) {
                // LinkageError is not a RuntimeException, and Jobs failing to load
                // must still cost only its career.
                jobsBridge = null;
                getLogger().warning("Jobs Reborn not hooked: " + e.getMessage());
            }
        } else {
            getLogger().info("Jobs Reborn not present or careers disabled; NPCs know no trades.");
        }
        // register returns whether LichdenSkills was hooked; skill bands still need PlaceholderAPI
        // to read levels, hence the second check in the log line.
        if (SkillsBridge.register(this, this::onSkillLevel, getLogger())) {
            getLogger().info("LichdenSkills hooked" + (Placeholders.available()
                    ? "." : ", but PlaceholderAPI is missing so skill levels cannot be read."));
        }
        // Wages ride the season: applied shortly after boot, and on each season
        // change when the RealisticSeasons event is there.
        if (jobsBridge != null && getConfig().getBoolean("seasons.enabled", true)) {
            // Season wages need Jobs through the bridge, so they are only set up when jobsBridge
            // exists.
            seasonBoosts = new SeasonBoosts(this, jobsBridge, market, getLogger());
            boolean evented = seasonBoosts.register(seasonMap());
            // Applied 100 ticks (five seconds) after boot whether or not the season event was
            // hooked, so wages match the current season from the start.
            Bukkit.getScheduler().runTaskLater(this, () -> seasonBoosts.apply(seasonMap()), 100L);
            if (!evented) getLogger().info("RealisticSeasons event not hooked, season wages apply at boot and on /lichdentalk boosts.");
        }
        // Exposes placeholder() under %lichdentalk_...% when PlaceholderAPI is present.
        if (Placeholders.register(this, this::placeholder)) {
            getLogger().info("PlaceholderAPI expansion registered: %lichdentalk_employer%, %lichdentalk_standing_<npc>%, ...");
        }
    }

    // ---------- careers and employment ----------

    /** The seasons.jobs settings, in config order. */
    private Map<String, String> seasonMap() {
        // LinkedHashMap keeps the config file's key order; only top-level keys under seasons.jobs
        // are read, with a missing value becoming "".
        Map<String, String> map = new LinkedHashMap<>();
        ConfigurationSection section = getConfig().getConfigurationSection("seasons.jobs");
        if (section != null) for (String word : section.getKeys(false)) map.put(word, section.getString(word, ""));
        return map;
    }

    private String prefix() {
        // Uses & colour codes, parsed together with each message by legacyAmpersand in tell.
        return getConfig().getString("messages.prefix", "&8\u2692 &e&lCareer &8&l>> &7");
    }

    /**
     * A missing or blank messages.<key> silences that message; each {name} in the text is replaced
     * literally, for example "{npc} pays you {stipend}" with npc and stipend supplied.
     */
    private void tell(Player player, String key, Map<String, String> args) {
        String text = getConfig().getString("messages." + key, "");
        if (text.isBlank()) return;
        for (Map.Entry<String, String> e : args.entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand()
                .deserialize(prefix() + text));
    }

    /**
     * Falls back to the raw id when NPCSpeak has no data for it, so messages never show null.
     */
    private String npcName(String npcId) {
        NpcData data = npcs.getById(npcId);
        return data == null ? npcId : data.getDisplayName();
    }

    /**
     * Unknown or null tiers give 0, the stranger rank, so comparisons with them fail closed;
     * "good_friend" gives 5.
     */
    private static int tierIndex(String tier) {
        for (int i = 0; i < TIERS.length; i++) if (TIERS[i].equals(tier)) return i;
        return 0;
    }

    /** "best friend" reads better than "best_friend" inside a spoken prompt. */
    private static String tierWord(String tier) {
        return tier.replace('_', ' ');
    }

    /**
     * No context means the "normal" profile and no memory means zero meaningful conversations, so
     * an unknown pair normally reads as stranger.
     */
    private String tierFor(String npcId, UUID uuid) {
        Contexts.NpcContext context = contexts.get(npcId);
        String profile = context == null ? "normal" : context.profile();
        MemoryStore.Memory memory = this.memory.load(npcId, uuid);
        return tierOf(profile, memory == null ? 0 : memory.meaningful);
    }

    /**
     * Null when the tier has no band section; callers fall back to the regular band. A band
     * without a chance key gets 0 and never offers unless forced.
     */
    private Employers.Band band(String tier) {
        ConfigurationSection section = getConfig().getConfigurationSection("employ.bands." + tier);
        return section == null ? null : new Employers.Band(
                section.getDouble("stipend-min", 10), section.getDouble("stipend-max", 10),
                section.getDouble("boost", 0.25), section.getDouble("chance", 0));
    }

    /**
     * The trade a character takes a player for. Earned ranks are spoken only
     * for the trades the character notices; the rest is said plainly.
     */
    private String careerLine(Player player, Contexts.NpcContext context) {
        // Nothing is said without Jobs; a player with no job is described as having no trade yet.
        if (jobsBridge == null) return "";
        JobsBridge.Career career = jobsBridge.careerOf(player);
        if (career == null) return " They have no trade yet.";
        // The rank title is only spoken when the context notices this job or "all"; otherwise only
        // the trade name is given.
        boolean knows = context != null && (context.notices().contains(career.jobWord())
                || context.notices().contains("all"));
        StringBuilder line = new StringBuilder(" Their trade is ").append(career.jobWord());
        if (knows) {
            line.append(", and you can tell they are a ").append(career.titleWord()).append(" at it");
            // At or above the job's maximum level the line adds that they are as good as the trade
            // gets.
            if (career.level() >= career.maxLevel()) line.append(", as good as the trade gets");
        }
        return line.append('.').toString();
    }

    /**
     * The skills this character can see in the player, as bands rather than
     * levels, and only those the context notices.
     */
    private String skillLine(Player player, Contexts.NpcContext context) {
        // Skills need a context, LichdenSkills and PlaceholderAPI; any one missing leaves the line
        // out.
        if (context == null || !SkillsBridge.available() || !Placeholders.available()) return "";
        // Level thresholds for the bands, shared with onSkillLevel so prompts and news use the
        // same cuts.
        int capable = getConfig().getInt("careers.bands.capable", 10);
        int seasoned = getConfig().getInt("careers.bands.seasoned", 25);
        int master = getConfig().getInt("careers.bands.master", 50);
        List<String> seen = new ArrayList<>();
        for (String skill : SkillsBridge.SKILLS) {
            if (!(context.notices().contains(skill) || context.notices().contains("all"))) continue;
            // An empty band string means no band applies at this level and the skill is left out.
            String band = SkillsBridge.band(SkillsBridge.level(player, skill), capable, seasoned, master);
            if (!band.isEmpty()) seen.add("a " + band + " " + SkillsBridge.noun(skill));
        }
        if (seen.isEmpty()) return "";
        // Joins the phrases naturally: ["a x", "a y", "a z"] becomes "a x, a y and a z", a single
        // phrase stays as it is.
        String read = seen.size() == 1 ? seen.get(0)
                : String.join(", ", seen.subList(0, seen.size() - 1)) + " and " + seen.get(seen.size() - 1);
        return " Skill is another matter than trade, and from how they carry themselves you can see they are " + read + ".";
    }

    /** Whether the player works for this NPC, or for another one this NPC would notice. */
    private String employerLine(Player player, NpcData data, Contexts.NpcContext context) {
        // Two cases: the player works for this very NPC, which is always said with the wage, or
        // for another NPC, which is said only if this one notices that job.
        Employers.Employment employment = employers.get(player.getUniqueId());
        if (employment == null) return "";
        if (employment.npc().equals(data.getId())) {
            return " They work for you as your " + employment.title() + " and have since you took them on;"
                    + " you pay them " + Employers.money(employment.stipend())
                    + " a day from your own pocket on top of the trade, and you expect them to earn it.";
        }
        boolean knows = context != null && (context.notices().contains(employment.job().toLowerCase(Locale.ROOT))
                || context.notices().contains("all"));
        return (knows ? " They work for " + npcName(employment.npc()) + " as a " + employment.title() + "." : "");
    }

    /** News this NPC has heard, within the configured freshness window. */
    private String newsLine(MemoryStore.Memory memory) {
        // news.days times 86,400,000 ms; a zero or negative setting counts as one day.
        long maxAge = 24L * 60L * 60L * 1000L * Math.max(1, getConfig().getInt("news.days", 7));
        List<String> items = MemoryStore.newsLines(memory, System.currentTimeMillis(), maxAge);
        if (items.isEmpty()) return "";
        return " News you have heard about them: " + String.join("; ", items) + ".";
    }

    /**
     * A keeper's better price for this conversation, when the context's deal
     * section, the standing, the cooldown and the chance allow it; a forced
     * deal skips those checks.
     */
    private String dealLine(Player player, NpcData data, Contexts.NpcContext context, String tier) {
        // Check order: context has a deal section and deals are on, no deal already standing, then
        // (unless forced) standing, cooldown and chance; a band is then drawn and the decision
        // stored before the model has said anything.
        UUID uuid = player.getUniqueId();
        if (context == null || context.deal() == null || !getConfig().getBoolean("deal.enabled", true))
            return "";
        if (dealOffers.containsKey(uuid)) return "";
        Contexts.Deal deal = context.deal();
        // The force key is consumed here, after the standing-deal check, so a force waits while a
        // deal already stands but is used up by the next prompt for that NPC.
        boolean forced = forcedDeals.remove(uuid + ":" + data.getId());
        long now = System.currentTimeMillis();
        // The suffix lets deal cooldowns share Employers' lastOffered store with employment offers
        // without clashing with the plain NPC id key.
        String key = data.getId() + "_deal";
        ConfigurationSection band = getConfig().getConfigurationSection("deal.bands." + tier);
        if (!forced) {
            if (tierIndex(tier) < tierIndex(deal.from())) return "";
            // Hours to milliseconds, 72 hours by default; the timestamp is only written once
            // [[deal]] is actually seen in a reply.
            long cooldown = 3600000L * Math.max(0,
                    getConfig().getInt("deal.offer-cooldown-hours", 72));
            if (now - employers.lastOffered(uuid, key) < cooldown) return "";
            // Chance is the band's chance times the profile multiplier, for example 0.2 times 1.5
            // gives 0.3, so a draw below 0.3 passes about three times in ten.
            double chance = band == null ? 0
                    : band.getDouble("chance", 0) * getConfig().getDouble(
                            "deal.profile-chance." + context.profile(), 1.0);
            if (random.nextDouble() >= chance) return "";
        }
        // Forced deals can reach here for a tier with no band; the regular band stands in, and
        // with no regular band either nothing is offered.
        if (band == null) {
            band = getConfig().getConfigurationSection("deal.bands.regular");
            if (band == null) return "";
        }
        int buy = drawPercent(band, "buy-min", "buy-max");
        int sell = drawPercent(band, "sell-min", "sell-max");
        // A band that draws zero on both sides gives nothing to offer.
        if (buy <= 0 && sell <= 0) return "";
        int days = Math.max(1, getConfig().getInt("deal.days", 7));
        // The deal is recorded now; onReply runs the deal command only when the reply carries
        // [[deal]], and finish or the tick drop it when the conversation ends.
        dealOffers.put(uuid, new DealOffer(data.getId(), deal.stall(), buy, sell, days));
        String shape = buy > 0 && sell > 0
                ? buy + " percent off what they buy and " + sell + " percent more for what they bring"
                : buy > 0 ? buy + " percent off what they buy" : sell + " percent more for what they bring";
        return " You keep " + market.stallName(deal.stall()) + " at the market. You have decided, in this"
                + " conversation, to give them a better price there for the next " + days + " days: " + shape
                + ". Bring it up once, in your own words, when it fits, and end that line with [[deal]]."
                + " Never explain or mention the marker.";
    }

    /**
     * Inclusive draw: min 5 and max 10 gives 5 to 10; negative minimums become 0 and a maximum
     * below the minimum collapses to the minimum.
     */
    private int drawPercent(ConfigurationSection band, String min, String max) {
        int lo = Math.max(0, band.getInt(min, 0));
        int hi = Math.max(lo, band.getInt(max, lo));
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Same shape as dealLine: the player must hold the employer's job and have no employment or
     * standing offer, then unforced offers pass level, standing, refusal, cooldown and chance
     * before a wage is drawn.
     */
    private String offerLine(Player player, NpcData data, Contexts.NpcContext context, String tier) {
        UUID uuid = player.getUniqueId();
        if (context == null || context.employ() == null || jobsBridge == null
                || !getConfig().getBoolean("employ.enabled", true)) return "";
        // No offer to someone already employed or already holding an offer.
        if (employers.get(uuid) != null || offers.containsKey(uuid)) return "";
        Contexts.Employ employ = context.employ();
        JobsBridge.Career career = jobsBridge.careerOf(player);
        if (career == null || !career.job().equalsIgnoreCase(employ.job())) return "";
        boolean forced = forcedOffers.remove(uuid + ":" + data.getId());
        long now = System.currentTimeMillis();
        if (!forced) {
            // The stricter of the context's and the config's minimum level applies.
            int minLevel = Math.max(employ.minLevel(), getConfig().getInt("employ.min-level", 5));
            if (career.level() < minLevel) return "";
            if (tierIndex(tier) < tierIndex(employ.from())) return "";
            // A refusal blocks this NPC until the time decline stored.
            if (now < employers.refusedUntil(uuid, data.getId())) return "";
            long cooldown = 3600000L * Math.max(0, getConfig().getInt("employ.offer-cooldown-hours", 24));
            if (now - employers.lastOffered(uuid, data.getId()) < cooldown) return "";
            Employers.Band band = band(tier);
            double chance = band == null ? 0 : band.chance()
                    * getConfig().getDouble("employ.profile-chance." + context.profile(), 1.0);
            if (random.nextDouble() >= chance) return "";
        }
        // Forced or not, the wage is drawn from the band, and the band has to
        // exist; a config with no band for this tier offers nothing.
        Employers.Band band = band(tier);
        if (band == null) band = band("regular");
        if (band == null) return "";
        // Wage rounded to whole money: a band from 10 to 20 with a draw of 0.43 gives 14.
        double stipend = Math.round(band.minStipend()
                + random.nextDouble() * (band.maxStipend() - band.minStipend()));
        Employers.Offer offer = new Employers.Offer(data.getId(), career.job(), employ.title(),
                tier, stipend, band.boost());
        // Stored unmade; onChat only treats yes or no as an answer once [[offer]] has set made.
        offers.put(uuid, offer);
        return " You have decided, in this conversation, to take them on as your " + employ.title()
                + " for your " + career.jobWord() + " work, at " + Employers.money(stipend)
                + " a day from your own pocket on top of what the trade pays. Bring it up once, in your own"
                + " words, when it fits, and end that line with [[offer]]. If they clearly say yes,"
                + " confirm it warmly and end that line with [[accepted]]. If they say no, let it go"
                + " without pressing and end that line with [[declined]]. Never explain or mention these markers.";
    }

    /**
     * Read the markers out of a reply from the tuned backend, act on them a few
     * ticks later on the main thread, and return the reply without them.
     */
    private String onReply(String prompt, String reply) {
        // Runs wherever the tuned backend calls its hook, so the reply is rewritten here but all
        // Bukkit work is deferred to main-thread tasks.
        Matcher matcher = MARKER.matcher(reply);
        // The delay lets the stripped reply reach the player before any job buttons or hiring
        // messages appear.
        long delay = Math.max(1, getConfig().getInt("quests.offer-delay-ticks", 10));
        if (!matcher.find()) {
            // No marker: still note the reply and read it for a job it describes.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // A reply is matched to its player by checking that the request prompt contains
                // that player's tracked composed prompt; the first match wins and the task
                // returns.
                for (Map.Entry<UUID, Tracked> e : tracked.entrySet()) {
                    Tracked t = e.getValue();
                    if (t.prompt() == null || !prompt.contains(t.prompt())) continue;
                    lastReply.put(e.getKey(), reply);
                    Player player = Bukkit.getPlayer(e.getKey());
                    // Even without markers the reply is read for a ledger job it describes,
                    // through offerFromReply.
                    if (player != null) offerFromReply(player, t.npcId(), reply);
                    return;
                }
            }, delay);
            return reply;
        }
        List<String> marks = new ArrayList<>();
        // Collects every marker, so "Try the Ore run. [[job: Ore run]] Good. [[taken]]" yields
        // "job: Ore run" and "taken".
        do marks.add(matcher.group(1).trim()); while (matcher.find());
        // Each marker with its surrounding spaces becomes one space, then runs of spaces collapse,
        // so the player never sees the brackets.
        String spoken = MARKER.matcher(reply).replaceAll(" ").replaceAll(" {2,}", " ").trim();

        Bukkit.getScheduler().runTaskLater(this, () -> {
            for (Map.Entry<UUID, Tracked> e : tracked.entrySet()) {
                Tracked t = e.getValue();
                if (t.prompt() == null || !prompt.contains(t.prompt())) continue;
                Player player = Bukkit.getPlayer(e.getKey());
                if (player == null) continue;
                // Kept so a later "yes" without a pending offer can find the job this reply
                // described.
                lastReply.put(e.getKey(), spoken);

                // Job markers first; a reply whose markers named no job is read
                // for one in plain words.
                boolean named = false;
                for (String mark : marks) {
                    if (mark.toLowerCase(Locale.ROOT).startsWith("job"))
                        named |= offerMarked(player, t.npcId(), mark.substring(mark.indexOf(':') + 1).trim(), spoken);
                }
                if (!named) offerFromReply(player, t.npcId(), spoken);
                // [[taken]] accepts a pending offer from this same NPC; without one it takes the
                // job described in lastReply, which is this reply.
                for (String mark : marks) {
                    if (mark.equalsIgnoreCase("taken")) {
                        QuestOffers.Pending pending = questOffers.get(e.getKey());
                        if (pending != null && !pending.settled && pending.npcId.equals(t.npcId()))
                            acceptQuest(player);
                        else acceptFromLastReply(player, t.npcId());
                    }
                }

                DealOffer deal = dealOffers.get(e.getKey());
                // Only the keeper who holds the deal can make it, and only once.
                if (deal != null && deal.npcId.equals(t.npcId()) && !deal.made) {
                    for (String mark : marks) {
                        if (!mark.equalsIgnoreCase("deal")) continue;
                        deal.made = true;
                        // Once made, it cannot be made again by the next reply
                        // before the conversation ends.
                        employers.markOffered(e.getKey(), deal.npcId + "_deal", System.currentTimeMillis());
                        runConsole(getConfig().getString("deal.command", ""), Map.of(
                                "player", player.getName(), "stall", deal.stall,
                                "buy", String.valueOf(deal.buy), "sell", String.valueOf(deal.sell),
                                "days", String.valueOf(deal.days), "npc", npcName(deal.npcId)));
                        addNews(deal.npcId, player, "you gave " + player.getName()
                                + " a better price at your stall");
                        getLogger().info(npcName(deal.npcId) + " gave " + player.getName() + " a deal at "
                                + deal.stall + ": -" + deal.buy + "% buying, +" + deal.sell + "% selling, "
                                + deal.days + " day(s).");
                        break;
                    }
                }

                Employers.Offer offer = offers.get(e.getKey());
                // An offer from a different NPC is left alone; return ends this task, not onReply.
                if (offer == null || !offer.npcId.equals(t.npcId())) return;
                for (String mark : marks) switch (mark.toLowerCase(Locale.ROOT)) {
                    case "offer" -> {
                        // Logs and starts the cooldown only the first time [[offer]] appears in
                        // this conversation.
                        if (!offer.made) {
                            offer.made = true;
                            employers.markOffered(e.getKey(), offer.npcId, System.currentTimeMillis());
                            getLogger().info(npcName(offer.npcId) + " offered " + player.getName()
                                    + " a position as " + offer.title + " (" + Employers.money(offer.stipend)
                                    + " a day, +" + Employers.percent(offer.boost) + ").");
                        }
                    }
                    case "accepted" -> accept(player, offer);
                    case "declined" -> decline(player, offer);
                    default -> { }
                }
                return;
            }
        }, delay);
        // The reply goes on without its markers.
        return spoken;
    }

    /**
     * The settled flag makes a second yes, from chat and marker together, do nothing. Steps run in
     * order: save the employment, set the wage boost by console command, tell the player, spread
     * news, then pay today's wage at once.
     */
    private void accept(Player player, Employers.Offer offer) {
        if (offer.settled) return;
        offer.settled = true;
        offer.made = true;
        UUID uuid = player.getUniqueId();
        Employers.Employment employment = new Employers.Employment(offer.npcId, offer.job, offer.title,
                offer.tier, offer.stipend, offer.boost, System.currentTimeMillis(), "");
        employers.save(uuid, employment);
        runConsole(getConfig().getString("employ.boost-set", ""),
                Map.of("player", player.getName(), "boost", trimNumber(offer.boost)));
        tell(player, "hired", Map.of("npc", npcName(offer.npcId), "title", offer.title,
                "stipend", Employers.money(offer.stipend), "boost", Employers.percent(offer.boost)));
        getLogger().info(player.getName() + " now works for " + npcName(offer.npcId)
                + " as " + offer.title + ".");
        spreadNews(player, offer.job, player.getName() + " was taken on by "
                + npcName(offer.npcId) + " as " + offer.title, offer.npcId);
        addNews(offer.npcId, player, "you took " + player.getName() + " on as your " + offer.title);
        payStipend(player);
    }

    /**
     * Refusal time is now plus refusal-days, for example 14 days adds 1,209,600,000 ms; offerLine
     * checks it through refusedUntil.
     */
    private void decline(Player player, Employers.Offer offer) {
        if (offer.settled) return;
        offer.settled = true;
        long days = Math.max(0, getConfig().getInt("employ.refusal-days", 14));
        employers.markRefused(player.getUniqueId(), offer.npcId,
                System.currentTimeMillis() + days * 24L * 3600L * 1000L);
        getLogger().info(player.getName() + " declined " + npcName(offer.npcId) + "'s offer.");
    }

    /** Let a position end, whether the player asked for it or the journey did. */
    private boolean dismiss(Player player, boolean quiet) {
        Employers.Employment employment = employers.get(player.getUniqueId());
        if (employment == null) return false;
        runConsole(getConfig().getString("employ.boost-unset", ""),
                Map.of("player", player.getName(), "boost", trimNumber(employment.boost())));
        employers.delete(player.getUniqueId());
        if (!quiet) tell(player, "dismissed", Map.of("npc", npcName(employment.npc())));
        addNews(employment.npc(), player, player.getName() + " stopped working for you");
        return true;
    }

    /** Pay one day's wage, once per day, raising it first if the standing has grown. */
    private void payStipend(Player player) {
        // Paid at most once per calendar date: lastPaid is compared with today's ISO date string.
        // Before paying, a standing higher than the one at hire redraws the wage from the new
        // band, keeping the larger of old and new wage and boost.
        if (employers == null) return;
        UUID uuid = player.getUniqueId();
        Employers.Employment employment = employers.get(uuid);
        if (employment == null) return;
        String today = LocalDate.now().toString();
        if (today.equals(employment.lastPaid())) return;
        String checkedTier = tierFor(employment.npc(), uuid);
        if (tierIndex(checkedTier) > tierIndex(employment.tier())) {
            Employers.Band rise = band(checkedTier);
            if (rise != null) {
                double raised = Math.max(employment.stipend(), Math.round(rise.minStipend()
                        + random.nextDouble() * (rise.maxStipend() - rise.minStipend())));
                // Neither wage nor boost can drop on a rise; the boost commands only run when the
                // boost actually changes, unsetting the old value before setting the new.
                double boost = Math.max(employment.boost(), rise.boost());
                if (boost != employment.boost()) {
                    runConsole(getConfig().getString("employ.boost-unset", ""),
                            Map.of("player", player.getName(), "boost", trimNumber(employment.boost())));
                    runConsole(getConfig().getString("employ.boost-set", ""),
                            Map.of("player", player.getName(), "boost", trimNumber(boost)));
                }
                employment = employment.raised(checkedTier, raised, boost);
                tell(player, "raised", Map.of("npc", npcName(employment.npc()),
                        "stipend", Employers.money(raised), "boost", Employers.percent(boost)));
            }
        }
        runConsole(getConfig().getString("employ.pay-command", ""),
                Map.of("player", player.getName(), "amount", trimNumber(employment.stipend())));
        // paid() returns a new record with today's date; saving it is what stops a second payment
        // on the same day.
        employment = employment.paid(today);
        employers.save(uuid, employment);
        tell(player, "paid", Map.of("npc", npcName(employment.npc()), "stipend", Employers.money(employment.stipend())));
    }

    /**
     * Two decimals with trailing zeros and dot stripped: 12.50 gives "12.5", 10.00 gives "10",
     * 0.25 stays "0.25".
     */
    private static String trimNumber(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        while (text.contains(".") && (text.endsWith("0") || text.endsWith(".")))
            text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * A blank template turns the action off; {name} tokens are filled literally and the command
     * runs on a scheduled main-thread task, so callers on other threads can use it.
     */
    private void runConsole(String template, Map<String, String> args) {
        if (template == null || template.isBlank()) return;
        String command = template;
        for (Map.Entry<String, String> e : args.entrySet())
            command = command.replace("{" + e.getKey() + "}", e.getValue());
        String line = command;
        Bukkit.getScheduler().runTask(this, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
    }

    /**
     * File one line of news with an NPC that knows the player, bounded in count
     * and age.
     */
    private void addNews(String npcId, Player player, String line) {
        // Failures are logged and swallowed so hiring, accepting or quest completion go on even
        // when news cannot be written.
        if (!getConfig().getBoolean("news.enabled", true)) return;
        int maxLines = getConfig().getInt("news.max-lines", 3);
        long maxAge = 24L * 60L * 60L * 1000L * Math.max(1, getConfig().getInt("news.days", 7));
        try {
            memory.addNews(npcId, player.getUniqueId(), player.getName(), line, maxLines, maxAge);
        } catch (RuntimeException e) {
            getLogger().warning("Could not write news for " + npcId + ": " + e.getMessage());
        }
    }

    /** Tell every character who notices a given trade, except the one it is about. */
    private void spreadNews(Player player, String job, String line, String except) {
        // except names the NPC the news is already about, which files its own line; NPCs with a
        // context but no NPCSpeak file are skipped.
        for (Contexts.NpcContext context : contexts.noticing(job)) {
            if (except != null && except.equals(context.id())) continue;
            if (npcs.getById(context.id()) == null) continue; // no NPCSpeak file to attach it to
            addNews(context.id(), player, line);
        }
    }

    /**
     * Only a real change of title is news; a level inside the same title is not.
     */
    private void onCareerLevel(Player player, String job, int level, String oldTitle, String newTitle) {
        if (newTitle.isBlank() || newTitle.equalsIgnoreCase(oldTitle)) return;
        String deed = player.getName() + " became a " + newTitle.toLowerCase(Locale.ROOT) + " "
                + job.toLowerCase(Locale.ROOT);
        spreadNews(player, job, deed, null);
        // The employer hears it too, even when they do not notice the trade.
        Employers.Employment employment = employers.get(player.getUniqueId());
        // The employer is told separately only when it is not among the noticers already, so it
        // does not get the line twice.
        if (employment != null && !contexts.noticing(job).stream()
                .anyMatch(c -> c.id().equals(employment.npc()))) {
            addNews(employment.npc(), player, deed);
        }
    }

    /** Only a change of skill band is news. */
    private void onSkillLevel(Player player, String skill, int before, int now) {
        // With capable at 10, a skill going from 9 to 10 is news, 10 to 11 is not, and dropping
        // below every band says nothing.
        int capable = getConfig().getInt("careers.bands.capable", 10);
        int seasoned = getConfig().getInt("careers.bands.seasoned", 25);
        int master = getConfig().getInt("careers.bands.master", 50);
        String was = SkillsBridge.band(before, capable, seasoned, master);
        String band = SkillsBridge.band(now, capable, seasoned, master);
        if (band.isEmpty() || band.equals(was)) return;
        spreadNews(player, skill, player.getName() + " is now a " + band + " "
                + SkillsBridge.noun(skill), null);
    }

    /** %lichdentalk_...% values, read from the player's own files. */
    private String placeholder(Player player, String param) {
        // standing_<npcId> reads that NPC's standing; other keys read employment, and an unknown
        // key returns null.
        UUID uuid = player.getUniqueId();
        if (param.startsWith("standing_")) {
            return tierWord(tierFor(param.substring("standing_".length()), uuid));
        }
        Employers.Employment employment = employers.get(uuid);
        switch (param) {
            case "employer" -> { return employment == null ? "nobody" : npcName(employment.npc()); }
            case "employer_title" -> { return employment == null ? "-" : employment.title(); }
            case "stipend" -> { return employment == null ? "-" : Employers.money(employment.stipend()) + " a day"; }
            case "boost" -> { return employment == null ? "-" : Employers.percent(employment.boost()); }
            case "friends", "known" -> {
                // "friends" needs the friend tier or better and lists names; "known" needs known
                // or better and returns the count.
                int need = param.equals("friends") ? tierIndex("friend") : tierIndex("known");
                List<String> names = new ArrayList<>();
                for (String id : contexts.ids()) {
                    if (npcs.getById(id) == null) continue;
                    if (tierIndex(tierFor(id, uuid)) >= need) names.add(npcName(id));
                }
                return param.equals("known")
                        ? String.valueOf(names.size())
                        : (names.isEmpty() ? "none yet" : String.join(", ", names));
            }
            default -> { return null; }
        }
    }

    // ---------- Quick Jobs ----------

    /** The jobs this NPC hands out: the whole ledger for the ledger NPC, else its own. */
    private List<QuestJobs.Quest> questsOf(NpcData data) {
        // One configured NPC gets the whole ledger; every other NPC gets the quests NotQuests ties
        // to its Citizens id.
        if (!getConfig().getBoolean("jobs.enabled", true)) return List.of();
        String ledgerNpc = getConfig().getString("jobs.ledger-npc", "mirkoff");
        return data.getId().equals(ledgerNpc)
                ? jobs.ledgerQuests()
                : jobs.questsFor(data.getCitizensId());
    }

    private double questBonus(String tier) {
        return getConfig().getDouble("quests.bonus." + tier, 0.0);
    }

    /** The quest lines for this NPC's prompt, or nothing when it hands out no jobs. */
    private String questLines(Player player, NpcData data, String tier) {
        // Tells the model how to mark jobs, which jobs the player already holds and any talk
        // bonus; empty when the NPC has no quests.
        if (!getConfig().getBoolean("quests.enabled", true)) return "";
        List<QuestJobs.Quest> quests = questsOf(data);
        if (quests.isEmpty()) return "";
        StringBuilder lines = new StringBuilder();
        lines.append(" When you hand one of your jobs out, or they ask for one, say what it is in one sentence of your own")
             .append(" words, keeping its numbers exactly, and end that line with [[job: its name]]. The town then shows them")
             .append(" the ledger line with a button to accept, so never recite the ledger line yourself and never ask them")
             .append(" to confirm. Mark at most one job per reply, and only on a line that is about that job; small talk")
             .append(" carries no marker. When they clearly agree to take a job you have just described, end that line with")
             .append(" [[taken]]. Write money the way the ledger does, the number then the sign, 120$.");
        // The jobs the player already holds, so the model does not offer them again.
        if (Placeholders.available()) {
            // An unresolved placeholder comes back starting with %, which is treated as no data;
            // colour codes are stripped before the list enters the prompt.
            String active = Placeholders.resolve(player, "%notquests_player_active_quests_list_horizontal%");
            if (active != null && !active.isBlank() && !active.startsWith("%"))
                lines.append(" Jobs they already hold: ").append(active.replaceAll("[&\u00a7][0-9a-fk-or]", "").trim()).append('.');
        }
        // A bonus for jobs handed out in talk, by standing.
        double bonus = questBonus(tier);
        // The bonus comes from quests.bonus.<tier>, so a stranger with no entry gets none.
        if (bonus > 0) {
            lines.append(" A job you hand out yourself in talk pays them ").append(Employers.money(bonus))
                 .append(" more from the town when it is done, a friend's bonus; mention it once if it fits, never more.");
        }
        return lines.toString();
    }

    /**
     * Turn one marked job into a pending offer. A job not in the ledger is
     * logged and dropped; a marker on a line that is not about the job counts
     * only when the player asked for work. Returns whether an offer was made.
     */
    private boolean offerMarked(Player player, String npcId, String job, String spoken) {
        // Returns whether an offer was queued, which decides in onReply whether the reply is also
        // read for a job in plain words.
        NpcData data = npcs.getById(npcId);
        if (data == null) return false;
        QuestJobs.Quest quest = QuestJobs.find(questsOf(data), job);
        if (quest == null) {
            getLogger().info(npcName(npcId) + " named a job that is not in the ledger: '" + job + "'.");
            return false;
        }
        // Both must fail to drop the marker: a line that names the job counts, and so does any
        // line when the player's last chat asked for work.
        if (!QuestJobs.mentions(quest, spoken) && !askedForWork(player.getUniqueId())) {
            getLogger().info(npcName(npcId) + " marked " + quest.name() + " on a line that is not about it ("
                    + (spoken.length() > 60 ? spoken.substring(0, 60) + "..." : spoken)
                    + ") and nobody asked for work; ignored.");
            return false;
        }
        offerQuest(player, npcId, quest.id());
        return true;
    }

    /** Whether the player's last line asked for work, by the configured ask-words. */
    private boolean askedForWork(UUID uuid) {
        // Uses what onChat stored for this conversation; no stored line means no.
        String last = lastSaid.get(uuid);
        return last != null && QuestOffers.matchesAny(last, getConfig().getStringList("quests.ask-words"));
    }

    /** Whether the player runs this job right now, from NotQuests' own data. */
    private boolean holdsQuest(Player player, QuestJobs.Quest quest) {
        // Compares folded forms of NotQuests' active list and the quest name; an empty folded name
        // is rejected because every text contains "".
        if (!Placeholders.available()) return false;
        String active = Placeholders.resolve(player, "%notquests_player_active_quests_list_horizontal%");
        if (active == null || active.isBlank() || active.startsWith("%")) return false;
        String shown = QuestJobs.fold(active.replaceAll("[&\u00a7][0-9a-fk-or]", ""));
        return !QuestJobs.fold(quest.name()).isEmpty() && shown.contains(QuestJobs.fold(quest.name()));
    }

    /** Read a reply for a job it describes, when the model left out the marker. */
    private void offerFromReply(Player player, String npcId, String reply) {
        // Skipped while an unsettled offer waits, so one reply cannot push a second job over the
        // first.
        if (!getConfig().getBoolean("quests.enabled", true)
                || !getConfig().getBoolean("quests.read-replies", true)) return;
        NpcData data = npcs.getById(npcId);
        if (data == null) return;
        QuestOffers.Pending pending = questOffers.get(player.getUniqueId());
        if (pending != null && !pending.settled) return; // one offer at a time
        QuestJobs.Quest quest = QuestJobs.match(questsOf(data), reply);
        if (quest != null) offerQuest(player, npcId, quest.id());
    }

    /**
     * A "yes" with no offer pending: offer the job the last reply described and
     * take it straight away.
     */
    private boolean acceptFromLastReply(Player player, String npcId) {
        // Offers the job the last reply described and immediately accepts it; false when no job
        // matches or the offer was not queued, for example because the player already holds it.
        NpcData data = npcs.getById(npcId);
        String reply = lastReply.get(player.getUniqueId());
        if (data == null || reply == null || !getConfig().getBoolean("quests.read-replies", true)) return false;
        QuestJobs.Quest quest = QuestJobs.match(questsOf(data), reply);
        if (quest == null) return false;
        offerQuest(player, npcId, quest.id());
        QuestOffers.Pending pending = questOffers.get(player.getUniqueId());
        if (pending == null || pending.settled) return false;
        acceptQuest(player);
        return true;
    }

    /**
     * Queue one job as a pending offer, unless the same job is already waiting
     * or the player already holds it.
     */
    private void offerQuest(Player player, String npcId, String questId) {
        // Looks the id up again in this NPC's list, so a job from another NPC's ledger is refused.
        if (!getConfig().getBoolean("quests.enabled", true)) return;
        NpcData data = npcs.getById(npcId);
        if (data == null) return;
        QuestJobs.Quest quest = QuestJobs.find(questsOf(data), questId);
        if (quest == null) {
            getLogger().info(npcName(npcId) + " named a job that is not in the ledger: '" + questId + "'.");
            return;
        }
        UUID uuid = player.getUniqueId();
        QuestOffers.Pending pending = questOffers.get(uuid);
        // The same unsettled job is not resent, so repeated markers do not repeat the buttons.
        if (pending != null && !pending.settled && pending.quest.id().equals(quest.id())) return;
        Set<String> taken = takenInTalk.get(uuid);
        // Refused when the job was taken in talk this conversation, or NotQuests shows the player
        // already running it.
        if (taken != null && taken.contains(quest.id()) || holdsQuest(player, quest)) {
            getLogger().info(npcName(npcId) + " would hand " + player.getName()
                    + " " + quest.name() + " again; they already hold it, no offer.");
            return;
        }
        // Tier and bonus are fixed at offer time, so a standing change before turn-in does not
        // change the bonus.
        String tier = tierFor(npcId, uuid);
        QuestOffers.Pending fresh = new QuestOffers.Pending(npcId, quest, tier, questBonus(tier));
        questOffers.put(uuid, fresh);
        sendQuestButtons(player, fresh);
        getLogger().info(npcName(npcId) + " offered " + player.getName() + " the job "
                + quest.name() + " (" + quest.id() + ").");
    }

    /**
     * The buttons run /lichden accept and /lichden decline, which onCommand routes to
     * onPlayerCommand.
     */
    private void sendQuestButtons(Player player, QuestOffers.Pending pending) {
        String prefix = getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7");
        String text = getConfig().getString("quests.messages.offered", "{npc} offers you &e{job}&7.");
        // The ledger's own pay text, else its money amount.
        String pay = (pending.quest.pay() == null || pending.quest.pay().isBlank())
                ? (pending.quest.money() > 0 ? Employers.money(pending.quest.money()) : "nothing")
                : pending.quest.pay();
        // {npc}, {job}, {task} and {pay} are filled literally; a quest with no pay text shows its
        // money amount, or "nothing" when that is zero.
        text = text.replace("{npc}", npcName(pending.npcId))
                .replace("{job}", pending.quest.name())
                .replace("{task}", pending.quest.task() == null ? "" : pending.quest.task())
                .replace("{pay}", pay);
        Component offered =
                LegacyComponentSerializer.legacyAmpersand().deserialize(prefix + text);
        var accept = LegacyComponentSerializer.legacyAmpersand()
                .deserialize(getConfig().getString("quests.messages.accept-button", "&a[Accept]"))
                .clickEvent(ClickEvent.runCommand("/lichden accept"))
                .hoverEvent(Component.text("Take the job", NamedTextColor.GRAY));
        var decline = LegacyComponentSerializer.legacyAmpersand()
                .deserialize(getConfig().getString("quests.messages.decline-button", "&c[Decline]"))
                .clickEvent(ClickEvent.runCommand("/lichden decline"))
                .hoverEvent(Component.text("Leave it", NamedTextColor.GRAY));
        player.sendMessage(offered.append(Component.text(" "))
                .append(accept).append(Component.text(" ")).append(decline));
    }

    /** Hand the job over and record any bonus owed on completion. */
    private void acceptQuest(Player player) {
        // The pending offer is settled and removed before the take command runs, so a second yes
        // finds nothing pending.
        UUID uuid = player.getUniqueId();
        QuestOffers.Pending pending = questOffers.get(uuid);
        if (pending == null || pending.settled) {
            tellRaw(player, getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7")
                    + getConfig().getString("quests.messages.nothing-pending", "Nobody is offering you a job right now."));
            return;
        }
        pending.settled = true;
        questOffers.remove(uuid);
        lastReply.remove(uuid);
        // performCommand runs as the player, with the player's own permissions; {quest} becomes
        // the quest id.
        player.performCommand(getConfig().getString("quests.take-command", "q take {quest}")
                .replace("{quest}", pending.quest.id()));
        // Remember the handout, so the same job is not offered again this conversation.
        takenInTalk.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(pending.quest.id());
        // Only jobs carrying a bonus go into the ledger, where questDone looks them up on
        // completion.
        if (pending.bonus > 0) questLedger.record(uuid, pending.quest.id(), pending);
        addNews(pending.npcId, player, "you handed " + player.getName() + " the " + pending.quest.name() + " job");
        getLogger().info(player.getName() + " accepted " + pending.quest.name() + " from "
                + npcName(pending.npcId) + (pending.bonus > 0 ? " with a " + Employers.money(pending.bonus) + " bonus on completion" : "") + ".");
    }

    /**
     * remove both reads and clears the offer, so a second decline reports nothing pending.
     */
    private void declineQuest(Player player) {
        UUID uuid = player.getUniqueId();
        QuestOffers.Pending pending = questOffers.remove(uuid);
        if (pending == null) {
            tellRaw(player, getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7")
                    + getConfig().getString("quests.messages.nothing-pending", "Nobody is offering you a job right now."));
            return;
        }
        pending.settled = true;
        tellRaw(player, getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7")
                + getConfig().getString("quests.messages.declined", "You leave the job with {npc}.")
                        .replace("{npc}", npcName(pending.npcId)));
    }

    /**
     * A job was completed: pay the bonus for one taken in talk and tell the
     * handing NPC.
     */
    private void questDone(String playerName, String questId) {
        // The player must be online under that exact name; ledger entries older than
        // quests.expire-days pay nothing.
        Player player = Bukkit.getPlayerExact(playerName);
        if (player == null || questLedger == null) return;
        long maxAge = 24L * 60L * 60L * 1000L * Math.max(1, getConfig().getInt("quests.expire-days", 7));
        QuestOffers.Accepted taken = questLedger.take(player.getUniqueId(), questId, maxAge);
        if (taken == null) return;
        // The bonus is paid through the same console pay command as wages.
        if (taken.bonus() > 0) {
            runConsole(getConfig().getString("employ.pay-command", ""),
                    Map.of("player", player.getName(), "amount", trimNumber(taken.bonus())));
            tellRaw(player, getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7")
                    + getConfig().getString("quests.messages.bonus", "{npc} adds &e{bonus} &7for a friend.")
                            .replace("{npc}", npcName(taken.npc()))
                            .replace("{bonus}", Employers.money(taken.bonus())));
        }
        addNews(taken.npc(), player, player.getName() + " finished the " + taken.name() + " job for you");
    }

    /** Send text carrying & colour codes. */
    private void tellRaw(Player player, String s) {
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(s));
    }

    /** /lichden accept | decline for players, and questdone for anything but a player. */
    private boolean onPlayerCommand(CommandSender sender, String sub, String[] args) {
        switch (sub) {
            case "questdone" -> {
                if (sender instanceof Player || args.length < 3) return true;
                questDone(args[1], args[2]);
            }
            case "accept" -> { if (sender instanceof Player p) acceptQuest(p); }
            case "decline" -> { if (sender instanceof Player p) declineQuest(p); }
            default -> { if (sender instanceof Player p) tellRaw(p,
                    getConfig().getString("quests.prefix", "&8\u2692 &e&lJobs &8&l>> &7")
                            + "Say yes to a townsperson's offer, or click Accept."); }
        }
        return true;
    }

    /**
     * Runs at enable and on reload; loads contexts, the NotQuests jobs and the market, then
     * rewrites each NPC's prompt, topic, avoid list and switches and records the new base.
     */
    private void applyContexts() {
        if (!getConfig().getBoolean("contexts.enabled", true)) {
            getLogger().info("Contexts disabled in config, NPCSpeak's own prompts stay in use.");
            return;
        }
        contexts.load(new File(getDataFolder(), "contexts"), getLogger());
        if (getConfig().getBoolean("jobs.enabled", true)) {
            // The sibling plugin folder.
            jobs.load(new File(getDataFolder().getParentFile(),
                    getConfig().getString("jobs.notquests-folder", "NotQuests")), getLogger());
            getLogger().info("Quick Jobs read from NotQuests: " + jobs.count() + " quest(s).");
        }
        if (getConfig().getBoolean("market.enabled", true)) {
            market.load(new File(getDataFolder().getParentFile(),
                    getConfig().getString("market.economyshopgui-folder", "EconomyShopGUI")), getLogger());
            getLogger().info("Market read from EconomyShopGUI: " + market.count() + " item(s).");
        }
        int applied = 0;
        List<String> missing = new ArrayList<>();
        for (NpcData data : npcs.getAll()) {
            Contexts.NpcContext context = contexts.get(data.getId());
            // NPCs without a context keep NPCSpeak's prompt and are listed in the log.
            if (context == null) { missing.add(data.getId()); continue; }
            NpcConfig config = data.getConfig();
            String prompt = context.context();
            // Citizens ids are only trusted after the boot repair.
            if (repaired && prompt.contains("{my_jobs}") && jobsBlock(data).isEmpty())
                getLogger().warning("contexts/" + data.getId() + ".yml uses {my_jobs} but NotQuests "
                        + "has no jobs for Citizens NPC #" + data.getCitizensId() + ".");
            // The base; every later prompt layers memory onto it.
            config.setSystemPrompt(prompt);
            if (!context.topic().isBlank()) config.setTopic(context.topic());
            if (!context.avoid().isBlank()) config.setAvoid(context.avoid());
            // This plugin's own memory replaces NPCSpeak's.
            config.setMemoryEnabled(Boolean.FALSE);
            config.setLogConversations(getConfig().getBoolean("log-conversations", false));
            // Updating the base here means restoreBase puts back the context prompt, not
            // NPCSpeak's original.
            basePrompts.put(data.getId(), prompt);
            applied++;
        }
        getLogger().info("Contexts applied to " + applied + " NPC(s)"
                + (missing.isEmpty() ? "." : ", no context for: " + String.join(", ", missing) + "."));
    }

    // ---------- evolving memory and per-visit prompts ----------

    /** The NPC's jobs as plain lines, for the {my_jobs} token. */
    private String jobsBlock(NpcData data) {
        // Same split as questsOf: the configured NPC gets the whole ledger block, others the block
        // for their Citizens id.
        if (!getConfig().getBoolean("jobs.enabled", true)) return "";
        String ledgerNpc = getConfig().getString("jobs.ledger-npc", "mirkoff");
        return data.getId().equals(ledgerNpc)
                ? jobs.ledgerBlock()
                : jobs.blockFor(data.getCitizensId());
    }

    /** Resolve the {my_jobs} token in a prompt. */
    private String resolveJobs(String prompt, NpcData data) {
        if (!prompt.contains("{my_jobs}")) return prompt;
        // The token may expand to nothing, and squash tidies the text left behind.
        return Contexts.squash(prompt.replace("{my_jobs}", jobsBlock(data)));
    }

    private boolean memoryOn() {
        return summarizer != null && sessionsField != null
                && getConfig().getBoolean("memory.enabled", true);
    }

    /** Where the player sits in the NPC's eyes, from its kind of relationship. */
    private String tierOf(String profile, int meaningful) {
        // The result is the highest tier whose threshold is met; a tier missing from the
        // thresholds counts as unreachable. Example thresholds known 1, regular 3, close 6: four
        // meaningful conversations give "regular".
        ConfigurationSection thresholds = getConfig().getConfigurationSection(
                "memory.standing.thresholds." + profile);
        if (thresholds == null) thresholds = getConfig().getConfigurationSection(
                "memory.standing.thresholds.normal");
        String tier = TIERS[0];
        if (thresholds == null) return tier;
        for (int i = 1; i < TIERS.length; i++) {
            if (meaningful >= thresholds.getInt(TIERS[i], Integer.MAX_VALUE)) tier = TIERS[i];
        }
        return tier;
    }

    /** The context's own line wins; the shared wording is the fallback. */
    private String standingLine(Contexts.NpcContext context, String profile, String tier) {
        // The context's own line for the tier wins, then the profile's shared line, then the
        // normal profile's line, else empty.
        if (context != null) {
            String own = context.standingLines().get(tier);
            if (own != null && !own.isBlank()) return own;
        }
        String shared = getConfig().getString("memory.standing.lines." + profile + "." + tier);
        if (shared == null || shared.isBlank()) {
            shared = getConfig().getString("memory.standing.lines.normal." + tier, "");
        }
        return Contexts.squash(shared);
    }

    /** The prompt this NPC gets for this conversation with this player. */
    private String composePrompt(Player player, NpcData data) {
        // Base prompt with {my_jobs} and market tokens resolved; with memory off that is all.
        // Otherwise the player's layers follow in a fixed order, with offer and deal last because
        // drawing them stores state.
        String npcId = data.getId();
        // An NPC missing from basePrompts uses NPCSpeak's current prompt, with null treated as
        // empty.
        String base = resolveJobs(basePrompts.getOrDefault(npcId, data.getConfig().getSystemPrompt() == null
                ? "" : data.getConfig().getSystemPrompt()), data);
        base = resolveMarket(base, player.getWorld());
        if (!memoryOn()) return base;

        Contexts.NpcContext context = contexts.get(npcId);
        String profile = context == null ? "normal" : context.profile();
        MemoryStore.Memory memory = this.memory.load(npcId, player.getUniqueId());
        int conversations = memory == null ? 0 : memory.conversations;
        String tier = tierOf(profile, memory == null ? 0 : memory.meaningful);

        StringBuilder sb = new StringBuilder(base);
        sb.append("\nAbout the person you are speaking with: their name is ").append(player.getName()).append('.');
        // Zero past conversations says nothing; one and more get distinct wording.
        if (conversations == 1) {
            sb.append(" You have spoken once before.");
        } else if (conversations > 1) {
            sb.append(" You have spoken ").append(conversations).append(" times before.");
        }
        // the kind of distance this NPC keeps at this standing
        String standing = standingLine(context, profile, tier);
        if (!standing.isBlank()) sb.append(' ').append(standing);
        sb.append(careerLine(player, context));
        sb.append(skillLine(player, context));
        sb.append(employerLine(player, data, context));
        if (memory != null && !memory.summary.isBlank()) {
            sb.append(" What you remember of them: ").append(memory.summary.trim());
            if (!memory.summary.trim().endsWith(".")) sb.append('.');
        }
        if (memory != null && !memory.impression.isBlank()) {
            sb.append(" Your impression of them so far: ").append(memory.impression.trim());
            if (!memory.impression.trim().endsWith(".")) sb.append('.');
        }
        sb.append(newsLine(memory));
        sb.append(questLines(player, data, tier));
        sb.append(offerLine(player, data, context, tier));
        sb.append(dealLine(player, data, context, tier));
        sb.append(" Use this naturally and never recite it.");
        return sb.toString();
    }

    /**
     * NpcConfig is one object per NPC shared by all players, which is why onChat writes the
     * tracked prompt back before each line.
     */
    private String applyPrompt(Player player, NpcData data) {
        String prompt = composePrompt(player, data);
        data.getConfig().setSystemPrompt(prompt);
        if (getConfig().getBoolean("debug.prompt-length", true)) {
            // Token count is estimated as characters divided by four.
            getLogger().info("Prompt " + data.getId() + " for " + player.getName() + ": " + prompt.length()
                    + " chars, about " + (prompt.length() / 4) + " tokens before NPCSpeak's wrapper.");
        }
        return prompt;
    }

    /**
     * While any tracked conversation still uses this NPC its prompt stays; callers remove their
     * own entry first so the last one out restores the base.
     */
    private void restoreBase(String npcId) {
        for (Tracked other : tracked.values()) if (other.npcId().equals(npcId)) return;
        NpcData data = npcs.getById(npcId);
        String original = basePrompts.get(npcId);
        if (data != null && original != null) data.getConfig().setSystemPrompt(original);
    }

    // ---------- memory of a finished conversation ----------

    /** This pair's transcript, read before anything wipes it. */
    @SuppressWarnings("unchecked")
    private List<AiMessage> historyOf(UUID uuid, String npcId) {
        // The map is NPCSpeak's own and is not copied here; any failure reads as an empty history,
        // which makes remember skip.
        if (sessionsField == null) return List.of();
        try {
            Map<UUID, Map<String, ConversationSession>> sessions =
                    (Map<UUID, Map<String, ConversationSession>>) sessionsField.get(conversations);
            Map<String, ConversationSession> byNpc = sessions.get(uuid);
            ConversationSession session = byNpc == null ? null : byNpc.get(npcId);
            return session == null ? List.of() : session.getHistory();
        } catch (IllegalAccessException | RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Only this conversation's turns are summarised: exchanges is the session count minus the
     * count at start, and two messages are kept per exchange. Example: count 7, start 4, gives 3
     * exchanges and the last 6 messages.
     */
    private void remember(Player player, NpcData data, Tracked tracked) {
        if (!memoryOn()) return;
        UUID uuid = player.getUniqueId();
        String npcId = data.getId();
        int total = conversations.getSessionExchangeCount(uuid, npcId);
        int exchanges = tracked == null ? total : total - tracked.exchangesAtStart();
        if (exchanges <= 0) return;
        List<AiMessage> all = historyOf(uuid, npcId);
        if (all.isEmpty()) return;
        int keep = Math.min(all.size(), exchanges * 2);
        ArrayList<AiMessage> recent = new ArrayList<>(all.subList(all.size() - keep, all.size()));

        MemoryStore.Memory current = this.memory.load(npcId, uuid);
        String previous = current == null ? "" : current.summary;
        String previousImpression = current == null ? "" : current.impression;
        // Summaries are at least 40 words long.
        int maxWords = Math.max(40, getConfig().getInt("memory.max-words", 120));
        // Conversations with fewer exchanges than this count toward the total but not toward
        // standing.
        int meaningfulAt = Math.max(1, getConfig().getInt("memory.standing.meaningful-exchanges", 2));
        String playerName = player.getName();
        long now = System.currentTimeMillis();

        // Wait before summarizing, off the main thread. An empty summary or
        // impression keeps the old one.
        long delay = Math.max(0, getConfig().getInt("memory.delay-seconds", 45));
        // A no-op delayed by memory.delay-seconds, then the summary request; memory is reloaded
        // when the result arrives so changes made during the wait are kept.
        CompletableFuture
                .runAsync(() -> { }, CompletableFuture.delayedExecutor(delay, TimeUnit.SECONDS))
                .thenCompose(ignore -> summarizer.summarize(
                        data.getDisplayName(), playerName, previous, previousImpression, recent, maxWords))
                .thenAccept(result -> {
                    MemoryStore.Memory memory = this.memory.load(npcId, uuid);
                    // A pair met for the first time starts a fresh memory stamped with this
                    // conversation's end time.
                    if (memory == null) { memory = new MemoryStore.Memory(); memory.first = now; }
                    if (memory.first == 0) memory.first = now;
                    memory.name = playerName;
                    memory.conversations++;
                    // With meaningfulAt 2, a one-exchange chat raises conversations but not
                    // meaningful, so standing does not move.
                    if (exchanges >= meaningfulAt) memory.meaningful++;
                    memory.exchanges += exchanges;
                    memory.last = now;
                    if (!result.summary().isBlank()) {
                        memory.summary = result.summary();
                    }
                    if (!result.impression().isBlank()) {
                        memory.impression = result.impression();
                    }
                    this.memory.save(npcId, uuid, memory);
                    getLogger().info("Memory updated: " + npcId + " remembers " + playerName
                            + " (" + memory.conversations + " conversation(s), "
                            + memory.meaningful + " real, " + memory.summary.length() + " chars).");
                    if (getConfig().getBoolean("memory.debug-log", false)) {
                        debugLog(npcId, playerName, result.request(), result.raw(), memory);
                    }
                })
                .exceptionally(e -> {
                    getLogger().warning("Memory update failed for " + npcId + " / " + playerName + ": " + e.getMessage());
                    return null;
                });
    }

    /** Append today's summarisation calls and what they brought back. */
    private void debugLog(String npcId, String playerName, String request, String raw, MemoryStore.Memory memory) {
        // One file per day, appended to, holding the request, the raw answer and what was stored.
        try {
            File folder = new File(getDataFolder(), "logs");
            folder.mkdirs();
            String day = LocalDate.now().toString();
            String entry = "==== " + day + " " + LocalTime.now().withNano(0) + " " + npcId
                    + " / " + playerName + " ====\n"
                    + request
                    + "\n[raw answer]\n" + raw
                    + "\n[stored] conversations=" + memory.conversations
                    + " meaningful=" + memory.meaningful + " exchanges=" + memory.exchanges
                    + "\nsummary: " + memory.summary
                    + "\nimpression: " + memory.impression + "\n\n";
            Files.writeString(new File(folder, "memory-" + day + ".log").toPath(), entry,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Could not write the memory debug log: " + e.getMessage());
        }
    }

    /** Replace {market_prices} and {market_prices:Category} in a context. */
    private String resolveMarket(String prompt, World world) {
        // Each token is replaced by the market block for the world's season and the listed
        // categories, or nothing when the market is off.
        if (!prompt.contains("{market_prices")) return prompt;
        Matcher token = MARKET_TOKEN.matcher(prompt);
        StringBuilder out = new StringBuilder();
        String season = MarketPrices.seasonOf(world);
        while (token.find()) {
            String group = token.group(1);
            String block = getConfig().getBoolean("market.enabled", true)
                    ? market.block(season, group == null ? "" : group) : "";
            // quoteReplacement keeps $ and \ in prices literal, so a price written "120$" is not
            // read as a group reference.
            token.appendReplacement(out, Matcher.quoteReplacement(block));
        }
        token.appendTail(out);
        return Contexts.squash(out.toString());
    }

    // ---------- sampling, click-mode lock, healing ----------

    /**
     * Wrap the backend NPCSpeak built so its requests carry our sampling
     * settings. Soft-failing; if the field moves we log and change nothing.
     */
    private void installTunedBackend() {
        // Only the openai backend is wrapped; a backend that is already a TunedBackend is reused
        // instead of wrapped twice.
        ConfigurationSection tune = getConfig().getConfigurationSection("backend.tune");
        if (tune == null || !tune.getBoolean("enabled", true)) return;
        if (!"openai".equalsIgnoreCase(npcSpeak.getPluginConfig().getBackend())) {
            getLogger().info("NPCSpeak backend is not openai, sampling settings not applied.");
            return;
        }
        try {
            Field field = ConversationManager.class.getDeclaredField("backend");
            field.setAccessible(true);
            AiBackend current = (AiBackend) field.get(conversations);
            if (current instanceof TunedBackend already) { tuned = already; return; }
            tuned = new TunedBackend(current, npcSpeak.getPluginConfig(), tune);
            // The wrapper replaces NPCSpeak's backend field, so every later request goes through
            // it.
            field.set(conversations, tuned);
            getLogger().info("Sampling settings applied to NPCSpeak's backend: " + tuned.describe() + ".");
        } catch (ReflectiveOperationException | RuntimeException e) {
            getLogger().warning("Could not tune NPCSpeak's backend, its defaults stay: " + e.getMessage());
        }
    }

    /**
     * Unregister NPCSpeak's own right-click handlers so clicking no longer
     * starts a conversation; proximity does instead. Turning it back on needs
     * a restart.
     */
    private void applyClickMode() {
        // Once NPCSpeak's handlers are unregistered they stay gone; clickStartDisabled remembers
        // that, so turning click start back on in a reload only logs a warning.
        boolean clickStart = getConfig().getBoolean("right-click.start-conversation", false);
        if (clickStart || clickStartDisabled) {
            if (clickStart && clickStartDisabled) {
                getLogger().warning("right-click.start-conversation was turned on; "
                        + "that needs a server restart.");
            }
            return;
        }
        HandlerList list = NPCRightClickEvent.getHandlerList();
        int removed = 0;
        for (RegisteredListener handler : list.getRegisteredListeners()) {
            if (handler.getPlugin().equals(npcSpeak)) {
                // Unregistering by listener removes all of that listener's handlers for this
                // event.
                list.unregister(handler.getListener());
                removed++;
            }
        }
        clickStartDisabled = true;
        getLogger().info("Right-click no longer starts conversations (" + removed
                + " NPCSpeak click handler(s) unregistered). Proximity is the trigger.");
    }

    /**
     * When true, proximity is the only way to start; the right-click handlers below change role on
     * this flag.
     */
    private boolean clickStartDisabled = false;

    // ---------- boot repair ----------

    @EventHandler
    public void onCitizensEnable(CitizensEnableEvent event) {
        repair();
    }

    /**
     * Find every NPC the NPCSpeak trait speaks for, destroy the extra copies of
     * each so only the original talks, and correct the Citizens id in
     * NPCSpeak's files where its binding drifted.
     */
    private void repair() {
        // Groups talking Citizens NPCs by their NPCSpeak id; the lowest Citizens id in each group
        // is kept and the rest destroyed.
        NPCRegistry registry = CitizensAPI.getNPCRegistry();
        if (registry == null) return;

        Map<String, List<NPC>> byConfigured = new HashMap<>();
        for (NPC npc : registry) {
            NPCSpeakTrait trait = npc.getTraitNullable(NPCSpeakTrait.class);
            if (trait == null || trait.getNpcId() == null || trait.getNpcId().isBlank()) continue;
            byConfigured.computeIfAbsent(trait.getNpcId(), k -> new ArrayList<>()).add(npc);
        }

        int destroyed = 0;
        int fixed = 0;
        for (Map.Entry<String, List<NPC>> e : byConfigured.entrySet()) {
            List<NPC> copies = e.getValue();
            // Original is the copy with the lowest id; everything else is leftover.
            copies.sort(Comparator.comparingInt(NPC::getId));
            NPC original = copies.get(0);
            for (int i = 1; i < copies.size(); i++) {
                NPC extra = copies.get(i);
                getLogger().info("Removing duplicate NPC #" + extra.getId() + " '" + extra.getName()
                        + "' (npc-id " + e.getKey() + ", original is #" + original.getId() + ").");
                extra.destroy();
                destroyed++;
            }

            NpcData data = npcs.getById(e.getKey());
            if (data == null) {
                getLogger().warning("Citizens NPC #" + original.getId() + " points at NPCSpeak npc-id '"
                        + e.getKey() + "' but no such file exists.");
            } else if (data.getCitizensId() != original.getId()) {
                // Bind NPCSpeak's file to the surviving original.
                data.setCitizensId(original.getId());
                try {
                    npcs.saveNpc(data);
                } catch (IOException ex) {
                    getLogger().warning("Could not save " + e.getKey() + ".yml: " + ex.getMessage());
                }
                fixed++;
            }

        }
        repaired = true;
        getLogger().info("Boot repair done: " + destroyed + " duplicate NPC(s) removed, "
                + fixed + " NPCSpeak binding(s) corrected, "
                + byConfigured.size() + " talking NPC(s).");

        // With the bindings corrected, check that every {my_jobs} resolves.
        int unresolved = 0;
        // Runs after rebinding so {my_jobs} warnings use corrected Citizens ids.
        for (NpcData data : npcs.getAll()) {
            Contexts.NpcContext context = contexts.get(data.getId());
            if (context == null || !context.context().contains("{my_jobs}")) continue;
            if (!jobsBlock(data).isEmpty()) continue;
            getLogger().warning("contexts/" + data.getId() + ".yml uses {my_jobs} but NotQuests "
                    + "has no jobs for Citizens NPC #" + data.getCitizensId() + ".");
            unresolved++;
        }
        if (unresolved == 0) getLogger().info("Every quest giver's {my_jobs} block resolves.");
    }

    // ---------- conversation tracking ----------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        lastChat.put(uuid, System.currentTimeMillis());
        Tracked t = tracked.get(uuid);
        if (t == null || t.prompt() == null || !conversations.isInConversation(uuid)) return;
        NpcData data = npcs.getById(t.npcId());
        if (data != null) data.getConfig().setSystemPrompt(t.prompt());

        // Read the line as a yes, no or later to any offer standing in this conversation.
        String said = PlainTextComponentSerializer.plainText().serialize(event.message()).toLowerCase(Locale.ROOT);
        lastSaid.put(uuid, said);
        Player player = event.getPlayer();
        QuestOffers.Answer answer = QuestOffers.answer(said,
                getConfig().getStringList("employ.accept-words"),
                getConfig().getStringList("employ.decline-words"),
                getConfig().getStringList("employ.defer-words"));
        QuestOffers.Pending quest = questOffers.get(uuid);
        Employers.Offer employ = offers.get(uuid);
        // Only an unsettled quest offer from the NPC in this conversation counts, and an
        // employment offer only once it has been spoken.
        boolean hasQuest = quest != null && !quest.settled && quest.npcId.equals(t.npcId());
        boolean hasEmploy = employ != null && employ.made && !employ.settled && employ.npcId.equals(t.npcId());
        if (hasQuest) {
            if (answer == QuestOffers.Answer.YES) Bukkit.getScheduler().runTask(this, () -> acceptQuest(player));
            else if (answer == QuestOffers.Answer.NO) Bukkit.getScheduler().runTask(this, () -> declineQuest(player));
            else if (answer == QuestOffers.Answer.LATER) {
                // "Later" drops the quest offer at once without refusing it; employment has no
                // later answer.
                quest.settled = true;
                questOffers.remove(uuid);
                getLogger().info(player.getName() + " put off " + quest.quest.name()
                        + " from " + npcName(quest.npcId) + ".");
            }
        }
        if (hasEmploy) {
            if (answer == QuestOffers.Answer.YES) Bukkit.getScheduler().runTask(this, () -> accept(player, employ));
            else if (answer == QuestOffers.Answer.NO) Bukkit.getScheduler().runTask(this, () -> decline(player, employ));
        }
        // A bare yes with nothing pending tries the job the last reply described.
        if (!hasQuest && !hasEmploy && answer == QuestOffers.Answer.YES)
            Bukkit.getScheduler().runTask(this, () -> acceptFromLastReply(player, t.npcId()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A wage can fall due while the player was away; pay it shortly after join.
        Player player = event.getPlayer();
        // 100 ticks is five seconds; the online check skips players who left meanwhile.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline()) payStipend(player);
        }, 100L);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Tracked t = tracked.remove(uuid);
        if (t != null && conversations.isInConversation(uuid)) {
            NpcData data = npcs.getById(t.npcId());
            if (data != null) remember(player, data, t);
            restoreBase(t.npcId());
        }
        offers.remove(uuid);
        dealOffers.remove(uuid);
        questOffers.remove(uuid);
        takenInTalk.remove(uuid);
        lastSaid.remove(uuid);
        lastReply.remove(uuid);
        gaze.remove(uuid);
        spent.remove(uuid);
        lastChat.remove(uuid);
    }

    /**
     * When right-click still starts conversations, set the greeting and prompt
     * before NPCSpeak's handler runs.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onRightClickEarly(NPCRightClickEvent event) {
        // Runs at the lowest priority so the greeting and prompt are in place before handlers at
        // higher priorities act on the click.
        if (clickStartDisabled) return;
        NpcData data = dataOf(event.getNPC());
        if (data == null) return;
        Player player = event.getClicker();
        if (conversations.isInConversation(player.getUniqueId())) return;
        rotateGreeting(player, data);
        applyPrompt(player, data);
    }

    /**
     * With right-click start turned off, right-clicking the NPC you are talking
     * to ends the conversation, farewell included.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRightClickEnd(NPCRightClickEvent event) {
        // Only when click start is off and click-to-end is enabled.
        if (!clickStartDisabled || !getConfig().getBoolean("right-click.ends-conversation", true)) return;
        Player player = event.getClicker();
        UUID uuid = player.getUniqueId();
        if (!conversations.isInConversation(uuid)) return;
        NpcData data = dataOf(event.getNPC());
        if (data == null) return;
        // Only the NPC the player is actually talking to.
        String speaking = conversations.getActiveNpcName(uuid);
        // Compared by display name, the only identity NPCSpeak reports for the active
        // conversation.
        if (speaking != null && !speaking.equals(data.getDisplayName())) return;
        finish(player, data, tracked.remove(uuid), event.getNPC().getId(), true);
    }

    /**
     * When right-click still starts conversations, track the one a cancelled
     * click started, and pass the click on to the NPC's command menu.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRightClickMonitor(NPCRightClickEvent event) {
        // Only cancelled clicks while click start is on; the conversation is tracked with whatever
        // prompt the NPC holds now.
        if (clickStartDisabled || !event.isCancelled()) return;
        NPC npc = event.getNPC();
        NpcData data = dataOf(npc);
        if (data == null) return;
        Player player = event.getClicker();
        UUID uuid = player.getUniqueId();

        // A click that did not leave the player talking drops any stale tracking.
        if (!conversations.isInConversation(uuid)) { tracked.remove(uuid); return; }
        if (!tracked.containsKey(uuid)) tracked.put(uuid, new Tracked(data.getId(),
                npc.getId(), conversations.getSessionExchangeCount(uuid, data.getId()),
                System.currentTimeMillis(), data.getConfig().getSystemPrompt()));
        gaze.remove(uuid);
        CommandTrait commands = npc.getTraitNullable(CommandTrait.class);
        if (commands != null && getConfig().getBoolean("right-click.menu-passthrough", true)) {
            // Run on the next tick, after this click is done.
            Bukkit.getScheduler().runTask(this, () -> {
                if (player.isOnline()) commands.dispatch(player, CommandTrait.Hand.RIGHT);
            });
        }
    }

    private NpcData dataOf(NPC npc) {
        NPCSpeakTrait trait = npc.getTraitNullable(NPCSpeakTrait.class);
        return trait == null || trait.getNpcId() == null ? null : npcs.getById(trait.getNpcId());
    }

    // ---------- the loop: find the NPC you face, speak, and know when to stop ----------

    private void tick() {
        // Two passes each run: end tracked conversations that should stop, then start new ones
        // from gaze.
        NPCRegistry registry = CitizensAPI.getNPCRegistry();
        if (registry == null) return;
        long now = System.currentTimeMillis();
        double maxDistance = getConfig().getDouble("walk-away.end-distance", 5.0);
        double maxSq = maxDistance * maxDistance;
        // Zero disables the silence check.
        long silenceMs = getConfig().getInt("walk-away.silence-seconds", 30) * 1000L;

        // End conversations whose player has gone: out of range, silent, offline,
        // or already finished by NPCSpeak on its own.
        for (Iterator<Map.Entry<UUID, Tracked>> it = tracked.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Tracked> entry = it.next();
            UUID uuid = entry.getKey();
            Tracked t = entry.getValue();
            Player player = Bukkit.getPlayer(uuid);
            // Offline players lose their tracking and offers without a memory update.
            if (player == null) {
                it.remove();
                offers.remove(uuid);
                dealOffers.remove(uuid);
                restoreBase(t.npcId());
                continue;
            }
            // Memory is still attempted, then the NPC is marked spent so proximity does not
            // restart at once.
            if (!conversations.isInConversation(uuid)) {
                // Ended from NPCSpeak's side
                NpcData data = npcs.getById(t.npcId());
                it.remove();
                if (data != null) remember(player, data, t);
                offers.remove(uuid);
                dealOffers.remove(uuid);
                restoreBase(t.npcId());
                markSpent(uuid, t.citizensId());
                continue;
            }

            NPC npc = registry.getById(t.citizensId());
            boolean gone = false;
            if (npc == null || !npc.isSpawned()) {
                gone = true;
            } else {
                Location a = player.getLocation();
                Location b = npc.getEntity().getLocation();
                if (!a.getWorld().equals(b.getWorld()) || a.distanceSquared(b) > maxSq) gone = true;
            }
            // Silence counts from the conversation's start or the player's last chat, whichever is
            // later.
            long lastActivity = Math.max(t.startedAt(), lastChat.getOrDefault(uuid, 0L));
            boolean silent = silenceMs > 0 && now - lastActivity > silenceMs;

            if (gone || silent) {
                NpcData data = npcs.getById(t.npcId());
                it.remove();
                if (data != null) finish(player, data, t, t.citizensId(), true);
                else {
                    // Without NPCSpeak data there is nothing to pass to finish, so the session is
                    // cleared directly.
                    conversations.clearPlayer(uuid);
                    offers.remove(uuid);
                    dealOffers.remove(uuid);
                    restoreBase(t.npcId());
                    markSpent(uuid, t.citizensId());
                }
            }
        }

        // Start new conversations when a player has looked at an NPC inside the
        // configured radius for a while.
        if (!getConfig().getBoolean("proximity.enabled", true)) return;
        // Gaze time is counted in server ticks by adding this period per run.
        int period = Math.max(1, getConfig().getInt("check-interval-ticks", 10));
        double radius = getConfig().getDouble("proximity.radius", 2.0);
        // The leave distance is never below the start radius, so a player at the edge does not
        // re-arm and restart in a loop.
        double leaveRadius = Math.max(radius, getConfig().getDouble("proximity.leave-distance", 4.0));
        boolean requireLook = getConfig().getBoolean("proximity.require-look", true);
        double lookWidth = getConfig().getDouble("proximity.look-width", 0.6);
        boolean requireLos = getConfig().getBoolean("proximity.require-line-of-sight", true);
        int delayMin = Math.max(0, getConfig().getInt("proximity.delay-min-seconds", 1));
        // The maximum is raised to the minimum, so nextInt below gets a positive bound.
        int delayMax = Math.max(delayMin, getConfig().getInt("proximity.delay-max-seconds", 4));
        long cooldownMs = getConfig().getInt("proximity.cooldown-seconds", 60) * 1000L;

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            // Re-arming comes first so an NPC the player has just walked away from is eligible in
            // the same run.
            rearm(registry, player, leaveRadius);
            if (conversations.isInConversation(uuid) || player.getGameMode() == GameMode.SPECTATOR
                    || hasMenuOpen(player)) {
                gaze.remove(uuid);
                continue;
            }

            NPC npc = nearestLookedAt(registry, player, radius, requireLook, lookWidth, requireLos);
            if (npc == null) { gaze.remove(uuid); continue; }

            Gaze g = gaze.get(uuid);
            // A new target restarts the count with a fresh delay of 20 times a random whole number
            // of seconds in range: 1 to 4 seconds gives 20 to 80 ticks, and 40 ticks at a period
            // of 10 fires on the fourth run.
            if (g == null || g.citizensId != npc.getId()) {
                g = new Gaze();
                g.citizensId = npc.getId();
                g.required = 20 * (delayMin + random.nextInt(delayMax - delayMin + 1));
                gaze.put(uuid, g);
            }
            g.ticks += period;
            if (g.ticks < g.required) continue;
            gaze.remove(uuid);

            NpcData data = dataOf(npc);
            if (data == null) continue;
            String cooldownKey = uuid + ":" + data.getId();
            // The cooldown is set before starting, so a blocked start also waits out the cooldown.
            if (cooldowns.getOrDefault(cooldownKey, 0L) > now) continue;
            cooldowns.put(cooldownKey, now + cooldownMs);

            // Snapshot the session so only this conversation's turns are summarised.
            int baseline = conversations.getSessionExchangeCount(uuid, data.getId());
            rotateGreeting(player, data);
            String prompt = applyPrompt(player, data);
            conversations.startConversation(player, data);

            // Another plugin or NPCSpeak may block the start; then the composed prompt and any
            // drawn offer or deal are undone.
            if (conversations.isInConversation(uuid)) {
                tracked.put(uuid, new Tracked(data.getId(), npc.getId(), baseline, now, prompt));
            } else {
                // Blocked: restore the base prompt and back off.
                offers.remove(uuid);
                dealOffers.remove(uuid);
                restoreBase(data.getId());
                markSpent(uuid, npc.getId());
            }
        }
    }

    /** Re-arm once a finished conversation's NPC is far enough away. */
    private void rearm(NPCRegistry registry, Player player, double leaveRadius) {
        // Spent NPCs that are gone, unspawned, in another world or beyond the leave distance
        // become eligible again.
        Set<Integer> done = spent.get(player.getUniqueId());
        if (done == null || done.isEmpty()) return;
        double leaveSq = leaveRadius * leaveRadius;
        for (Iterator<Integer> it = done.iterator(); it.hasNext();) {
            NPC npc = registry.getById(it.next());
            if (npc == null || !npc.isSpawned()
                    || !npc.getEntity().getWorld().equals(player.getWorld())
                    || npc.getEntity().getLocation().distanceSquared(player.getLocation()) > leaveSq) {
                it.remove();
            }
        }
    }

    private void markSpent(UUID uuid, int citizensId) {
        spent.computeIfAbsent(uuid, k -> new HashSet<>()).add(citizensId);
        gaze.remove(uuid);
    }

    /** Any inventory window is a menu the player is using. */
    private static boolean hasMenuOpen(Player player) {
        // CRAFTING is the type reported when only the player's own inventory view is open, so it
        // and CREATIVE count as no menu.
        InventoryType type = player.getOpenInventory().getType();
        return type != InventoryType.CRAFTING && type != InventoryType.CREATIVE;
    }

    /**
     * The nearest eligible NPC within the radius whose torso or head is close
     * enough to the player's view ray, and in line of sight when required.
     */
    private NPC nearestLookedAt(NPCRegistry registry, Player player, double radius,
                                boolean requireLook, double lookWidth, boolean requireLos) {
        // Spent NPCs are skipped; of the rest that pass distance, look and sight checks, the
        // nearest wins.
        Set<Integer> done = spent.getOrDefault(player.getUniqueId(), Set.of());
        NPC best = null;
        double bestDistance = Double.MAX_VALUE;
        for (NPC npc : registry) {
            if (done.contains(npc.getId())) continue;
            double[] m = measure(npc, player);
            if (m == null || m[0] > radius) continue;
            if (requireLook && m[1] > lookWidth) continue;
            if (requireLos && m[2] < 1) continue;
            if (m[0] < bestDistance) { bestDistance = m[0]; best = npc; }
        }
        return best;
    }

    /**
     * {distance between feet, smaller view-ray miss at torso or head, 1 when in
     * line of sight else 0}, or null for an NPC that cannot talk or is elsewhere.
     */
    private double[] measure(NPC npc, Player player) {
        // Null for unspawned NPCs, NPCs without the NPCSpeak trait, or NPCs in another world.
        if (!npc.isSpawned() || npc.getTraitNullable(NPCSpeakTrait.class) == null) return null;
        Entity entity = npc.getEntity();
        Location eye = player.getEyeLocation();
        if (entity == null || !entity.getWorld().equals(eye.getWorld())) return null;
        // Distance is feet to feet; the look test aims at points 1.0 and 1.6 blocks up and keeps
        // the smaller miss.
        Vector base = entity.getLocation().toVector();        // feet
        double distance = base.distance(player.getLocation().toVector());
        Vector origin = eye.toVector();
        Vector direction = eye.getDirection().normalize();
        Vector torso = base.clone().add(new Vector(0, 1.0, 0));
        Vector head = base.clone().add(new Vector(0, 1.6, 0));
        double miss = Math.min(rayMiss(origin, direction, torso), rayMiss(origin, direction, head));
        double visible = player.hasLineOfSight(entity) ? 1 : 0;
        return new double[] {distance, miss, visible};
    }

    /** Distance from {@code point} to the ray, or MAX when it points away. */
    private static double rayMiss(Vector origin, Vector direction, Vector point) {
        // Perpendicular distance from the point to the view ray. Example: a point 3 blocks ahead
        // and 0.4 aside gives along 3, squared length 9.16, miss 0.4; points behind the eye give
        // MAX.
        Vector toPoint = point.clone().subtract(origin);
        double along = toPoint.dot(direction);
        if (along <= 0) return Double.MAX_VALUE;
        return Math.sqrt(Math.max(0, toPoint.lengthSquared() - along * along));
    }

    // ---------- rotating greetings ----------

    /** A line from one key's pool, distinct from the last few lines handed out. */
    private String pickLine(String npcId, String key) {
        // The no-repeat window is a third of the pool, at most one less than its size and at least
        // one: 9 lines give 3, 2 lines give 1.
        ConfigurationSection section = lines.getConfigurationSection(npcId);
        if (section == null) return null;
        List<String> options = section.getStringList(key);
        if (options.isEmpty()) return null;
        String tag = npcId + ":" + key;
        ArrayDeque<String> recent = recentLines.computeIfAbsent(tag, k -> new ArrayDeque<>());
        int window = Math.max(1, Math.min(options.size() - 1, options.size() / 3));
        String picked = options.get(random.nextInt(options.size()));
        // Up to 50 redraws avoid recent lines; a single-line pool gives that line back each time.
        for (int tries = 0; tries < 50 && recent.contains(picked); tries++) {
            picked = options.get(random.nextInt(options.size()));
        }
        recent.addLast(picked);
        while (recent.size() > window) recent.pollFirst();
        return picked;
    }

    /**
     * Set this NPC's greeting from greetings.yml: an "again" line for a player
     * it remembers, a "first" line otherwise, falling back to the other pool.
     */
    private void rotateGreeting(Player player, NpcData data) {
        if (!getConfig().getBoolean("rotate-greetings", true)) return;
        // "again" for a player this NPC has memory of, "first" otherwise, with the other pool as
        // fallback; no line leaves NPCSpeak's greeting as it is.
        boolean met = memory.met(data.getId(), player.getUniqueId());
        String picked = pickLine(data.getId(), met ? "again" : "first");
        if (picked == null) picked = pickLine(data.getId(), met ? "first" : "again");
        if (picked != null) data.getConfig().setGreeting(picked);
    }

    // ---------- ending a conversation ----------

    private void finish(Player player, NpcData data, Tracked t, int citizensId, boolean withFarewell) {
        // Order matters: the farewell line is chosen, memory is taken from the transcript, the
        // conversation is ended, then every per-player map is cleared and the NPC marked spent.
        UUID uuid = player.getUniqueId();
        // A farewell only when the player answered, unless
        // walk-away.silent-if-unanswered is turned off.
        boolean answered = t == null
                || conversations.getSessionExchangeCount(uuid, data.getId()) > t.exchangesAtStart();
        withFarewell = withFarewell
                && (answered || !getConfig().getBoolean("walk-away.silent-if-unanswered", true));
        String farewell = withFarewell && getConfig().getBoolean("rotate-greetings", true)
                ? pickLine(data.getId(), "farewell") : null;
        // Remember before ending, or the transcript is already gone.
        remember(player, data, t);
        boolean ended = false;
        if (endConversation != null) {
            try {
                // NPCSpeak is asked for its own farewell only when a farewell is wanted and
                // greetings.yml gave none; otherwise this method sends the picked line itself.
                endConversation.invoke(conversations, player, data, withFarewell && farewell == null);
                ended = true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                getLogger().warning("endConversation failed, clearing silently: " + e.getMessage());
            }
        }
        // Fallback when the reflective call is missing or failed: clear the session and send
        // NPCSpeak's standard farewell if needed.
        if (!ended) {
            conversations.clearPlayer(uuid);
            if (withFarewell && farewell == null) {
                NpcFormatter.sendFarewell(player, data.getDisplayName());
            }
        }
        if (farewell != null) {
            player.sendMessage(Component.text("[" + data.getDisplayName() + "] ", NamedTextColor.GOLD)
                    .append(Component.text(farewell, NamedTextColor.WHITE)));
        }
        // Callers may already have removed the tracking; removing again is harmless and keeps
        // finish complete on its own.
        tracked.remove(uuid);
        offers.remove(uuid);
        dealOffers.remove(uuid);
        questOffers.remove(uuid);
        takenInTalk.remove(uuid);
        lastReply.remove(uuid);
        restoreBase(data.getId());
        markSpent(uuid, citizensId);
    }

    // ---------- commands ----------

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means "status", which falls to the default branch and prints the summary.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // /lichden is the players' command; everything below is /lichdentalk.
        if (command.getName().equalsIgnoreCase("lichden")) return onPlayerCommand(sender, sub, args);
        switch (sub) {
            case "repair" -> { repair(); sender.sendMessage("LichdenTalk: repair run, see console."); }
            case "reload" -> {
                // Config first, then greetings, click mode and contexts, so each step reads the
                // new config; click start cannot come back without a restart.
                reloadConfig();
                loadLines();
                applyClickMode();
                applyContexts();
                if (seasonBoosts != null) seasonBoosts.apply(seasonMap());
                sender.sendMessage("LichdenTalk: config, greetings and contexts reloaded, "
                        + contexts.size() + " context(s) applied.");
            }
            case "prompt" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("LichdenTalk: prompt needs a player."); return true; }
                if (args.length < 2) { sender.sendMessage("LichdenTalk: /lichdentalk prompt <npc-id>"); return true; }
                NpcData data = npcs.getById(args[1].toLowerCase(Locale.ROOT));
                if (data == null) { sender.sendMessage("LichdenTalk: no NPCSpeak npc-id '" + args[1] + "'."); return true; }
                // The preview may draw an offer or deal; one drawn only by the preview is removed,
                // one that stood before is kept.
                boolean offerStood = offers.containsKey(player.getUniqueId());
                boolean dealStood = dealOffers.containsKey(player.getUniqueId());
                String prompt = composePrompt(player, data);
                // Composing can draw an employment offer or a deal; a preview leaves none of its own
                // standing, and keeps one that stood before it.
                if (!offerStood) offers.remove(player.getUniqueId());
                if (!dealStood) dealOffers.remove(player.getUniqueId());
                sender.sendMessage("LichdenTalk prompt for " + data.getId() + " (" + prompt.length()
                        + " chars, about " + (prompt.length() / 4) + " tokens before NPCSpeak's wrapper):");
                sender.sendMessage(prompt);
            }
            case "memory" -> {
                if (args.length < 2) { sender.sendMessage("LichdenTalk: /lichdentalk memory <npc-id> [player]"); return true; }
                // Without a player argument the sender is the target; console senders must name
                // one.
                UUID target = resolvePlayer(sender, args.length > 2 ? args[2] : null);
                if (target == null) { sender.sendMessage("LichdenTalk: unknown player."); return true; }
                MemoryStore.Memory m = memory.load(args[1].toLowerCase(Locale.ROOT), target);
                if (m == null) { sender.sendMessage("LichdenTalk: " + args[1] + " has no memory of that player."); return true; }
                Contexts.NpcContext ctx = contexts.get(args[1].toLowerCase(Locale.ROOT));
                String profile = ctx == null ? "normal" : ctx.profile();
                sender.sendMessage("LichdenTalk: " + args[1] + " on " + (m.name.isBlank() ? target : m.name)
                        + ": " + m.conversations + " conversation(s), " + m.meaningful + " real, "
                        + m.exchanges + " exchange(s), standing " + tierWord(tierOf(profile, m.meaningful)) + " (" + profile + ").");
                sender.sendMessage("  memory: " + m.summary);
                sender.sendMessage("  impression: " + (m.impression.isBlank() ? "-" : m.impression));
                List<String> news = MemoryStore.newsLines(m, System.currentTimeMillis(),
                        24L * 60L * 60L * 1000L * Math.max(1, getConfig().getInt("news.days", 7)));
                sender.sendMessage("  news: " + (news.isEmpty() ? "-" : String.join("; ", news)));
            }
            case "forget" -> {
                if (args.length < 3) { sender.sendMessage("LichdenTalk: /lichdentalk forget <npc-id> <player>"); return true; }
                UUID target = resolvePlayer(sender, args[2]);
                if (target == null) { sender.sendMessage("LichdenTalk: unknown player."); return true; }
                sender.sendMessage("LichdenTalk: " + (memory.delete(args[1].toLowerCase(Locale.ROOT), target) ? "memory deleted." : "nothing to delete."));
            }
            case "employer" -> {
                UUID who = resolvePlayer(sender, args.length > 1 ? args[1] : null);
                if (who == null) { sender.sendMessage("LichdenTalk: unknown player."); return true; }
                Employers.Employment e = employers.get(who);
                sender.sendMessage(e == null ? "LichdenTalk: no employer."
                        : "LichdenTalk: works for " + npcName(e.npc()) + " as " + e.title()
                          + " (" + e.job() + "), " + Employers.money(e.stipend()) + " a day, +"
                          + Employers.percent(e.boost()) + " wages, standing at offer "
                          + tierWord(e.tier()) + ", last paid " + (e.lastPaid().isBlank() ? "never" : e.lastPaid()) + ".");
            }
            case "employ" -> {
                // Hire a player directly, at their current standing.
                if (args.length < 3) {
                    sender.sendMessage("LichdenTalk: /lichdentalk employ <npc-id> <player>  "
                            + "(hires at the player's current standing)");
                    return true;
                }
                // Direct hiring needs an online player holding the employer's job, skipping
                // standing, chance and cooldown checks.
                Player target = Bukkit.getPlayerExact(args[2]);
                Contexts.NpcContext employer = contexts.get(args[1].toLowerCase(Locale.ROOT));
                if (target == null || employer == null || employer.employ() == null || jobsBridge == null) {
                    sender.sendMessage("LichdenTalk: needs an online player and an NPC with an 'employ' section (and Jobs).");
                    return true;
                }
                JobsBridge.Career career = jobsBridge.careerOf(target);
                if (career == null || !career.job().equalsIgnoreCase(employer.employ().job())) {
                    sender.sendMessage("LichdenTalk: " + target.getName() + " does not hold the "
                            + employer.employ().job() + " career.");
                    return true;
                }
                String tier = tierFor(employer.id(), target.getUniqueId());
                Employers.Band band = band(tier);
                if (band == null) band = band("regular");
                if (band == null) {
                    sender.sendMessage("LichdenTalk: no employ band for standing " + tier + " nor for regular in config.yml.");
                    return true;
                }
                // An existing position ends quietly first, so its boost is unset before the new
                // one is set.
                if (employers.get(target.getUniqueId()) != null) dismiss(target, true);
                double stipend = Math.round(band.minStipend()
                        + random.nextDouble() * (band.maxStipend() - band.minStipend()));
                Employers.Offer offer = new Employers.Offer(employer.id(), career.job(),
                        employer.employ().title(), tier, stipend, band.boost());
                // Marked made so the hire matches an offer the NPC had spoken; accept then settles
                // it.
                offer.made = true;
                accept(target, offer);
                sender.sendMessage("LichdenTalk: " + target.getName() + " now works for "
                        + npcName(employer.id()) + " as " + offer.title + " at "
                        + Employers.money(stipend) + " a day (standing " + tierWord(tier) + ").");
            }
            case "dismiss" -> {
                // Without a name the sender dismisses their own position.
                Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1])
                        : (sender instanceof Player me ? me : null);
                if (target == null) { sender.sendMessage("LichdenTalk: /lichdentalk dismiss <player>"); return true; }
                sender.sendMessage("LichdenTalk: " + (dismiss(target, false) ? "dismissed." : "no employer to dismiss."));
            }
            case "offer" -> {
                // Put an NPC's offer in front of the sender whatever their
                // standing, for testing.
                if (!(sender instanceof Player player) || args.length < 2) {
                    sender.sendMessage("LichdenTalk: /lichdentalk offer <npc-id>  "
                            + "(forces that NPC's offer in your next conversation)");
                    return true;
                }
                // Keyed "uuid:npcId" in lowercase, matching the NPCSpeak id offerLine checks; the
                // key stays until a prompt for that NPC consumes it.
                forcedOffers.add(player.getUniqueId() + ":" + args[1].toLowerCase(Locale.ROOT));
                sender.sendMessage("LichdenTalk: " + args[1] + " will make their offer in your next "
                        + "conversation, standing and chance ignored.");
            }
            case "deal" -> {
                if (!(sender instanceof Player player) || args.length < 2) {
                    sender.sendMessage("LichdenTalk: /lichdentalk deal <npc-id>  "
                            + "(forces that keeper's better price in your next conversation)");
                    return true;
                }
                Contexts.NpcContext context = contexts.get(args[1].toLowerCase(Locale.ROOT));
                if (context == null || context.deal() == null) {
                    sender.sendMessage("LichdenTalk: " + args[1] + " keeps no stall (no deal: section in its context).");
                    return true;
                }
                // Same key shape as forced offers; dealLine consumes it on the next prompt for
                // that NPC.
                forcedDeals.add(player.getUniqueId() + ":" + args[1].toLowerCase(Locale.ROOT));
                sender.sendMessage("LichdenTalk: " + args[1] + " will offer a better price at "
                        + context.deal().stall() + " in your next conversation, standing and chance ignored.");
            }
            case "boosts" -> {
                // Apply the season wages now.
                if (seasonBoosts == null) {
                    sender.sendMessage("LichdenTalk: season wages are off (no Jobs, or seasons.enabled false).");
                    return true;
                }
                // apply returns a description that is printed as it is.
                sender.sendMessage("LichdenTalk: season wages, " + seasonBoosts.apply(seasonMap()) + ".");
            }
            // Diagnostic: prints the states that block proximity, then every talking NPC within 12
            // blocks with distance, look miss, sight, spent state and cooldown.
            case "test" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("LichdenTalk: test needs a player."); return true; }
                UUID uuid = player.getUniqueId();
                sender.sendMessage("LichdenTalk test: gamemode " + player.getGameMode()
                        + ", open inventory " + player.getOpenInventory().getType()
                        + (hasMenuOpen(player) ? " (blocks proximity)" : " (ok)")
                        + ", in conversation " + conversations.isInConversation(uuid)
                        + ", proximity " + (getConfig().getBoolean("proximity.enabled", true) ? "on" : "off")
                        + ", memory " + (memoryOn() ? "on" : "off")
                        + ", contexts " + contexts.size()
                        + ", career " + (jobsBridge == null ? "n/a" : jobsBridge.careerOf(player)));
                NPCRegistry registry = CitizensAPI.getNPCRegistry();
                Set<Integer> done = spent.getOrDefault(uuid, Set.of());
                List<String> lines = new ArrayList<>();
                if (registry != null) {
                    for (NPC npc : registry) {
                        double[] m = measure(npc, player);
                        if (m == null || m[0] > 12) continue;
                        NpcData data = dataOf(npc);
                        String id = data == null ? "?" : data.getId();
                        // Negative when no cooldown is left, which prints nothing.
                        long cooldownLeft = cooldowns.getOrDefault(uuid + ":" + id, 0L) - System.currentTimeMillis();
                        lines.add(String.format("  %s #%d: distance %.2f, look miss %.2f, %s%s%s",
                                npc.getName(), npc.getId(), m[0], m[1],
                                m[2] > 0 ? "clear view" : "BLOCKED by a wall",
                                done.contains(npc.getId()) ? ", waiting for you to leave" : "",
                                cooldownLeft > 0 ? ", cooldown " + (cooldownLeft / 1000) + "s" : ""));
                    }
                }
                Gaze g = gaze.get(uuid);
                sender.sendMessage(lines.isEmpty() ? "  no talking NPC within 12 blocks" : String.join("\n", lines));
                sender.sendMessage("  gaze: " + (g == null ? "none"
                        : "NPC #" + g.citizensId + " " + g.ticks + "/" + g.required + " ticks")
                        + ", needs distance <= " + getConfig().getDouble("proximity.radius", 2.0)
                        + " and look miss <= " + getConfig().getDouble("proximity.look-width", 0.6)
                        + ", re-arms beyond " + getConfig().getDouble("proximity.leave-distance", 4.0));
            }
            // Status line for the sender listing the settings that shape proximity and ending,
            // plus the sub-commands.
            default -> sender.sendMessage("LichdenTalk: " + tracked.size() + " tracked conversation(s), proximity "
                    + (getConfig().getBoolean("proximity.enabled", true) ? "on" : "off")
                    + " (radius " + getConfig().getDouble("proximity.radius", 2.0)
                    + ", look-width " + getConfig().getDouble("proximity.look-width", 0.6)
                    + "), right-click start " + (clickStartDisabled ? "off" : "on")
                    + ", end-distance " + getConfig().getDouble("walk-away.end-distance", 5.0)
                    + ", silence " + getConfig().getInt("walk-away.silence-seconds", 30) + "s"
                    + ", contexts " + contexts.size()
                    + ", memory " + (memoryOn() ? "on" : "off")
                    + ", careers " + (jobsBridge == null ? "off" : "on")
                    + ", season wages " + (seasonBoosts == null ? "off" : seasonBoosts.describe())
                    + ". Sub-commands: test, prompt <npc>, memory <npc> [player], forget <npc> <player>,"
                    + " employer [player], employ <npc> <player>, dismiss <player>, offer <npc>,"
                    + " boosts, repair, reload.");
        }
        return true;
    }

    private UUID resolvePlayer(CommandSender sender, String name) {
        // Tried in order: the sender when no name is given, an online player by exact name, a UUID
        // string, then a cached offline player.
        if (name == null) return sender instanceof Player p ? p.getUniqueId() : null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
            return offline == null ? null : offline.getUniqueId();
        }
    }

    /** How long a player has been looking at one NPC. */
    private static final class Gaze {
        /**
         * Citizens id of the NPC being looked at; a different id starts a new gaze.
         */
        int citizensId;
        /**
         * Server ticks looked at so far, raised by the check interval each run.
         */
        int ticks;
        int required;   // ticks this NPC must hold the player's eye before talk starts
    }

    /**
     * One player's tracked conversation. The prompt is the one composed for it
     * and is put back before every chat line.
     */
    private record Tracked(String npcId, int citizensId, int exchangesAtStart,
                           long startedAt, String prompt) { }
}
