// Stand-in for the Bukkit API (not served here): the server a plug-in runs in.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Sends the message to everyone and returns how many players received it. */
    int broadcastMessage(String message);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID uuid);
}
