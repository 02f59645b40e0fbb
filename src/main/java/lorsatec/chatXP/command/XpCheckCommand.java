/*
 * Handles the player-only xpcheck command. With no argument it reports the sender's own stats;
 * with a name it needs chatxp.check.others and an online player matching that exact name. It
 * gathers level, XP, next-level total, rank and progress from ChatXP, fills the configured
 * template and sends the prefixed, coloured result back to the sender.
 */
package lorsatec.chatXP.command;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import lorsatec.chatXP.ChatXP;
import lorsatec.chatXP.data.PlayerChatData;

public final class XpCheckCommand implements CommandExecutor {

    private final ChatXP plugin;

    public XpCheckCommand(ChatXP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Console is refused before arguments are read, even when it names a target.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }

        Player target = player;
        if (args.length >= 1) {
            if (!player.hasPermission("chatxp.check.others")) {
                player.sendMessage(plugin.prefixed(plugin.color(plugin.getConfig().getString("messages.no-permission", "&cYou do not have permission."))));
                return true;
            }

            // getPlayerExact matches only an online player by full name, so offline players cannot
            // be checked.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(plugin.prefixed(plugin.color(plugin.getConfig().getString("messages.player-not-found", "&cPlayer is not online."))));
                return true;
            }
        }

        PlayerChatData data = plugin.getData(target);
        double nextLevelXp = plugin.getRequiredXpForLevel(data.getLevel() + 1);

        // Naming yourself still uses the self template, since the target then equals the sender.
        String key = target.equals(player) ? "messages.xpcheck-self" : "messages.xpcheck-other";
        String message = plugin.getConfig().getString(
                key,
                "&aChatXP &7\u00bb &fLevel: &a%level% &7| &fXP: &a%xp%&7/&a%next_xp%"
        );
        int rank = plugin.getPlayerRank(target.getUniqueId());
        String progress = plugin.formatNumber(plugin.getProgressToNextLevel(data));
        // Placeholders absent from a template are simply not shown. %progress% uses the same
        // decimals as XP, for example 56.50 with two decimals.
        message = message
            .replace("%player%", target.getName())
            .replace("%level%", String.valueOf(data.getLevel()))
            .replace("%xp%", plugin.formatNumber(data.getXp()))
                .replace("%next_xp%", plugin.formatNumber(nextLevelXp))
            .replace("%rank%", String.valueOf(rank))
            .replace("%progress%", progress);

        player.sendMessage(plugin.prefixed(plugin.color(message)));
        return true;
    }
}
