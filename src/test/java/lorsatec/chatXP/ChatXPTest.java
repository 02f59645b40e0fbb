/*
 * Starts the plugin from target/classes in ConsoleServer and drives it with console lines (join,
 * quit, chat, perm, cmd, papi, or a bare command that the console runs), then checks the printed
 * lines or calls the plugin's methods directly. Each test gets a fresh temporary folder, so
 * config.yml and player data start from defaults unless the test writes them first. start() must
 * come before run, config and join.
 */
package lorsatec.chatXP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ConsoleServer;

/** Runs the plug-in from its plugin.yml in the stand-in console server, in a temporary folder. */
class ChatXPTest {

    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;
    private ChatXP plugin;

    @BeforeEach
    void noReleaseServer() {
        // Runs before each test so the release check in start() goes to a local port instead of an
        // outside service; the update test sets its own address after this.
        System.setProperty("chatxp.releases-api", "http://127.0.0.1:1/");
    }

    private void start() throws Exception {
        server = new ConsoleServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // Needs the compiled classes, plugin.yml and config.yml in target/classes, relative to the
        // working folder.
        server.load(new File("target/classes"));
        plugin = (ChatXP) server.plugin;
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            server.handle(line);
        }
        return output().substring(from);
    }

    private void assertPrints(String expected, String... lines) {
        String printed = run(lines);
        assertTrue(printed.contains(expected), printed);
    }

    /** Edits config.yml as an admin would and reloads it from the console. */
    private void config(String from, String to) throws Exception {
        Path file = dir.resolve("plugins/ChatXP/config.yml");
        // The edit is a plain text replace, so from must match the saved file exactly, or the file
        // stays as it was.
        Files.writeString(file, Files.readString(file).replace(from, to));
        assertPrints("[Console] ChatXP » Configuration reloaded.", "xpcreload");
    }

    private Player join(String name) {
        run("join " + name);
        return Bukkit.getPlayerExact(name);
    }

    @Test
    void enableWritesConfigHooksPlaceholderApiAndRegistersCommands() throws Exception {
        start();
        assertTrue(Files.isRegularFile(dir.resolve("plugins/ChatXP/config.yml")));
        // The hook message appears because ConsoleServer lists a plugin named PlaceholderAPI from
        // the start.
        assertTrue(output().contains("[INFO] [ChatXP] Hooked into PlaceholderAPI."), output());
        assertPrints("[Console] ChatXP » No player chat data found yet.", "xptop");
    }

    @Test
    void chattingEarnsBoostedXpAndSeveralLevelsAtOnce() throws Exception {
        start();
        // Gives the broadcast a text so that the level-up broadcast line below is printed.
        config("level-up-broadcast: \"\"", "level-up-broadcast: \"%player% reached %level%\"");
        // The 30 XP cap times booster.400 gives 120 XP, past the 100 and 118 thresholds.
        String printed = run("join Alice", "perm Alice chatxp.booster.400", "chat Alice " + "x".repeat(200));
        assertTrue(printed.contains("[Alice] ChatXP » Level up! You are now chat level 2."), printed);
        assertTrue(printed.contains("[Broadcast] Alice reached 2"), printed);
        // XP stays the running total; reaching a level does not subtract the threshold.
        assertEquals(120.0, plugin.getData(Bukkit.getPlayerExact("Alice")).getXp(), 1e-9);
    }

    @Test
    void xpcheckShowsOwnDataAndOthersOnlyWithPermission() throws Exception {
        start();
        run("join Alice", "join Bob", "chat Bob hello there");
        // Alice has no XP and ranks behind Bob; 100.00 is the XP needed for level 1.
        assertPrints("[Alice] ChatXP » Level: 0 | XP: 0.00/100.00 | Rank: #2 | Progress: 0.00%", "cmd Alice xpcheck");
        assertPrints("[Alice] ChatXP » You do not have permission.", "cmd Alice xpcheck Bob");
        // 'hello there' has 11 characters and earned 9.32 XP, and 9.32 of 100 is 9.32%.
        assertPrints("[Alice] ChatXP » Bob - Level: 0 | XP: 9.32/100.00 | Rank: #1 | Progress: 9.32%",
            "perm Alice chatxp.check.others", "cmd Alice xpcheck Bob");
        assertPrints("[Alice] ChatXP » Player is not online.", "cmd Alice xpcheck Carol");
        assertPrints("[Console] This command can only be used by a player.", "xpcheck");
    }

    @Test
    void xptopSortsByLevelThenXpAndShowsUnknownNames() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ChatXP"));
        // This UUID never joined, so the user cache has no name for it and xptop prints Unknown.
        Files.writeString(dir.resolve("plugins/ChatXP/playerdata.yml"),
            "players:\n  " + UUID.randomUUID() + ": {xp: 5.0, level: 3}\n");
        start();
        config("default-size: 10", "default-size: 2");
        run("join Alice", "join Bob", "chat Alice hello there", "chat Bob hello there, all");
        // The level-3 entry leads despite having only 5 XP, then Bob's 9.92 beats Alice's 9.32,
        // and the size of 2 leaves Alice out.
        assertEquals("[Console] ChatXP » ChatXP Leaderboard (Top 2)\n[Console] #1 Unknown - Lvl: 3 | XP: 5.00\n"
            + "[Console] #2 Bob - Lvl: 0 | XP: 9.92\n", run("xptop"));
    }

    @Test
    void xpcreloadNeedsPermissionAndAppliesClampedDecimals() throws Exception {
        start();
        run("join Alice", "chat Alice hello there");
        assertPrints("[Alice] ChatXP » You do not have permission.", "cmd Alice xpcreload");
        config("decimals: 2", "decimals: 0");
        // With 0 decimals, 9.32 prints as 9.
        assertPrints("XP: 9/100 ", "cmd Alice xpcheck");
        config("decimals: 0", "decimals: 12");
        // Twelve decimals were asked for but eight digits show, so the count is clamped.
        assertEquals("0.33333333", plugin.formatNumber(1.0 / 3));
    }

    @Test
    void placeholdersAnswerForThePlayerAndLeaveUnknownOnes() throws Exception {
        start();
        plugin.addXp(join("Alice"), 109);
        // The values follow from 109 XP: level 1, next threshold 118, progress (109 − 100) / (118
        // − 100) = 50%. The unknown placeholder stays as typed because onRequest gives null for
        // it.
        assertPrints("1 109.00 109.00 118.00 1 50.00 %chatxp_nope%", "papi Alice %chatxp_level% %chatxp_xp% "
            + "%chatxp_xp_count% %chatxp_next_xp% %chatxp_rank% %chatxp_progress_percent% %chatxp_nope%");
    }

    @Test
    void playerDataAndNamesSurviveARestart() throws Exception {
        start();
        run("join Alice", "chat Alice hello there");
        // stop() runs onDisable and saves usercache.yml, and the next start() reads both back from
        // the same folder.
        server.stop();
        start();
        assertPrints("[Console] #1 Alice - Lvl: 0 | XP: 9.32", "xptop");
    }

    @Test
    void updateCheckWarnsOnlyWhenTheReleaseTagDiffers() throws Exception {
        String[] tag = {"v9.9.9"};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = ("{\"tag_name\":\"" + tag[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty("chatxp.releases-api", "http://127.0.0.1:" + http.getAddress().getPort() + "/latest");
        try {
            start();
            // stop() first joins the async task threads, so a check run on one of them has printed
            // before the assert.
            server.stop();
            assertTrue(output().contains("[WARNING] [ChatXP] A newer version is available! Download: "), output());
            out.reset();
            // A tag equal to v plus the plugin's own version means there is no newer release.
            tag[0] = "v" + plugin.getDescription().getVersion();
            start();
            server.stop();
            assertFalse(output().contains("newer version"), output());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void quittingForgetsCooldownAndLastMessage() throws Exception {
        start();
        // The repeat is a duplicate and "something else" falls inside the cooldown: 9.32 XP in all.
        run("join Alice", "chat Alice hello there", "chat Alice hello there", "chat Alice something else");
        assertEquals(9.32, plugin.getData(Bukkit.getPlayerExact("Alice")).getXp(), 1e-9);
        // Quitting cleared the cooldown and the last message, so this message counts: 9.32 plus
        // 9.68 for 14 characters gives 19.
        run("quit Alice", "join Alice", "chat Alice something else");
        assertEquals(19.0, plugin.getData(Bukkit.getPlayerExact("Alice")).getXp(), 1e-9);
    }

    @Test
    void messageXpNeedsMinimumLengthAndIsCapped() throws Exception {
        start();
        assertEquals(0.0, plugin.computeMessageXp(" a "));
        // These values fit 8 XP plus 0.12 per character: 50 gives 14, 183 gives 29.96, and 184
        // would give 30.08, which the cap cuts to 30.
        assertEquals(14.0, plugin.computeMessageXp("x".repeat(50)), 1e-9);
        assertEquals(29.96, plugin.computeMessageXp("x".repeat(183)), 1e-9);
        assertEquals(30.0, plugin.computeMessageXp("x".repeat(184)));
    }

    @Test
    void cooldownAndDuplicateRules() throws Exception {
        start();
        Player alice = join("Alice");
        assertTrue(plugin.passesCooldown(alice));
        // The first call started the cooldown, so an immediate second call fails.
        assertFalse(plugin.passesCooldown(alice));
        assertFalse(plugin.isDuplicateMessage(alice, "Hello"));
        // Matching ignores case and surrounding spaces, and a blank message also counts as a
        // duplicate.
        assertTrue(plugin.isDuplicateMessage(alice, "  hello "));
        assertTrue(plugin.isDuplicateMessage(alice, " "));
        assertFalse(plugin.isDuplicateMessage(alice, "bye"));
        // Values changed with set are live, since the plugin reads them on each call and needs no
        // reload.
        plugin.getConfig().set("xp.cooldown-seconds", 0);
        plugin.getConfig().set("xp.anti-duplicate.enabled", false);
        assertTrue(plugin.passesCooldown(alice));
        assertFalse(plugin.isDuplicateMessage(alice, "bye"));
    }

    @Test
    void boosterTakesTheLargestGrantedPermission() throws Exception {
        start();
        Player alice = join("Alice");
        assertEquals(1.0, plugin.getBooster(alice));
        run("perm Alice chatxp.booster.150");
        assertEquals(1.5, plugin.getBooster(alice));
        // A grant set to false and a non-number suffix are both skipped. With whole-number percent
        // on, 150 reads as 1.5 and 3 as 3.0, so 3.0 wins.
        run("perm Alice chatxp.booster.3", "perm Alice chatxp.booster.9 false",
            "perm Alice chatxp.booster.x");
        assertEquals(3.0, plugin.getBooster(alice));
        plugin.getConfig().set("booster.support-whole-number-percent", false);
        // With whole-number percent off, 150 is taken as a plain multiplier and becomes the
        // largest.
        assertEquals(150.0, plugin.getBooster(alice));
        plugin.getConfig().set("booster.enabled", false);
        assertEquals(1.0, plugin.getBooster(alice));
    }

    @Test
    void levelsProgressAndRankFollowTheThresholds() throws Exception {
        start();
        Player alice = join("Alice");
        // 139.24 is 100 × 1.18 × 1.18, following on from the 100 and 118 thresholds for levels 1
        // and 2.
        assertEquals(139.24, plugin.getRequiredXpForLevel(3), 1e-9);
        plugin.addXp(alice, 109);
        assertEquals(1, plugin.getData(alice).getLevel());
        assertEquals(50.0, plugin.getProgressToNextLevel(plugin.getData(alice)), 1e-9);
        plugin.getConfig().set("leveling.max-level", 2);
        // At max level 2 the XP still adds up to 1109, but the level stops rising.
        plugin.addXp(alice, 1000);
        assertEquals(2, plugin.getData(alice).getLevel());
        assertEquals(1109.0, plugin.getData(alice).getXp(), 1e-9);
        plugin.addXp(join("Bob"), 1109);
        plugin.addXp(join("Carol"), 5);
        // Alice and Bob tie on level and XP and share rank 1, so Carol is third, not second.
        assertEquals(1, plugin.getPlayerRank(alice.getUniqueId()));
        assertEquals(1, plugin.getPlayerRank(Bukkit.getPlayerExact("Bob").getUniqueId()));
        assertEquals(3, plugin.getPlayerRank(Bukkit.getPlayerExact("Carol").getUniqueId()));
    }
}
