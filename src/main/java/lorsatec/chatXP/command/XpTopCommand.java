/*
 * Prints a leaderboard of stored players to any sender, console included. It takes the data
 * snapshot from ChatXP, sorts it by level, then XP, both descending, and keeps the configured
 * number of rows. It then sends a header and one line per player built from configurable
 * templates.
 */
package lorsatec.chatXP.command;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import lorsatec.chatXP.ChatXP;
import lorsatec.chatXP.data.PlayerChatData;

public final class XpTopCommand implements CommandExecutor {

    private final ChatXP plugin;

    public XpTopCommand(ChatXP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // At least one row, ten by default; command arguments are ignored.
        int limit = Math.max(1, plugin.getConfig().getInt("leaderboard.default-size", 10));

        Map<UUID, PlayerChatData> snapshot = plugin.getPlayerDataSnapshot();
        if (snapshot.isEmpty()) {
            sender.sendMessage(plugin.prefixed(plugin.color(plugin.getConfig().getString("messages.xptop-empty", "&7No player chat data found yet."))));
            return true;
        }

        // reversed() applies to the combined comparator, so level and XP both sort high to low.
        // Level 5 with 10 XP ranks above level 5 with 3 XP, which ranks above level 4 with 900 XP.
        List<Map.Entry<UUID, PlayerChatData>> topPlayers = snapshot.entrySet().stream()
            .sorted(Comparator
                .comparingInt((Map.Entry<UUID, PlayerChatData> entry) -> entry.getValue().getLevel())
                .thenComparingDouble(entry -> entry.getValue().getXp())
                .reversed())
            .limit(limit)
            .toList();

        // %size% is the number of rows actually shown, which can be below the configured limit.
        String header = plugin.getConfig().getString("messages.xptop-header", "&dChatXP Leaderboard &7(Top %size%)")
            .replace("%size%", String.valueOf(topPlayers.size()));
        sender.sendMessage(plugin.prefixed(plugin.color(header)));

        // Places are consecutive even for tied players, unlike getPlayerRank, where ties share a
        // rank.
        int place = 1;
        String rowTemplate = plugin.getConfig().getString("messages.xptop-line", "&7#%place% &d%player% &7- &fLvl: &d%level% &7| &fXP: &d%xp%");

        for (Map.Entry<UUID, PlayerChatData> entry : topPlayers) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getKey());
            // Players with no known name for their UUID are listed as Unknown.
            String playerName = offlinePlayer.getName() == null ? "Unknown" : offlinePlayer.getName();
            PlayerChatData data = entry.getValue();

            String row = rowTemplate
                .replace("%place%", String.valueOf(place))
                .replace("%player%", playerName)
                .replace("%level%", String.valueOf(data.getLevel()))
                .replace("%xp%", plugin.formatNumber(data.getXp()));

            // Rows are sent without the prefix; only the header carries it.
            sender.sendMessage(plugin.color(row));
            place++;
        }

        return true;
    }
}
