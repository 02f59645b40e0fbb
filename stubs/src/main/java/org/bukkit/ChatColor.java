// Stand-in for the Bukkit API (not served here): colour codes.
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns the alternate code character before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // Unlike Bukkit, keeps the code letter's case.
        return textToTranslate.replaceAll("\\Q" + altColorChar + "\\E(?=[0-9A-Fa-fK-Ok-oRrXx])", "\u00a7");
    }
}
