// Stand-in for the Bukkit API (not served here): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /** Returns null when the server has never known this player's name. */
    String getName();

    UUID getUniqueId();
}
