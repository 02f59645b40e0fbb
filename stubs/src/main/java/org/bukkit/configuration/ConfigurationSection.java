// Stand-in for the Bukkit API (not served here): a section of a configuration, read by dotted paths.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    int getInt(String path, int def);

    double getDouble(String path, double def);
}
