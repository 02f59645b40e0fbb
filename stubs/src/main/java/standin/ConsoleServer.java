// Stand-in for the host (no Minecraft server can be had here): a small console server that loads one plug-in
// from its jar (or classes folder) and plugin.yml as a Bukkit server does, and drives it from console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class ConsoleServer implements Server, PluginManager, BukkitScheduler {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final File workDir;
    private final PrintStream out;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final Map<String, OnlinePlayer> online = new HashMap<>();
    private final List<Thread> asyncTasks = new ArrayList<>();
    /** The names of every player who has joined, by UUID, kept in usercache.yml as a server does. */
    private final YamlConfiguration userCache;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    public JavaPlugin plugin;
    private int taskCount;

    public ConsoleServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        this.userCache = YamlConfiguration.loadConfiguration(new File(workDir, "usercache.yml"));
        plugins.put("PlaceholderAPI", new Plugin() { });
        Bukkit.setServer(this);
    }

    /** Usage: java -jar standin-server.jar path/to/plugin.jar, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
    }

    /** Loads the plug-in's main class named in its plugin.yml, gives it plugins/name/ and enables it. */
    public void load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        String name = description.getName();
        plugin.init(this, description, new File(workDir, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        });
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    /** Waits briefly for async tasks, disables the plug-in and saves the user cache. */
    public void stop() throws InterruptedException, IOException {
        for (Thread task : asyncTasks) {
            task.join(10000);
        }
        plugin.onDisable();
        userCache.save(new File(workDir, "usercache.yml"));
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String text = words.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        try {
            switch (words[0]) {
                case "join" -> {
                    OnlinePlayer player = new OnlinePlayer(words[1]);
                    online.put(words[1].toLowerCase(Locale.ROOT), player);
                    userCache.set(player.uuid.toString(), player.name);
                    print(player.name + " joined the game");
                }
                case "quit" -> {
                    fire(new PlayerQuitEvent(player(words[1])));
                    online.remove(words[1].toLowerCase(Locale.ROOT));
                    print(words[1] + " left the game");
                }
                case "chat" -> {
                    OnlinePlayer player = player(words[1]);
                    print("<" + player.name + "> " + text);
                    // The chat event fires on the thread that read the console line, while Bukkit
                    // fires AsyncPlayerChatEvent off the main thread.
                    fire(new AsyncPlayerChatEvent(player, text));
                }
                case "perm" -> player(words[1]).permissions.put(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                case "cmd" -> dispatch(player(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length));
                case "papi" -> print(setPlaceholders(player(words[1]), text));
                case "" -> { }
                default -> dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (RuntimeException ex) {
            print("Error in '" + line + "': " + ex);
        }
    }

    private OnlinePlayer player(String name) {
        OnlinePlayer player = (OnlinePlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String name, String[] args) {
        PluginCommand command = plugin.getCommand(name);
        if (command == null) {
            print("Unknown command: " + name);
        } else {
            // No plugin.yml permission is tested and a false result prints nothing, whereas Bukkit
            // checks the permission and sends the usage text.
            command.execute(sender, name, args);
        }
    }

    private void fire(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException ex) {
                    print("Could not pass event " + event.getClass().getSimpleName() + ": " + ex.getCause());
                }
            }
        }
    }

    private String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        return matcher.replaceAll(match -> {
            PlaceholderExpansion expansion = PlaceholderExpansion.REGISTERED.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }

    /** Prints a line with colour codes stripped, as a console shows it. */
    private void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public int broadcastMessage(String message) {
        print("[Broadcast] " + message);
        return online.size();
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new KnownPlayer(userCache.getString(uuid.toString(), null), uuid);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored and every handler runs in registration order, with none of the
        // priority or cancel handling that Bukkit has.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs the task at once on the server's thread. */
    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // Bukkit's runTask runs the task on the next server tick; here it runs before runTask
        // returns.
        task.run();
        return newTask();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        asyncTasks.add(thread);
        thread.start();
        return newTask();
    }

    private BukkitTask newTask() {
        int id = ++taskCount;
        return () -> id;
    }

    /** A player the server knows by UUID, and by name when it has one. */
    private static class KnownPlayer implements OfflinePlayer {

        final String name;
        final UUID uuid;

        KnownPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }
    }

    private final class OnlinePlayer extends KnownPlayer implements Player {

        private final Map<String, Boolean> permissions = new HashMap<>();

        /** Uses the offline-mode UUID made from the name, so a player's data follows the name. */
        private OnlinePlayer(String name) {
            super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // An unset permission is false, ignoring plugin.yml defaults and operator status,
            // which Bukkit applies.
            return permissions.getOrDefault(permission, false);
        }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            Set<PermissionAttachmentInfo> infos = new HashSet<>();
            permissions.forEach((permission, value) -> infos.add(new PermissionAttachmentInfo(permission, value)));
            return infos;
        }
    }
}
