// Stand-in for PlaceholderAPI (not served here): a registered expansion answers %<identifier>_<params>%.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    /** The registered expansions by lower-case identifier; a new registration replaces an old one. */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Returns null for a placeholder this expansion does not know. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        // Always succeeds here, while PlaceholderAPI's register can refuse an expansion and return
        // false.
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }
}
