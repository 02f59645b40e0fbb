/*
 * Keeps each player's chat XP and level in an in-memory map keyed by UUID and mirrors it to a YAML
 * file under a "players" section, one child per UUID string. load rebuilds the cache from disk.
 * getOrCreate returns the cached entry itself, and save writes whatever the cache holds.
 * getSnapshot gives callers a separate map holding the same data objects.
 */
package lorsatec.chatXP.data;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PlayerDataStore {

    private final File file;
    private final Map<UUID, PlayerChatData> cache = new HashMap<>();

    public PlayerDataStore(File file) {
        this.file = file;
    }

    public void load() {
        // Clearing first means a missing file or a missing "players" section leaves an empty cache
        // rather than stale entries.
        cache.clear();

        if (!this.file.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
        ConfigurationSection players = yaml.getConfigurationSection("players");

        if (players == null) {
            return;
        }

        for (String key : players.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // A stored entry lacking xp or level reads as 0 for that field.
                double xp = players.getDouble(key + ".xp", 0.0D);
                int level = players.getInt(key + ".level", 0);
                this.cache.put(uuid, new PlayerChatData(xp, level));
            } catch (IllegalArgumentException ignored) {
                // Entries whose key is not a valid UUID are skipped.
            }
        }
    }

    public PlayerChatData getOrCreate(UUID uuid) {
        // An unknown UUID gets a fresh zeroed entry that stays in the cache, so the next save
        // writes it to the file.
        return this.cache.computeIfAbsent(uuid, unused -> new PlayerChatData(0.0D, 0));
    }

    public Map<UUID, PlayerChatData> getSnapshot() {
        return new HashMap<>(this.cache);
    }

    public void save() throws IOException {
        // The file is rebuilt from an empty configuration, so anything on disk that is not in the
        // cache is dropped when saving.
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<UUID, PlayerChatData> entry : this.cache.entrySet()) {
            String basePath = "players." + entry.getKey();
            PlayerChatData data = entry.getValue();
            yaml.set(basePath + ".xp", data.getXp());
            yaml.set(basePath + ".level", data.getLevel());
        }

        yaml.save(this.file);
    }
}
