/*
 * Bridges Bukkit events to the plugin. A chat message passes the duplicate check, then the
 * cooldown, and only then earns computeMessageXp times getBooster through addXp. A quit calls
 * clearMessageCache for the player's UUID.
 */
package lorsatec.chatXP.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import lorsatec.chatXP.ChatXP;

/**
 * Turns chat messages into XP and forgets a player's cooldown and last message when they quit.
 */
public final class ChatXpListener implements Listener {

    private final ChatXP plugin;

    public ChatXpListener(ChatXP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // Chat arrives off the main thread, and the plugin's maps are plain HashMaps, so the work
        // runs on the main thread. A duplicate is skipped before it can start a cooldown.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.isDuplicateMessage(player, message) || !plugin.passesCooldown(player)) {
                return;
            }
            // For example, 200 characters hit the 30 XP cap, and booster.400 turns that into 120
            // XP.
            plugin.addXp(player, plugin.computeMessageXp(message) * plugin.getBooster(player));
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the chat cache is cleared; XP and level stay, so after a rejoin the totals carry
        // on.
        plugin.clearMessageCache(event.getPlayer().getUniqueId());
    }
}
