package dorsavik.lichdentalk;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Who has hired which player, one file per player, plus a separate record per player of when each NPC last made
 * an offer and until when a refusal holds.
 */
final class Employers {

    /**
     * Holds one <uuid>.yml per employed player. Offer timing is kept apart in the offers
     * subfolder.
     */
    private final File dir;
    private final File offers;

    /**
     * One signing. {@code lastPaid} is empty until the first payout. {@code tier} is the employer's tier when it
     * signed them or when they were last raised.
     */
    record Employment(String npc, String job, String title, String tier, double stipend, double boost, long since,
            String lastPaid) {

        /** The same signing with the day it was last paid stamped. */
        Employment paid(String date) {
            return new Employment(npc, job, title, tier, stipend, boost, since, date);
        }

        /** The same worker on a new tier, stipend and boost. */
        Employment raised(String newTier, double newStipend, double newBoost) {
            // since is kept, so a raise does not reset when the player was signed.
            return new Employment(npc, job, title, newTier, newStipend, newBoost, since, lastPaid);
        }
    }

    /**
     * How an NPC pays: the lowest and highest stipend, the earnings boost, and the chance of an offer.
     */
    record Band(double minStipend, double maxStipend, double boost, double chance) {
    }

    /** A job an NPC has put to a player, with the time it was created. */
    static final class Offer {
        final String npcId;
        final String job;
        final String title;
        final String tier;
        final double stipend;
        final double boost;
        /**
         * made and settled are the only mutable fields. at is the creation time in epoch
         * milliseconds.
         */
        boolean made;
        boolean settled;
        final long at = System.currentTimeMillis();

        Offer(String npcId, String job, String title, String tier, double stipend, double boost) {
            this.npcId = npcId;
            this.job = job;
            this.title = title;
            this.tier = tier;
            this.stipend = stipend;
            this.boost = boost;
        }
    }

    Employers(File dir) {
        this.dir = dir;
        this.offers = new File(dir, "offers");
    }

    private File fileOf(UUID id) {
        return new File(dir, id + ".yml");
    }

    /** The player's employment, or null when they work for nobody. */
    synchronized Employment get(UUID id) {
        File file = fileOf(id);
        if (!file.exists()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String npc = yaml.getString("npc", "");
        // A file with a blank npc counts as no employment, the same as no file.
        if (npc.isBlank()) {
            return null;
        }
        return new Employment(npc, yaml.getString("job", ""), yaml.getString("title", "hand"),
                yaml.getString("tier", "regular"), yaml.getDouble("stipend", 0),
                yaml.getDouble("boost", 0), yaml.getLong("since", 0), yaml.getString("last-paid", ""));
    }

    /** Writes the player's employment, overwriting any old one. */
    synchronized void save(UUID id, Employment employment) {
        // The folder is created on each save, so the first write works on a fresh install.
        dir.mkdirs();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("npc", employment.npc());
        yaml.set("job", employment.job());
        yaml.set("title", employment.title());
        yaml.set("tier", employment.tier());
        yaml.set("stipend", employment.stipend());
        yaml.set("boost", employment.boost());
        yaml.set("since", employment.since());
        yaml.set("last-paid", employment.lastPaid());
        try {
            yaml.save(fileOf(id));
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so the caller learns the save failed.
            throw new IllegalStateException("Could not write " + fileOf(id).getPath() + ": " + e.getMessage(), e);
        }
    }

    /** Deletes the player's employment file. */
    synchronized boolean delete(UUID id) {
        // Returns false when there was no file or it could not be deleted.
        return fileOf(id).delete();
    }

    private File offerFile(UUID id) {
        return new File(offers, id + ".yml");
    }

    /** When the NPC last offered this player a job, 0 when it never has. */
    synchronized long lastOffered(UUID id, String npcId) {
        File file = offerFile(id);
        // Values sit under "<npcId>.last-offered". Bukkit treats '.' as a path separator, so an
        // npcId containing a dot nests deeper.
        return file.exists() ? YamlConfiguration.loadConfiguration(file).getLong(npcId + ".last-offered", 0) : 0;
    }

    /** Until when the player's refusal of this NPC holds, 0 when they never refused. */
    synchronized long refusedUntil(UUID id, String npcId) {
        File file = offerFile(id);
        return file.exists() ? YamlConfiguration.loadConfiguration(file).getLong(npcId + ".refused-until", 0) : 0;
    }

    /** Remembers when the NPC offered the player a job. */
    synchronized void markOffered(UUID id, String npcId, long day) {
        write(id, npcId + ".last-offered", day);
    }

    /** Remembers until when the player's refusal of the NPC holds. */
    synchronized void markRefused(UUID id, String npcId, long day) {
        write(id, npcId + ".refused-until", day);
    }

    /**
     * Read, change and save, so entries for other NPCs in the same file are kept. Only called from
     * synchronized methods.
     */
    private void write(UUID id, String path, long value) {
        offers.mkdirs();
        File file = offerFile(id);
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        yaml.set(path, value);
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file.getPath() + ": " + e.getMessage(), e);
        }
    }

    /** Whole amounts without the decimals, fractions to two places, for "48$" and "1.5$". */
    static String money(double value) {
        // Locale.ROOT keeps '.' as the decimal mark. 48 gives "48.00" and then "48$", 1.5 gives
        // "1.50" and then "1.5$", and 1.25 stays "1.25$".
        String text = String.format(Locale.ROOT, "%.2f", value);
        if (text.endsWith(".00")) {
            text = text.substring(0, text.length() - 3);
        } else if (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "$";
    }

    /** A multiplier as a whole percent, for "50%". */
    static String percent(double boost) {
        // Rounds half up: 0.5 gives "50%" and 0.125 gives "13%".
        return Math.round(boost * 100) + "%";
    }
}
