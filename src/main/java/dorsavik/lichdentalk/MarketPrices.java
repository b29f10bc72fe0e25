package dorsavik.lichdentalk;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stalls' prices, read from EconomyShopGUI's files, ready to be put into a prompt. Each item carries both the
 * price a buyer pays and the price the stall pays when selling to it, and the season price modifiers from the
 * EconomyShopGUI config are applied on top.
 */
final class MarketPrices {

    /** One priced item, both directions. A side the stall will not take is -1. */
    private record Item(String name, double buy, double sell) {
    }

    /** A stall, keyed by its section id, with its readable name and category. */
    private static final class Stall {
        String section;
        String name;
        String category;
        final List<Item> items = new ArrayList<>();
    }

    /**
     * Insertion-ordered so the price block lists stalls in the order they were loaded.
     */
    private final Map<String, Stall> stalls = new LinkedHashMap<>();
    /**
     * Keyed by lowercased season name, then by section id as written, giving a percent.
     */
    private final Map<String, Map<String, Integer>> modifiers = new LinkedHashMap<>();
    /**
     * Keyed by "season|sections" and cleared only by load(), so a built block is reused until the
     * next reload.
     */
    private final Map<String, String> cache = new LinkedHashMap<>();
    private int items = 0;

    /** Reads every enabled section with its shop items, and the season price modifiers from config.yml. */
    void load(File escg, Logger log) {
        stalls.clear();
        modifiers.clear();
        // The cache must be cleared along with the prices, or old blocks would outlive a reload.
        cache.clear();
        items = 0;
        File[] sections = new File(escg, "sections").listFiles((d, n) -> n.endsWith(".yml"));
        // listFiles returns null when the sections folder is missing or unreadable.
        if (sections == null) {
            log.warning("EconomyShopGUI sections not found under " + escg.getPath()
                    + ", no market prices for the NPCs.");
            return;
        }
        for (File file : sections) {
            YamlConfiguration section = YamlConfiguration.loadConfiguration(file);
            // A section without an enable key counts as enabled.
            if (!section.getBoolean("enable", true)) {
                continue;
            }
            Stall stall = new Stall();
            stall.section = file.getName().substring(0, file.getName().length() - 4);
            // Besides stripping colours, "s' " becomes "'s ", so "Farmers' Market" reads "Farmer's
            // Market".
            stall.name = strip(section.getString("title", stall.section)).replace("s' ", "'s ");
            stall.category = strip(section.getString("item.displayname", stall.section)).toLowerCase(Locale.ROOT);
            // The shop file must carry the same file name as its section. Without one the stall is
            // kept with no items.
            File shop = new File(new File(escg, "shops"), file.getName());
            if (shop.exists()) {
                ConfigurationSection pages = YamlConfiguration.loadConfiguration(shop).getConfigurationSection("pages");
                if (pages != null) {
                    for (String page : pages.getKeys(false)) {
                        ConfigurationSection inPage = pages.getConfigurationSection(page + ".items");
                        if (inPage == null) {
                            continue;
                        }
                        for (String key : inPage.getKeys(false)) {
                            ConfigurationSection entry = inPage.getConfigurationSection(key);
                            if (entry == null) {
                                continue;
                            }
                            // Takes "material" and falls back to "item". An entry with neither is
                            // skipped.
                            String material = entry.getString("material", entry.getString("item"));
                            if (material == null) {
                                continue;
                            }
                            // "OAK_LOG" becomes "oak log". A missing buy or sell is stored as -1,
                            // meaning that side is not traded.
                            stall.items.add(new Item(material.toLowerCase(Locale.ROOT).replace('_', ' '),
                                    entry.getDouble("buy", -1), entry.getDouble("sell", -1)));
                            items++;
                        }
                    }
                }
            }
            stalls.put(stall.section, stall);
        }

        // The season price modifiers: which section moves in which season, and by how many percent.
        ConfigurationSection seasonModifiers = YamlConfiguration.loadConfiguration(new File(escg, "config.yml"))
                .getConfigurationSection("season-price-modifiers");
        if (seasonModifiers != null) {
            for (String season : seasonModifiers.getKeys(false)) {
                ConfigurationSection changes = seasonModifiers.getConfigurationSection(season);
                if (changes == null) {
                    continue;
                }
                Map<String, Integer> bySection = new LinkedHashMap<>();
                for (String stall : changes.getKeys(false)) {
                    // Reads "<section>.all", e.g. "+15%" gives 15 and "-10%" gives -10. A value
                    // that is not a whole number is skipped without a warning.
                    String value = changes.getString(stall + ".all");
                    if (value == null) {
                        continue;
                    }
                    try {
                        bySection.put(stall, Integer.parseInt(value.replace("%", "").replace("+", "").trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                modifiers.put(season.toLowerCase(Locale.ROOT), bySection);
            }
        }
    }

    /** Priced items read. */
    int count() {
        return items;
    }

    /** The readable name of a stall by its section id, the id itself when no stall has it. */
    String stallName(String section) {
        for (Stall stall : stalls.values()) {
            if (stall.section.equalsIgnoreCase(section)) {
                return stall.name;
            }
        }
        return section;
    }

    /** The season's effect on a stall in percent (0 for no change). */
    int modifier(String season, String section) {
        // A null season is treated as "". The section is matched ignoring case, unlike the exact
        // lookup in block().
        for (Map.Entry<String, Integer> entry : modifiers.getOrDefault(season == null ? "" : season.toLowerCase(Locale.ROOT), Map.of()).entrySet()) {
            if (entry.getKey().equalsIgnoreCase(section)) {
                return entry.getValue();
            }
        }
        return 0;
    }

    /** The season now, as RealisticSeasons names it, or empty when it or its API is absent. */
    static String seasonOf(World world) {
        try {
            // Reached by reflection, so RealisticSeasons is not needed at runtime. Any failure
            // reads as no season.
            Class<?> api = Class.forName("me.casperge.realisticseasons.api.SeasonsAPI");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object season = api.getMethod("getSeason", World.class).invoke(instance, world);
            return season == null ? "" : season.toString().toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /**
     * The price block for the prompt, limited to the given comma-separated sections (all when none are given),
     * with the season's price changes. Empty when no prices were found; cached per season and section list.
     */
    String block(String season, String sections) {
        if (stalls.isEmpty()) {
            return "";
        }
        // The key uses the arguments as given, so "A,b" and "a,b" are built and cached separately.
        String key = season + "|" + sections;
        String cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        List<String> wanted = new ArrayList<>();
        // An empty or all-blank list leaves wanted empty, which selects every stall.
        for (String id : sections.split(",")) {
            if (!id.isBlank()) {
                wanted.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Looked up as given. Seasons are stored lowercased, so pass the lowercased name that
        // seasonOf returns.
        Map<String, Integer> moves = modifiers.getOrDefault(season, Map.of());
        StringBuilder sb = new StringBuilder("Market prices");
        if (!season.isEmpty()) {
            sb.append(" now, in ").append(season).append(',');
        }
        sb.append(" per item, what a buyer pays and then what the stall pays when you sell to it:");
        for (Stall stall : stalls.values()) {
            if (!wanted.isEmpty() && !wanted.contains(stall.section.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // A modifier of +15 gives 1.15, so a 10$ item shows 11.5$. A section with no modifier
            // stays at 1.
            double factor = 1 + moves.getOrDefault(stall.section, 0) / 100.0;
            sb.append(' ').append(stall.name).append(" (").append(stall.category).append("): ");
            List<String> rates = new ArrayList<>();
            for (Item item : stall.items) {
                // Any negative price is shown as not traded, and the factor is never applied to
                // it.
                String buys = item.buy < 0 ? "not sold" : money(item.buy * factor);
                String sells = item.sell < 0 ? "not bought" : money(item.sell * factor);
                rates.add(item.name + " " + buys + " / " + sells);
            }
            sb.append(String.join(", ", rates)).append('.');
        }
        StringBuilder where = new StringBuilder();
        // Every season's changes are listed, not only the current one, limited to the wanted
        // stalls.
        for (Map.Entry<String, Map<String, Integer>> seasonChanges : modifiers.entrySet()) {
            List<String> moved = new ArrayList<>();
            for (Map.Entry<String, Integer> change : seasonChanges.getValue().entrySet()) {
                Stall stall = stalls.get(change.getKey());
                if (stall == null || !(wanted.isEmpty() || wanted.contains(change.getKey().toLowerCase(Locale.ROOT)))) {
                    continue;
                }
                int percent = change.getValue();
                // -10 reads "10 percent cheaper". A modifier of 0 reads "0 percent dearer".
                moved.add(stall.category + (percent >= 0 ? " " + percent + " percent dearer" : " " + -percent + " percent cheaper"));
            }
            if (!moved.isEmpty()) {
                where.append(" In ").append(seasonChanges.getKey()).append(' ').append(String.join(", ", moved)).append('.');
            }
        }
        if (where.length() > 0) {
            sb.append(" Prices move with the season, buying and selling alike, and reset when it changes.").append(where);
        }
        String result = sb.toString();
        cache.put(key, result);
        return result;
    }

    private static String money(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        if (text.endsWith(".00")) {
            text = text.substring(0, text.length() - 3);
        } else if (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "$";
    }

    /** Strips colour codes and &lt;tags&gt;, leaving the plain name. */
    private static String strip(String text) {
        // Strips lowercase colour codes only, plus anything in angle brackets, e.g. "<bold>".
        return text == null ? "" : text.replaceAll("[&§][0-9a-fk-or]", "").replaceAll("<[^>]+>", "").trim();
    }
}
