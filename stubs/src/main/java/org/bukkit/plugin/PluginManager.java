// Stand-in for the Bukkit API (not served here): the loaded plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);
}
