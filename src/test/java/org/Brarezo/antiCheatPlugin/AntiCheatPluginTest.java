/*
 * Drives AntiCheatPlugin end to end through the stub server. Each test can write a config.yml into
 * a temporary plugins folder, then loads and enables the plug-in from plugin.yml. It joins
 * players, feeds their client payloads through the messenger channel, runs commands as the console
 * or a player and steps scheduler ticks. The assertions then read what each sender received, the
 * kick reasons, the plug-in's public lookups and the files it writes under its data folder. The
 * helpers build payloads in the DataOutputStream layout the plug-in reads. They also clear a
 * sender's received list before each command, so a command's returned lines are only its own
 * output.
 */
package org.Brarezo.antiCheatPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiCheatPluginTest {

    /**
     * Plugin messaging channel the payloads arrive on; the first test expects the plug-in to
     * register it both as incoming and as outgoing.
     */
    private static final String CHANNEL = "anticheatsmp:client_info";
    /**
     * Admin alert the tests expect for the player named Nobody once no mod information has come by
     * the timeout; count() looks for it among an admin's messages.
     */
    private static final String NO_INFO_ALERT = "§e[AntiCheat] Nobody has not sent mod information!";

    /**
     * JUnit creates a fresh empty directory for each test, so each test starts with no config.yml
     * and no data files; the plug-in's data folder is its AntiCheatPlugin subfolder.
     */
    @TempDir
    Path plugins;

    /**
     * Constructing the server also points the static Bukkit gateway at it, so the plug-in's Bukkit
     * calls reach this instance.
     */
    private final Server server = new Server();

    /**
     * A null config leaves the folder empty, so the plug-in writes its default config. Otherwise
     * the given YAML must be on disk before load, because load enables the plug-in at once.
     */
    private AntiCheatPlugin start(String config) throws Exception {
        if (config != null) {
            writeConfig(config);
        }
        return (AntiCheatPlugin) server.load(plugins.toFile());
    }

    /**
     * Also used in the middle of a test, before 'anticheat reload', to change the settings the
     * plug-in reads.
     */
    private void writeConfig(String config) throws IOException {
        Files.createDirectories(plugins.resolve("AntiCheatPlugin"));
        Files.writeString(plugins.resolve("AntiCheatPlugin/config.yml"), config);
    }

    /**
     * Reads a file the plug-in wrote under its data folder, such as logs/anticheat.log or
     * player_logs/<name>.txt; Files.readString throws if the file is missing.
     */
    private String dataFile(String name) throws IOException {
        return Files.readString(plugins.resolve("AntiCheatPlugin").resolve(name));
    }

    /** The bytes the client mod sends: each mod's name is its id in capitals, each pack's description its name + " desc". */
    private static byte[] payload(List<String> modIds, String... packNames) throws IOException {
        // Layout: an int mod count, then three modified-UTF-8 strings per mod (id, name, version),
        // then an int pack count and two strings per pack. For List.of("sodium") with no packs
        // that is 4 + (2+6) + (2+6) + (2+3) + 4 = 29 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(modIds.size());
        for (String id : modIds) {
            out.writeUTF(id);
            out.writeUTF(id.toUpperCase());
            out.writeUTF("1.0");
        }
        out.writeInt(packNames.length);
        for (String pack : packNames) {
            out.writeUTF(pack);
            out.writeUTF(pack + " desc");
        }
        return bytes.toByteArray();
    }

    /**
     * Hands the bytes to the messenger as if the client mod had sent them on the channel. The
     * tests assert right after this call, so they rely on the listener finishing before it
     * returns.
     */
    private void send(Player player, byte[] payload) {
        server.getMessenger().dispatchIncomingMessage(player, CHANNEL, payload);
    }

    /**
     * Clears the sender's earlier messages first, so the result holds only this command's output.
     * It is the live list, so a later run() empties it again, which is why the help test copies
     * it.
     */
    private List<String> run(CommandSender sender, String commandLine) {
        sender.received.clear();
        server.dispatchCommand(sender, commandLine);
        return sender.received;
    }

    /** Steve sends mod01..mod12 with two Fabric modules, Pack 01..Pack 11 and one Fabric mod pack. */
    private Player steveWithManyMods() throws IOException {
        // String.format pads to two digits, giving mod01..mod12; the list must accept the addAll
        // below, so it is collected rather than built with List.of.
        List<String> mods = IntStream.rangeClosed(1, 12).mapToObj(i -> String.format("mod%02d", i)).collect(Collectors.toList());
        // The two Fabric ids bring the total to 14 ids; the check summary expects 12 mods shown
        // and 2 hidden as Fabric API modules.
        mods.addAll(List.of("fabric-api-base", "fabricloader"));
        List<String> packs = IntStream.rangeClosed(1, 11).mapToObj(i -> String.format("Pack %02d", i)).collect(Collectors.toList());
        // A pack named like a Fabric module is expected to count as a mod resource pack, leaving
        // 11 resource packs and 1 mod pack.
        packs.add("fabric-api-base");
        Player steve = server.join("Steve", false);
        send(steve, payload(mods, packs.toArray(new String[0])));
        return steve;
    }

    /**
     * Counts exact matches, so a repeated alert is told apart from a single one.
     */
    private static long count(List<String> received, String message) {
        return received.stream().filter(message::equals).count();
    }

    @Test
    void loadsFromPluginYmlWritesDefaultConfigAndRegistersChannelAndCommand() throws Exception {
        // No config is written, so the assertions below expect the plug-in to have saved its
        // default config, with eight banned mods.
        AntiCheatPlugin plugin = start(null);

        File config = plugins.resolve("AntiCheatPlugin/config.yml").toFile();
        assertEquals(config, new File(plugin.getDataFolder(), "config.yml"));
        assertTrue(Files.readString(config.toPath()).contains("banned-mods:"));
        assertEquals(8, plugin.getConfig().getStringList("security.banned-mods").size());
        assertEquals(Set.of(CHANNEL), server.getMessenger().getIncomingChannels());
        assertEquals(Set.of(CHANNEL), server.getMessenger().getOutgoingChannels());
        assertNotNull(server.getCommand("anticheat"));

        // Disabling is expected to unregister the channels the plug-in registered on enable.
        server.disable();
        assertTrue(server.getMessenger().getIncomingChannels().isEmpty());
        assertFalse(server.getMessenger().getOutgoingChannels().contains(CHANNEL));
    }

    @Test
    void modListIsStoredLoggedAndConfirmedToThePlayer() throws Exception {
        start(null);
        Player steve = server.join("Steve", false);

        // Two mods and one pack: the player gets only the verified message, while the log line and
        // the session file record the counts and each entry.
        send(steve, payload(List.of("sodium", "lithium"), "Faithful"));

        assertEquals(List.of("§a[AntiCheat] Your mods have been verified!"), steve.received);
        assertTrue(run(server.getConsoleSender(), "anticheat check Steve").contains("§6Total Mods: §f2"));
        assertTrue(dataFile("logs/anticheat.log").contains("[INFO_RECEIVED] Steve sent mod info - 2 mods, 1 packs"));
        String session = dataFile("player_logs/Steve.txt");
        assertTrue(session.contains("Player: Steve"));
        assertTrue(session.contains("ID: lithium | Version: 1.0"));
        assertTrue(session.contains("Description: Faithful desc"));
    }

    @Test
    void bannedModAlertsAdminsAndConsoleAndKicks() throws Exception {
        start(null);
        // Admin is op, Helper holds only anticheat.alerts and Bob holds neither, so only the first
        // two should get the alert.
        Player admin = server.join("Admin", true);
        Player alerted = server.join("Helper", false, "anticheat.alerts");
        Player other = server.join("Bob", false);
        Player steve = server.join("Steve", false);

        // XRay-Plus is expected to be banned under the default config. The alert and the kick show
        // the mod's name, which payload() makes the id in capitals; the log adds the id in
        // brackets.
        send(steve, payload(List.of("sodium", "XRay-Plus")));

        String alert = "§c[AntiCheat] Steve has banned mod: XRAY-PLUS";
        assertEquals(List.of(alert), admin.received);
        assertEquals(List.of(alert), alerted.received);
        assertTrue(other.received.isEmpty());
        assertTrue(server.getConsoleSender().received.contains("[WARNING] [AntiCheatPlugin] " + alert));
        assertEquals("§cYou have a banned mod: XRAY-PLUS", steve.kickReason);
        assertFalse(steve.isOnline());
        assertTrue(dataFile("logs/anticheat.log").contains("[BANNED_MOD] Steve has banned mod: XRAY-PLUS (XRay-Plus)"));
    }

    @Test
    void requiredWhitelistAndCountRulesKickWithTheirMessages() throws Exception {
        // One rule per player: Missing lacks the required id, Unlisted sends iris outside the
        // whitelist, ManyMods sends 4 mods against a limit of 3, ManyPacks sends 2 packs against a
        // limit of 1, and Fine passes all rules.
        start("security:\n  required-mods: [anticheat]\n  whitelist-mode: true\n  allowed-mods: [anticheat, sodium]\n"
                + "limits:\n  enable-mod-count-limit: true\n  max-mod-count: 3\n"
                + "  enable-pack-count-limit: true\n  max-resource-pack-count: 1\n");
        Player missing = server.join("Missing", false);
        Player unlisted = server.join("Unlisted", false);
        Player manyMods = server.join("ManyMods", false);
        Player manyPacks = server.join("ManyPacks", false);
        Player fine = server.join("Fine", false);

        send(missing, payload(List.of("sodium")));
        send(unlisted, payload(List.of("anticheat", "iris")));
        send(manyMods, payload(List.of("anticheat", "sodium", "sodium-extra", "iris")));
        send(manyPacks, payload(List.of("anticheat"), "Faithful", "Bare Bones"));
        // The mixed-case AntiCheat still satisfies both the required and the allowed lists, so id
        // matching is expected to ignore case.
        send(fine, payload(List.of("AntiCheat", "sodium"), "Faithful"));

        assertEquals("§cYou are missing required mod: anticheat", missing.kickReason);
        assertEquals("§cYou have an unauthorized mod: IRIS", unlisted.kickReason);
        assertEquals("§cYou have too many mods installed! (Max: 3)", manyMods.kickReason);
        // The pack limit reuses the too-many-mods message, with the pack maximum in it.
        assertEquals("§cYou have too many mods installed! (Max: 1)", manyPacks.kickReason);
        assertTrue(fine.isOnline());
        assertNull(fine.kickReason);
    }

    @Test
    void playerWhoSendsNothingIsReportedAtTimeoutAndEachCheckUntilTheyQuit() throws Exception {
        // A zero timeout makes every joined player overdue at once, and checks run every 20 ticks.
        start("timing:\n  packet-timeout-seconds: 0\n  check-interval-ticks: 20\n");
        Player admin = server.join("Admin", true);
        Player nobody = server.join("Nobody", false);
        // Lets the clock move past the join time, so the zero-second timeout has elapsed by the
        // first check.
        Thread.sleep(5);

        // A single tick is enough for the first alert, and the player is expected to stay online.
        server.tick(1);
        assertEquals(1, count(admin.received, NO_INFO_ALERT));
        assertTrue(nobody.isOnline());

        // After 1, 200 and 220 ticks the alert counts are expected to be 1, 2 and 3, with the
        // 20-tick check interval configured above.
        server.tick(199);
        assertEquals(2, count(admin.received, NO_INFO_ALERT));
        server.tick(20);
        assertEquals(3, count(admin.received, NO_INFO_ALERT));

        // Once Nobody quits no further alert comes. The debug list of players without info then
        // holds only Admin, who never sent a payload either.
        server.quit("Nobody");
        server.tick(40);
        assertEquals(3, count(admin.received, NO_INFO_ALERT));
        assertTrue(run(server.getConsoleSender(), "anticheat debug").contains("§6Without info list: §f[Admin]"));
    }

    @Test
    void disablingWritesEachPlayersData() throws Exception {
        start(null);
        // Sending the payload creates the session file; deleting it shows that onDisable writes
        // the file again.
        send(server.join("Steve", false), payload(List.of("sodium"), "Faithful"));
        Files.delete(plugins.resolve("AntiCheatPlugin/player_logs/Steve.txt"));

        server.disable();

        String saved = dataFile("player_logs/Steve.txt");
        assertTrue(saved.contains("Player: Steve"));
        assertTrue(saved.contains("ID: sodium | Version: 1.0"));
        assertTrue(saved.contains("  * Faithful"));
    }

    @Test
    void varIntPrefixedPayloadIsAcceptedAndMalformedOneIsLeftToTheTimeout() throws Exception {
        AntiCheatPlugin plugin = start("timing:\n  packet-timeout-seconds: 0\n");
        Player admin = server.join("Admin", true);
        Player modern = server.join("Modern", false);
        Player broken = server.join("Nobody", false);
        // The body is 4 + 20 × 21 + 4 = 428 bytes, more than one VarInt byte can hold (127). The
        // prefix therefore takes two bytes: 428 & 0x7F = 44 with the 0x80 continuation bit gives
        // 0xAC, and 428 >> 7 = 3. Java binds & before |, as this needs.
        byte[] body = payload(Collections.nCopies(20, "sodium"));
        byte[] prefixed = new byte[body.length + 2];
        prefixed[0] = (byte) (0x80 | body.length & 0x7F);
        prefixed[1] = (byte) (body.length >> 7);
        System.arraycopy(body, 0, prefixed, 2, body.length);

        send(modern, prefixed);
        byte[] full = payload(List.of("sodium", "lithium"));
        // The full payload is 50 bytes. Cutting the last six removes the pack count and part of
        // lithium's version, so reading fails. The test expects an error log line, no message to
        // anyone, and the usual timeout alert on the next tick.
        send(broken, Arrays.copyOf(full, full.length - 6));

        assertEquals(20, plugin.getPlayerData("Modern").mods.size());
        assertEquals(List.of("§a[AntiCheat] Your mods have been verified!"), modern.received);
        assertTrue(dataFile("logs/anticheat.log").contains("[ERROR] Failed to read packet from Nobody"));
        assertTrue(broken.received.isEmpty());
        assertTrue(admin.received.isEmpty());
        server.tick(1);
        assertEquals(List.of(NO_INFO_ALERT), admin.received);
    }

    @Test
    void bypassedPlayersKeepBannedModsUnlessOpsBypassIsOff() throws Exception {
        // Op, the listed Exempt player and both holders of anticheat.bypass all keep the banned
        // xray mod and stay online; Silent also has anticheat.silent and receives no message at
        // all.
        start("security:\n  banned-mods: [xray]\nbypass:\n  exempt-players: [Exempt]\n");
        Player op = server.join("Op", true);
        Player exempt = server.join("Exempt", false);
        Player permitted = server.join("Permitted", false, "anticheat.bypass");
        Player silent = server.join("Silent", false, "anticheat.bypass", "anticheat.silent");
        for (Player player : List.of(op, exempt, permitted, silent)) {
            send(player, payload(List.of("xray")));
            assertTrue(player.isOnline(), player.getName());
        }
        assertTrue(silent.received.isEmpty());

        // After the reload turns ops bypass off, the op is kicked; the new config also drops
        // exempt-players, though only the op is sent again.
        writeConfig("security:\n  banned-mods: [xray]\nbypass:\n  ops: false\n");
        server.dispatchCommand(server.getConsoleSender(), "anticheat reload");
        send(op, payload(List.of("xray")));
        assertEquals("§cYou have a banned mod: XRAY", op.kickReason);
    }

    @Test
    void requireModInstalledKicksWithKickNoModBeforeKickOnMissingInfoAndSparesBedrockPlayers() throws Exception {
        // Both kick actions are on. A player who sends nothing is expected to get kick-no-mod.
        // Steve's payload from a previous session does not count after he rejoins, and the name
        // with the Bedrock prefix '.' is left online.
        start("actions:\n  require-mod-installed: true\n  kick-on-missing-info: true\n"
                + "timing:\n  packet-timeout-seconds: 1\nbedrock:\n  support-enabled: true\n  player-prefixes: ['.']\n"
                + "messages:\n  kick-no-mod: no mod\n  kick-no-info: no info\n");
        Player java = server.join("Java", false);
        Player bedrock = server.join(".Bedrock", false);
        send(server.join("Steve", false), payload(List.of("sodium")));
        server.quit("Steve");
        Player steveAgain = server.join("Steve", false);
        // Twenty ticks, one second at 20 ticks a second, cover the one-second timeout.
        server.tick(20);
        assertEquals("no mod", java.kickReason);
        assertEquals("no mod", steveAgain.kickReason);
        assertTrue(bedrock.isOnline());
        // Kicked players are expected to leave the without-info list, and the Bedrock player is
        // not on it either.
        assertTrue(run(server.getConsoleSender(), "anticheat debug").contains("§6Without info list: §f[]"));

        // With require-mod-installed and Bedrock support gone, kick-no-info applies and the '.'
        // name is no longer spared.
        writeConfig("actions:\n  kick-on-missing-info: true\ntiming:\n  packet-timeout-seconds: 1\n"
                + "messages:\n  kick-no-info: no info\n");
        server.dispatchCommand(server.getConsoleSender(), "anticheat reload");
        Player other = server.join("Other", false);
        Player bedrockNow = server.join(".Later", false);
        server.tick(20);
        assertEquals("no info", other.kickReason);
        assertEquals("no info", bedrockNow.kickReason);
    }

    @Test
    void anticheatWithoutArgumentsPrintsHelpOnlyWithPermission() throws Exception {
        start(null);
        // Copied because the next run() clears the live list. The console, which the stub grants
        // every permission, is expected to get ten lines, and a holder of anticheat.command the
        // same ten.
        List<String> help = List.copyOf(run(server.getConsoleSender(), "anticheat"));
        assertEquals(10, help.size());
        assertEquals("§e=== AntiCheat Commands ===", help.get(0));
        assertEquals(help, run(server.join("Mod", false, "anticheat.command"), "anticheat"));
        // A plain player is refused for a subcommand too, not only for the help.
        assertEquals(List.of("§cYou don't have permission to use this command!"), run(server.join("Joe", false), "anticheat stats"));
    }

    @Test
    void reloadReadsABannedIdAddedToConfig() throws Exception {
        start(null);
        // Replaces the default config on disk; sodium should count as banned only after 'anticheat
        // reload'.
        writeConfig("security:\n  banned-mods: [sodium]\n");
        assertEquals(List.of("§aConfiguration reloaded!"), run(server.getConsoleSender(), "anticheat reload"));
        Player steve = server.join("Steve", false);
        send(steve, payload(List.of("sodium")));
        assertEquals("§cYou have a banned mod: SODIUM", steve.kickReason);
    }

    @Test
    void checkCommandsSummarizeAndPageModsPacksAndModPacks() throws Exception {
        start(null);
        steveWithManyMods();
        CommandSender console = server.getConsoleSender();
        Player alex = server.join("Alex", true);

        List<String> summary = run(console, "anticheat check Steve");
        // Matches steveWithManyMods: 14 ids shown as 12 mods with 2 Fabric modules hidden, 11
        // packs and 1 mod pack.
        assertTrue(summary.containsAll(List.of("§6Total Mods: §f12", "§7(Hiding 2 Fabric API modules)",
                "§6Resource Packs: §f11", "§6Mod Resource Packs: §f1")));

        // Twelve mods are expected to fill two pages, with MOD10 on page 1 and MOD11 on page 2.
        // The console gets navigation as plain text lines, while a player gets clickable
        // components.
        List<String> mods = run(console, "anticheat checkmods Steve");
        assertTrue(mods.containsAll(List.of("§7Player: §fSteve §7| Page §f1§7/§f2", "§7- §fMOD10",
                "[Next: /anticheat checkmods Steve 2]")));
        assertFalse(mods.contains("§7- §fMOD11"));
        assertTrue(run(console, "anticheat checkpacks Steve 2").containsAll(List.of("§7- §fPack 11",
                "[Previous: /anticheat checkpacks Steve 1] ")));
        assertTrue(run(console, "anticheat checkmodpacks Steve").contains("§7- §ffabric-api-base"));

        List<String> playerView = run(alex, "anticheat checkmods Steve 2");
        assertTrue(playerView.containsAll(List.of("§7- §fMOD11", "§7- §fMOD12")));
        // The last component sent is the navigation line: extra 0 is the previous link and extra 2
        // the next slot, which has no click event on the last page.
        BaseComponent navigation = alex.components.get(alex.components.size() - 1);
        TextComponent previous = (TextComponent) navigation.getExtra().get(0);
        assertEquals("§a[◄ Previous]", previous.getText());
        assertEquals("/anticheat checkmods Steve 1", previous.getClickEvent().getValue());
        assertNull(navigation.getExtra().get(2).getClickEvent());

        // On page 1 of the packs, the next slot links to page 2.
        run(alex, "anticheat checkpacks Steve");
        TextComponent next = (TextComponent) alex.components.get(alex.components.size() - 1).getExtra().get(2);
        assertEquals("/anticheat checkpacks Steve 2", next.getClickEvent().getValue());
    }

    @Test
    void listStatsAndDebugPrintTheirFigures() throws Exception {
        start(null);
        steveWithManyMods();
        server.join("Nobody", false);
        CommandSender console = server.getConsoleSender();
        // Nobody joined without sending, so only Steve is listed, and his 12 mods exclude the two
        // Fabric modules.
        assertEquals(List.of("§e=== Players with Mod Data ===", "§6Steve §7- 12 mods, 11 packs"), run(console, "anticheat list"));
        assertTrue(run(console, "anticheat stats").containsAll(List.of("§6Total players with data: §f1",
                "§6Players without info: §f1", "§6Banned mods in config: §f8", "§6Required mods: §f0")));
        // With the default config, the timeout is expected to show as 15 seconds.
        assertTrue(run(console, "anticheat debug").containsAll(List.of("§6Online players: §f2",
                "§6Players with mod data: §f1", "§6Without info list: §f[Nobody]", "§6Timeout: §f15s")));
    }

    @Test
    void kickRemovesOnlyPlayersWithoutModInfo() throws Exception {
        start(null);
        Player steve = steveWithManyMods();
        Player nobody = server.join("Nobody", false);
        CommandSender console = server.getConsoleSender();
        // The manual kick only applies to players without mod info; Steve is told to use the
        // normal kick and stays online.
        assertEquals(List.of("§ePlayer has sent mod info, use normal kick command"), run(console, "anticheat kick Steve"));
        assertTrue(steve.isOnline());
        assertEquals(List.of("§aKicked Nobody for not having mod info"), run(console, "anticheat kick Nobody"));
        assertEquals("§cFailed to receive mod information from your client!", nobody.kickReason);
        // The log names the kicking sender, here the stub console's name, CONSOLE.
        assertTrue(dataFile("logs/anticheat.log").contains("[MANUAL_KICK] CONSOLE kicked Nobody"));
    }

    @Test
    void unknownSubcommandIsReported() throws Exception {
        start(null);
        assertEquals(List.of("§cUnknown subcommand! Use /anticheat for help"), run(server.getConsoleSender(), "anticheat frob"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndPages() throws Exception {
        start(null);
        server.join("Steve", false);
        server.join("Sam", false);
        server.join("Alex", false);
        CommandSender console = server.getConsoleSender();
        // Subcommands match by prefix ignoring case (CH), and player names keep join order, Steve
        // then Sam. A trailing space leaves an empty last word, for which checkpacks offers pages
        // 1 to 5 and list offers nothing.
        assertEquals(List.of("check", "checkmods", "checkpacks", "checkmodpacks"), server.tabComplete(console, "anticheat CH"));
        assertEquals(List.of("Steve", "Sam"), server.tabComplete(console, "anticheat kick s"));
        assertEquals(List.of("1", "2", "3", "4", "5"), server.tabComplete(console, "anticheat checkpacks Steve "));
        assertEquals(List.of(), server.tabComplete(console, "anticheat list "));
    }

    @Test
    void publicCallsAnswerFromTheReceivedModLists() throws Exception {
        AntiCheatPlugin plugin = start(null);
        steveWithManyMods();
        send(server.join("Alex", false), payload(List.of("MOD01")));
        // The getters count all 14 ids, the Fabric modules included, unlike the check summary's
        // 12.
        assertEquals(14, plugin.getPlayerData("Steve").getMods().size());
        assertNull(plugin.getPlayerData("Nobody"));
        assertTrue(plugin.hasMod("Steve", "FabricLoader"));
        // Lookups ignore case: FabricLoader finds fabricloader and Alex's MOD01 counts as mod01,
        // but Alex lacks mod02.
        assertFalse(plugin.hasMod("Alex", "mod02"));
        // Set.copyOf drops order, because the order of the returned names is not asserted.
        assertEquals(Set.of("Steve", "Alex"), Set.copyOf(plugin.getPlayersWithMod("mod01")));
    }

    @Test
    void checkCommandErrorsAndPageBounds() throws Exception {
        start(null);
        steveWithManyMods();
        server.join("Nobody", false);
        send(server.join("Empty", false), payload(List.of("sodium")));
        CommandSender console = server.getConsoleSender();
        // All four check subcommands are expected to give the same usage, not-found and no-data
        // replies; only check takes no page argument.
        for (String sub : List.of("check", "checkmods", "checkpacks", "checkmodpacks")) {
            String usage = "§cUsage: /anticheat " + sub + " <player>" + (sub.equals("check") ? "" : " [page]");
            assertEquals(List.of(usage), run(console, "anticheat " + sub));
            assertEquals(List.of("§cPlayer not found!"), run(console, "anticheat " + sub + " Ghost"));
            assertEquals("§eNo mod data for Nobody", run(console, "anticheat " + sub + " Nobody").get(0));
        }
        assertEquals(List.of("§cUsage: /anticheat kick <player>"), run(console, "anticheat kick"));
        assertEquals(List.of("§cPlayer not found!"), run(console, "anticheat kick Ghost"));
        for (String sub : List.of("checkmods", "checkpacks", "checkmodpacks")) {
            assertEquals(List.of("§cInvalid page number!"), run(console, "anticheat " + sub + " Steve two"));
        }

        // Out-of-range pages are clamped: 0 shows page 1 and 99 shows the last page. A player with
        // nothing to list gets page 1/1 and an empty notice.
        assertTrue(run(console, "anticheat checkmods Steve 0").contains("§7Player: §fSteve §7| Page §f1§7/§f2"));
        assertTrue(run(console, "anticheat checkmods Steve 99").contains("§7Player: §fSteve §7| Page §f2§7/§f2"));
        assertTrue(run(console, "anticheat checkpacks Steve 99").contains("§7Player: §fSteve §7| Page §f2§7/§f2"));
        assertTrue(run(console, "anticheat checkpacks Empty").containsAll(List.of("§7Player: §fEmpty §7| Page §f1§7/§f1",
                "§7No resource packs installed")));
        assertTrue(run(console, "anticheat checkmodpacks Empty 3").containsAll(List.of("§7Player: §fEmpty §7| Page §f1§7/§f1",
                "§7No mod resource packs installed")));
    }
}
