/*
 * Executes the reload command: without chatxp.reload the sender gets the configured no-permission
 * text and nothing reloads; otherwise plugin.reloadLocalConfig() runs and a confirmation follows.
 * Both replies pass through color and then prefixed, and true is returned on both paths so Bukkit
 * prints no usage text.
 */
package lorsatec.chatXP.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import lorsatec.chatXP.ChatXP;

/**
 * Re-reads config.yml. Requires chatxp.reload; the console may use it as well.
 */
public final class XpcReloadCommand implements CommandExecutor {

    private final ChatXP plugin;

    public XpcReloadCommand(ChatXP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (!sender.hasPermission("chatxp.reload")) {
            sender.sendMessage(plugin.prefixed(plugin.color(plugin.getConfig().getString("messages.no-permission", "&cYou do not have permission."))));
            return true;
        }

        plugin.reloadLocalConfig();
        // The text is read after the reload, so an edited reloaded message already shows in this
        // reply.
        sender.sendMessage(plugin.prefixed(plugin.color(plugin.getConfig().getString("messages.reloaded", "&aConfiguration reloaded."))));
        return true;
    }
}
