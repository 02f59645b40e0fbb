// Stand-in for the Bukkit API (not served here): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
}
