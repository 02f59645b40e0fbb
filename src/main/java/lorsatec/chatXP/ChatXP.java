/*
 * Runs a chat-experience plugin. On enable it loads the config and the per-player store, registers
 * the chat listener, three command executors and an optional PlaceholderAPI hook, then starts an
 * asynchronous release check. Commands and the listener call back into this class for the shared
 * rules: message XP, cooldown, duplicate filtering, boosters, levelling, rank and progress. Two
 * in-memory maps, cooldowns and lastMessages, hold per-player anti-spam state that is never
 * written to disk. Player progress lives in PlayerDataStore and is saved through persistData.
 */
package lorsatec.chatXP;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

import lorsatec.chatXP.command.XpCheckCommand;
import lorsatec.chatXP.command.XpTopCommand;
import lorsatec.chatXP.command.XpcReloadCommand;
import lorsatec.chatXP.data.PlayerChatData;
import lorsatec.chatXP.data.PlayerDataStore;
import lorsatec.chatXP.listener.ChatXpListener;
import lorsatec.chatXP.placeholder.ChatXpPlaceholderExpansion;

public final class ChatXP extends JavaPlugin {

    private static final String BOOSTER_PERMISSION_PREFIX = "chatxp.booster.";
    private static final String RELEASES_URL = "https://github.com/example-dev/ChatXP/releases";
    private static final String RELEASES_API_URL = "https://api.github.com/repos/example-dev/ChatXP/releases/latest";
    /**
     * Pulls the first tag_name string value out of the raw JSON body without a JSON parser; the
     * capture group takes everything up to the next double quote.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\\"tag_name\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");

    private PlayerDataStore playerDataStore;
    /**
     * Epoch milliseconds before which a player fails passesCooldown; only passesCooldown writes
     * it.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Last trimmed, lower-cased message per player, compared by isDuplicateMessage.
     */
    private final Map<UUID, String> lastMessages = new HashMap<>();
    /**
     * Built by reloadLocalConfig, so formatNumber depends on onEnable having reloaded the config
     * first.
     */
    private DecimalFormat decimalFormat;

    @Override
    public void onEnable() {
        if (!getDataFolder().exists()) {
            if (!getDataFolder().mkdirs()) {
                getLogger().warning("Could not create plugin data folder.");
            }
        }

        saveDefaultConfig();
        // saveDefaultConfig only writes the bundled config when none exists; reloadLocalConfig
        // must follow so decimalFormat exists before any command formats numbers.
        reloadLocalConfig();

        File dataFile = new File(getDataFolder(), "playerdata.yml");
        this.playerDataStore = new PlayerDataStore(dataFile);
        // Loaded before the listener and commands are registered, since they read player data
        // through getData.
        this.playerDataStore.load();

        getServer().getPluginManager().registerEvents(new ChatXpListener(this), this);

        PluginCommand xpcheckCommand = getCommand("xpcheck");
        if (xpcheckCommand != null) {
            xpcheckCommand.setExecutor(new XpCheckCommand(this));
        }

        PluginCommand xpcreloadCommand = getCommand("xpcreload");
        if (xpcreloadCommand != null) {
            xpcreloadCommand.setExecutor(new XpcReloadCommand(this));
        }

        PluginCommand xptopCommand = getCommand("xptop");
        if (xptopCommand != null) {
            xptopCommand.setExecutor(new XpTopCommand(this));
        }

        // The expansion is created only when PlaceholderAPI is loaded, so the plugin still runs
        // without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ChatXpPlaceholderExpansion(this).register();
            getLogger().info("Hooked into PlaceholderAPI.");
        }

