/*
 * Serves "chatxp" placeholders through PlaceholderAPI by reading a player's stored data and values
 * the plugin computes from it. onRequest matches the requested name case-insensitively and returns
 * text, or null for names it does not know.
 */
package lorsatec.chatXP.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import lorsatec.chatXP.ChatXP;
import lorsatec.chatXP.data.PlayerChatData;

public final class ChatXpPlaceholderExpansion extends PlaceholderExpansion {

    private final ChatXP plugin;

    public ChatXpPlaceholderExpansion(ChatXP plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "chatxp";
    }

    @NotNull
    @Override
    public String getAuthor() {
        // Several authors from the plugin description are shown as one comma-separated string.
        return String.join(", ", this.plugin.getDescription().getAuthors());
    }

    @NotNull
    @Override
    public String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Without a player or UUID there is no data to look up, so every placeholder shows "0".
        if (player == null || player.getUniqueId() == null) {
            return "0";
        }

        PlayerChatData data = this.plugin.getData(player.getUniqueId());

        return switch (params.toLowerCase()) {
            case "xp", "xp_count" -> this.plugin.formatNumber(data.getXp());
            case "level" -> String.valueOf(data.getLevel());
            // This is the requirement for the level after the current one. For example, a player
            // at level 3 sees the XP needed for level 4.
            case "next_xp" -> this.plugin.formatNumber(this.plugin.getRequiredXpForLevel(data.getLevel() + 1));
            case "rank" -> String.valueOf(this.plugin.getPlayerRank(player.getUniqueId()));
            case "progress_percent" -> this.plugin.formatNumber(this.plugin.getProgressToNextLevel(data));
            // Null tells PlaceholderAPI the name is not handled, so the placeholder text is left
            // unreplaced.
            default -> null;
        };
    }
}