        checkGithubRelease();
    }

    @Override
    public void onDisable() {
        persistData();
    }

    public void persistData() {
        try {
            // A failed save is logged rather than rethrown, so shutdown continues.
            this.playerDataStore.save();
        } catch (IOException ex) {
            getLogger().severe("Could not save playerdata.yml: " + ex.getMessage());
        }
    }

    public void reloadLocalConfig() {
        reloadConfig();

        // Clamped to 0..8 decimals; for example 2 builds the pattern 0.00, so 3.456 formats as
        // 3.46, while 0 builds 0 and drops the fraction.
        int decimals = Math.max(0, Math.min(8, getConfig().getInt("format.decimals", 2)));
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            pattern.append("0".repeat(decimals));
        }
        this.decimalFormat = new DecimalFormat(pattern.toString());
    }

    public PlayerChatData getData(Player player) {
        return getData(player.getUniqueId());
    }

    public PlayerChatData getData(UUID uuid) {
        return this.playerDataStore.getOrCreate(uuid);
    }

    public double computeMessageXp(String message) {
        FileConfiguration cfg = getConfig();
        int minLength = cfg.getInt("xp.min-message-length", 2);
        // The minimum length is tested on trimmed text, but the XP below counts the untrimmed
        // length, so surrounding spaces still add XP.
        if (message == null || message.trim().length() < minLength) {
            return 0.0D;
        }

        double base = cfg.getDouble("xp.per-message", 8.0D);
        double perChar = cfg.getDouble("xp.per-character", 0.12D);
        double max = cfg.getDouble("xp.max-per-message", 30.0D);

        // With the defaults, a 50-character message gives 8 + 50 × 0.12 = 14, and a 200-character
        // one gives 32, capped to 30.
        double gained = base + (message.length() * perChar);
        return Math.max(0.0D, Math.min(gained, max));
    }

    public boolean passesCooldown(Player player) {
        // Negative config values count as zero, and zero turns the cooldown off.
        long cooldownMillis = Math.max(0L, getConfig().getLong("xp.cooldown-seconds", 3L)) * 1000L;
        if (cooldownMillis == 0L) {
            return true;
        }

        long now = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();
        long nextAllowed = this.cooldowns.getOrDefault(uuid, 0L);
        if (now < nextAllowed) {
            return false;
        }

        // The timer restarts only on a passing call, so messages sent during the cooldown do not
        // extend it.
        this.cooldowns.put(uuid, now + cooldownMillis);
        return true;
    }

    public boolean isDuplicateMessage(Player player, String message) {
        if (!getConfig().getBoolean("xp.anti-duplicate.enabled", true)) {
            return false;
        }

        String sanitized = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
        // Null or whitespace-only text counts as a duplicate and does not replace the stored
        // message.
        if (sanitized.isBlank()) {
            return true;
        }

        UUID uuid = player.getUniqueId();
        // put stores the new message and returns the previous one in one step. The comparison
        // ignores case and surrounding spaces, so "Hi " after "hi" is a duplicate, but "hi",
        // "bye", "hi" is not, because only the last message is kept.
        String previous = this.lastMessages.put(uuid, sanitized);
        return previous != null && previous.equals(sanitized);
    }

    /**
     * After this the player's next message has no cooldown and no duplicate history.
     */
    public void clearMessageCache(UUID uuid) {
        this.lastMessages.remove(uuid);
        this.cooldowns.remove(uuid);
    }

    public double getBooster(Player player) {
        if (!getConfig().getBoolean("booster.enabled", true)) {
            return 1.0D;
        }

        boolean allowPercent = getConfig().getBoolean("booster.support-whole-number-percent", true);
        // Starting at 1.0 means a booster below 1 never lowers the multiplier, and the highest
        // matching permission wins instead of stacking.
        double best = 1.0D;

        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            if (!permission.getValue()) {
                continue;
            }
            String perm = permission.getPermission().toLowerCase();
            if (!perm.startsWith(BOOSTER_PERMISSION_PREFIX)) {
                continue;
            }

            String suffix = perm.substring(BOOSTER_PERMISSION_PREFIX.length());
            try {
                double value = Double.parseDouble(suffix);
                // With percent support, values of 10 or more are read as percentages:
                // chatxp.booster.150 gives 1.5, chatxp.booster.2 stays 2.0, and chatxp.booster.25
                // gives 0.25, which loses to the 1.0 start.
                if (allowPercent && value >= 10.0D) {
                    value = value / 100.0D;
                }
                if (value > best) {
                    best = value;
                }
            } catch (NumberFormatException ignored) {
                // Invalid booster permission format.
            }
        }

        return Math.max(0.0D, best);
    }

    public void addXp(Player player, double xpToAdd) {
        // Zero or negative gains return before any data is touched or messages sent.
        if (xpToAdd <= 0.0D) {
            return;
        }

        PlayerChatData data = getData(player);
        // Floored at 1. Once the cap is reached XP keeps accumulating but the level stops rising.
        int maxLevel = Math.max(1, getConfig().getInt("leveling.max-level", 500));

        data.setXp(data.getXp() + xpToAdd);

        int levelUps = 0;
        // Thresholds are cumulative totals and XP is never spent, so one large gain can cross
        // several levels. With the defaults, level 0 with 250 XP passes 100, 118, 139.24, 164.30,
        // 193.88 and 228.78, reaching level 6, and stops before 269.96.
        while (data.getLevel() < maxLevel && data.getXp() >= getRequiredXpForLevel(data.getLevel() + 1)) {
            data.setLevel(data.getLevel() + 1);
            levelUps++;
        }

        // At most one personal message and one broadcast go out per call, naming only the final
        // level even after several level-ups.
        if (levelUps > 0) {
            String personalMessage = color(getConfig().getString("messages.level-up-personal", "&eLevel up! You are now chat level &6%level%&e.")
                .replace("%level%", String.valueOf(data.getLevel())));
            player.sendMessage(prefixed(personalMessage));

            String broadcastMessage = getConfig().getString("messages.level-up-broadcast", "");
            // The empty default keeps the broadcast off unless the config sets a text.
            if (!broadcastMessage.isBlank()) {
                getServer().broadcastMessage(color(
                    broadcastMessage
                        .replace("%player%", player.getName())
                        .replace("%level%", String.valueOf(data.getLevel()))
                ));
            }
        }
    }

    /**
     * Total XP to reach a level, base × growth^(level − 1). The defaults give 100 for level 1, 118
     * for level 2 and 139.24 for level 3. Base is floored at 1 and growth at 1.01, so each level
     * costs more than the one before.
     */
    public double getRequiredXpForLevel(int level) {
        if (level <= 0) {
            return 0.0D;
        }

        double base = Math.max(1.0D, getConfig().getDouble("leveling.base-xp", 100.0D));
        double growth = Math.max(1.01D, getConfig().getDouble("leveling.growth-multiplier", 1.18D));
        return base * Math.pow(growth, Math.max(0, level - 1));
    }

    public String formatNumber(double value) {
        return this.decimalFormat.format(value);
    }

    /**
     * Rank is 1 plus the number of other stored players strictly ahead by level, then XP, so tied
     * players share a rank. Each call scans the whole snapshot.
     */
    public int getPlayerRank(UUID uuid) {
        PlayerChatData current = getData(uuid);
        int rank = 1;

        for (Map.Entry<UUID, PlayerChatData> entry : this.playerDataStore.getSnapshot().entrySet()) {
            if (entry.getKey().equals(uuid)) {
                continue;
            }

            PlayerChatData compared = entry.getValue();
            if (compared.getLevel() > current.getLevel()
                || (compared.getLevel() == current.getLevel() && compared.getXp() > current.getXp())) {
                rank++;
            }
        }

        return rank;
    }

    public double getProgressToNextLevel(PlayerChatData data) {
        // Level 0 has no threshold, so its band starts at 0 XP. With the defaults, level 2 at 130
        // XP, aiming for 139.24, gives (12 / 21.24) × 100 ≈ 56.5.
        double currentLevelXp = data.getLevel() == 0 ? 0.0D : getRequiredXpForLevel(data.getLevel());
        double nextLevelXp = getRequiredXpForLevel(data.getLevel() + 1);
        double range = nextLevelXp - currentLevelXp;
        // A band that is not positive is reported as full progress.
        if (range <= 0.0D) {
            return 100.0D;
        }

        double progress = ((data.getXp() - currentLevelXp) / range) * 100.0D;
        // Clamped because XP at the level cap can run past the next threshold.
        return Math.max(0.0D, Math.min(100.0D, progress));
    }

    public Map<UUID, PlayerChatData> getPlayerDataSnapshot() {
        return this.playerDataStore.getSnapshot();
    }

    public String prefixed(String text) {
        // The Prefix key, with a capital P, is read and coloured on every call, so a reload takes
        // effect at once.
        String prefix = color(getConfig().getString("Prefix", "&d&lChatXP &7\u00bb&r "));
        return prefix + (text == null ? "" : text);
    }

    public String color(String text) {
        // & marks colour codes in config text; null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private void checkGithubRelease() {
        // Runs off the main thread so the network call cannot stall the server.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // The chatxp.releases-api system property points the check at another address.
                URL url = URI.create(System.getProperty("chatxp.releases-api", RELEASES_API_URL)).toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/vnd.github+json");
                connection.setRequestProperty("User-Agent", "ChatXP-UpdateChecker");
                // Five-second connect and read limits bound how long the task can wait.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                int status = connection.getResponseCode();
                // Any reply other than 200 ends the check without logging.
                if (status != HttpURLConnection.HTTP_OK) {
                    return;
                }

                String response;
                try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // The \A delimiter makes next() return the whole stream as one token.
                    scanner.useDelimiter("\\A");
                    response = scanner.hasNext() ? scanner.next() : "";
                }

                Matcher matcher = TAG_PATTERN.matcher(response);
                if (!matcher.find()) {
                    return;
                }

                String latest = normalizeVersion(matcher.group(1));
                String current = normalizeVersion(getDescription().getVersion());

                // Any difference, including a local version newer than the release, triggers the
                // warning; only a leading v and surrounding whitespace are ignored.
                if (!latest.equals(current)) {
                    getLogger().warning("A newer version is available! Download: " + RELEASES_URL);
                }
            } catch (Exception ignored) {
                // Update-check failures are ignored.
            }
        });
    }

    private String normalizeVersion(String version) {
        return version == null ? "" : version.replaceFirst("^[vV]", "").trim();
    }
}
