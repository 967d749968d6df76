/*
 * Collects the mod list and resource packs that joining players' clients report over a plugin
 * message channel, then enforces the configured rules on them. A join starts tracking the player
 * by name and, unless the player is bypassed, schedules a one-shot timeout.
 * onPluginMessageReceived parses the packet, stores a PlayerModData and clears the pending mark,
 * then runs the banned, required and whitelist checks. The maps and set keyed by player name are
 * the shared state that the timeout task, the periodic alert sweep and the /anticheat command all
 * read. loadConfigValues copies settings from config.yml and must run before any handler reads the
 * fields. Each report is also written to a per-player text file.
 */
package org.Brarezo.antiCheatPlugin;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * One instance is the plugin main class, channel listener, event listener and tab completer at
 * once, so all tracking state below belongs to a single object. Every handler reaches that state
 * through the same fields.
 */
public final class AntiCheatPlugin extends JavaPlugin implements PluginMessageListener, Listener, TabCompleter {

    /**
     * Namespaced channel id, registered for both directions in onEnable. The client has to send on
     * exactly this string, and the receive handler ignores anything arriving on another channel.
     */
    private static final String CHANNEL = "anticheatsmp:client_info";

    /**
     * Last parsed report per player name. It is cleared on join and filled on a successful parse.
     * Quitting does not remove it, so the list subcommand, getPlayersWithMod and the save on
     * disable still cover players who have left.
     */
    private final Map<String, PlayerModData> playerData = new HashMap<>();
    /**
     * Join time in epoch milliseconds, keyed by name. Only checkAllPlayers reads it, to test
     * whether a pending player has exceeded the timeout.
     */
    private final Map<String, Long> playerJoinTimes = new HashMap<>();
    /**
     * Names that joined but have not yet delivered a parsable packet. A name is added on join and
     * removed on a successful parse or on quit. The timeout task, checkAllPlayers and the debug
     * and stats output act only on names still in here.
     */
    private final Set<String> playersWithoutModInfo = new HashSet<>();

    /**
     * Configuration mirror filled by loadConfigValues. getStringList yields an empty list when a
     * key is absent or empty, so an unset list just makes its check find nothing.
     */
    private List<String> bannedModIds;
    private List<String> allowedModIds;
    private List<String> requiredModIds;
    private boolean kickOnBannedMod;
    private boolean kickOnMissingInfo;
    private boolean kickOnMissingRequiredMod;
    private boolean whitelistMode;
    private boolean logToFile;
    private boolean logToConsole;
    private boolean alertAdminsOnBannedMod;
    private boolean alertAdminsOnMissingInfo;
    private boolean checkForUpdates;
    /**
     * Whole seconds. The join timeout multiplies it by 20 to get ticks, and checkAllPlayers
     * multiplies it by 1000 to compare against elapsed milliseconds.
     */
    private int packetTimeoutSeconds;
    /**
     * Period of the repeating sweep in ticks. Zero or less means the sweep is never scheduled.
     */
    private int checkIntervalTicks;
    /**
     * Ceilings compared with the raw counts in the packet header before any entries are read, and
     * only when the matching enable flag is set.
     */
    private int maxModCount;
    private int maxResourcePackCount;
    /**
     * Message templates. {mod}, {player} and {max} are substituted with String.replace, which
     * replaces every occurrence and leaves any other braces untouched.
     */
    private String kickMessageBannedMod;
    private String kickMessageNoInfo;
    private String kickMessageUnauthorizedMod;
    private String kickMessageTooManyMods;
    private String kickMessageMissingRequired;
    private String alertMessageBannedMod;
    private String alertMessageNoInfo;
    private boolean enableModCountLimit;
    private boolean enablePackCountLimit;
    private boolean bypassForOps;
    private boolean savePlayerData;
    private String logFileName;
    private boolean detailedLogging;
    private boolean notifyPlayerOnSuccess;
    private String successMessage;
    private boolean blockCommandsWithoutInfo;
    /**
     * Exact, case-sensitive player names, checked in isBypassed.
     */
    private List<String> exemptPlayers;
    private boolean autoKickAfterTimeout;
    private boolean requireModInstalled;
    private String kickMessageNoMod;
    /**
     * When false, isBedrockPlayer answers false for everyone and bedrockPlayerPrefixes is never
     * consulted.
     */
    private boolean bedrockSupportEnabled;
    private List<String> bedrockPlayerPrefixes;
    /**
     * Controls whether prefix-matched mods are left out of displays and whether mod packs get
     * their own list. The prefixes come from hiddenModPrefixes.
     */
    private boolean hideFabricApiMods;
    private List<String> hiddenModPrefixes;

    @Override
    public void onEnable() {
        // Configuration has to load first, because the registration steps, the startup log lines
        // and the timer below all read fields that loadConfigValues sets.
        saveDefaultConfig();
        loadConfigValues();

        // Incoming registration is what routes client packets to onPluginMessageReceived; without
        // it the server never delivers the report.
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        // Hooks onPlayerJoin and onPlayerQuit to this instance.
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand looks up the command declared in the plugin descriptor. The anticheat command
        // must be declared there, otherwise the lookup returns null and this call throws.
        getCommand("anticheat").setTabCompleter(this);

        getLogger().info("====================================");
        getLogger().info("AntiCheat Plugin ENABLED!");
        getLogger().info("Channel: " + CHANNEL);
        getLogger().info("Require mod installed: " + requireModInstalled);
        getLogger().info("Packet timeout: " + packetTimeoutSeconds + " seconds");
        getLogger().info("Banned mods: " + bannedModIds.size());
        getLogger().info("Required mods: " + requiredModIds.size());
        getLogger().info("Whitelist mode: " + whitelistMode);
        getLogger().info("Hide Fabric API mods: " + hideFabricApiMods);
        getLogger().info("Bedrock support: " + bedrockSupportEnabled);
        getLogger().info("====================================");

        if (checkIntervalTicks > 0) {
            // The first sweep runs after 200 ticks, then once every checkIntervalTicks. The
            // interval is read only here, so a later reload does not change it. With the default
            // of 6000 ticks at 20 ticks per second, that is one sweep every five minutes.
            Bukkit.getScheduler().runTaskTimer(this, this::checkAllPlayers, 200L, checkIntervalTicks);
        }

        if (logToFile) {
            // logToFile writes into this folder but never creates it, so the folder is made up
            // front when file logging is on at startup.
            File logsDir = new File(getDataFolder(), "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
        }

        if (savePlayerData) {
            // Only counts the existing per-player files; nothing is read back into playerData.
            loadPlayerData();
        }
    }

    @Override
    public void onDisable() {
        // Unregistering first stops new packets from arriving while the state below is saved and
        // cleared.
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CHANNEL);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);

        if (savePlayerData) {
            // Flushes every stored report to its file before playerData is cleared a few lines
            // below.
            savePlayerDataToFile();
        }

        playerData.clear();
        playerJoinTimes.clear();
        playersWithoutModInfo.clear();

        getLogger().info("AntiCheat Plugin disabled!");
    }

    private void loadConfigValues() {
        // Each getter falls back to its second argument when the key is missing. getBoolean and
        // getInt also fall back when the stored value has the wrong type.
        FileConfiguration config = getConfig();

        // Security
        bannedModIds = config.getStringList("security.banned-mods");
        // allowedModIds is only consulted when whitelistMode is true.
        allowedModIds = config.getStringList("security.allowed-mods");
        requiredModIds = config.getStringList("security.required-mods");
        whitelistMode = config.getBoolean("security.whitelist-mode", false);

        // Actions
        kickOnBannedMod = config.getBoolean("actions.kick-on-banned-mod", true);
        kickOnMissingInfo = config.getBoolean("actions.kick-on-missing-info", false);
        kickOnMissingRequiredMod = config.getBoolean("actions.kick-on-missing-required-mod", true);
        autoKickAfterTimeout = config.getBoolean("actions.auto-kick-after-timeout", true);
        // handleMissingInfo tests this before kickOnMissingInfo, so when both are true the no-mod
        // message is the one the player sees.
        requireModInstalled = config.getBoolean("actions.require-mod-installed", false);

        // Alerts
        alertAdminsOnBannedMod = config.getBoolean("alerts.alert-admins-on-banned-mod", true);
        alertAdminsOnMissingInfo = config.getBoolean("alerts.alert-admins-on-missing-info", true);

        // Logging
        logToFile = config.getBoolean("logging.log-to-file", true);
        logToConsole = config.getBoolean("logging.log-to-console", true);
        detailedLogging = config.getBoolean("logging.detailed-logging", false);
        // A bare file name, resolved inside the logs folder by logToFile.
        logFileName = config.getString("logging.log-file-name", "anticheat.log");

        // Timing
        packetTimeoutSeconds = config.getInt("timing.packet-timeout-seconds", 10);
        // Some fallbacks here differ from the default file text: that text sets a 15 second
        // timeout and detailed logging on. Which value applies depends on whether the key is
        // present in config.yml.
        checkIntervalTicks = config.getInt("timing.check-interval-ticks", 6000);

        // Limits
        enableModCountLimit = config.getBoolean("limits.enable-mod-count-limit", false);
        maxModCount = config.getInt("limits.max-mod-count", 100);
        enablePackCountLimit = config.getBoolean("limits.enable-pack-count-limit", false);
        maxResourcePackCount = config.getInt("limits.max-resource-pack-count", 20);

        // Messages
        kickMessageBannedMod = config.getString("messages.kick-banned-mod", "§cYou have a banned mod: {mod}");
        // Messages keep their section-sign colour codes as stored and are sent without further
        // translation.
        kickMessageNoInfo = config.getString("messages.kick-no-info", "§cFailed to receive mod information from your client!");
        kickMessageUnauthorizedMod = config.getString("messages.kick-unauthorized-mod", "§cYou have an unauthorized mod: {mod}");
        kickMessageTooManyMods = config.getString("messages.kick-too-many-mods", "§cYou have too many mods installed! (Max: {max})");
        kickMessageMissingRequired = config.getString("messages.kick-missing-required", "§cYou are missing required mod: {mod}");
        alertMessageBannedMod = config.getString("messages.alert-banned-mod", "§c[AntiCheat] {player} has banned mod: {mod}");
        alertMessageNoInfo = config.getString("messages.alert-no-info", "§e[AntiCheat] {player} has not sent mod information!");
        successMessage = config.getString("messages.success-message", "§a[AntiCheat] Your mods have been verified!");
        kickMessageNoMod = config.getString("messages.kick-no-mod", "§cThis server requires the AntiCheat mod to play!\\n§eDownload it from: https://mods.example/download");

        // Bypass
        bypassForOps = config.getBoolean("bypass.ops", true);
        // Compared by exact name in isBypassed, so a differently cased entry does not match.
        exemptPlayers = config.getStringList("bypass.exempt-players");

        // Notifications
        notifyPlayerOnSuccess = config.getBoolean("notifications.notify-on-success", true);

        // Restrictions
        blockCommandsWithoutInfo = config.getBoolean("restrictions.block-commands-without-info", false);

        // Misc
        checkForUpdates = config.getBoolean("misc.check-for-updates", true);
        savePlayerData = config.getBoolean("misc.save-player-data", true);

        // Display
        hideFabricApiMods = config.getBoolean("display.hide-fabric-api-mods", true);
        // The same prefixes serve both the mod filter and the pack filter, and both compare in
        // lowercase.
        hiddenModPrefixes = config.getStringList("display.hidden-mod-prefixes");

        // Bedrock
        bedrockSupportEnabled = config.getBoolean("bedrock.support-enabled", false);
        // Plain startsWith tests on the player name, case-sensitive.
        bedrockPlayerPrefixes = config.getStringList("bedrock.player-prefixes");
    }

    @Override
    public void saveDefaultConfig() {
        // Replaces the inherited behaviour of copying a bundled resource. It writes the built-in
        // text from getDefaultConfig, and only when config.yml is absent, so an existing file is
        // left as it is.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                // Written before loadConfigValues runs, so a fresh install reads the values in
                // this text rather than the code fallbacks.
                FileWriter writer = new FileWriter(configFile);
                writer.write(getDefaultConfig());
                writer.close();
                // On an IOException no config file is created; the catch logs it and reloadConfig
                // still runs below.
                getLogger().info("Created default config.yml");
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create config.yml", e);
            }
        }

        // Runs even when the file already existed, so getConfig reflects what is on disk before
        // loadConfigValues copies it into fields.
        reloadConfig();
    }

    private String getDefaultConfig() {
        // A literal YAML document whose keys must match the paths read in loadConfigValues; a key
        // renamed on only one side makes that setting fall back to its code default. Lists whose
        // entries are all commented out, such as required-mods and exempt-players, parse as empty
        // values, and getStringList turns those into empty lists.
        return "# ====================================\n" +
                "# AntiCheat Plugin Configuration\n" +
                "# ====================================\n\n" +

                "# ===================\n" +
                "# SECURITY SETTINGS (Most Important)\n" +
                "# ===================\n" +
                "security:\n" +
                "  # List of banned mod IDs (e.g., xray, killaura, wurst)\n" +
                "  banned-mods:\n" +
                "    - \"examplehack\"\n" +
                "    - \"xray\"\n" +
                "    - \"wurst\"\n" +
                "    - \"liquidbounce\"\n" +
                "    - \"meteor\"\n" +
                "    - \"aristois\"\n" +
                "    - \"sigma\"\n" +
                "    - \"killaura\"\n" +
                "  \n" +
                "  # Whitelist mode: Only allow mods in the allowed-mods list\n" +
                "  whitelist-mode: false\n" +
                "  \n" +
                "  # List of allowed mod IDs (only used if whitelist-mode is true)\n" +
                "  allowed-mods:\n" +
                "    - \"minecraft\"\n" +
                "    - \"java\"\n" +
                "    - \"fabricloader\"\n" +
                "    - \"fabric-api\"\n" +
                "    - \"sodium\"\n" +
                "    - \"lithium\"\n" +
                "    - \"iris\"\n" +
                "  \n" +
                "  # Required mods that players MUST have installed\n" +
                "  required-mods:\n" +
                "    # - \"anticheat\"\n\n" +

                "# ===================\n" +
                "# ACTION SETTINGS\n" +
                "# ===================\n" +
                "actions:\n" +
                "  # CRITICAL: Require players to have the AntiCheat mod installed\n" +
                "  # If true, kicks players who don't send mod info (they don't have the mod)\n" +
                "  require-mod-installed: false\n" +
                "  \n" +
                "  # Kick player if they have a banned mod\n" +
                "  kick-on-banned-mod: true\n" +
                "  \n" +
                "  # Kick player if they don't send mod info within timeout\n" +
                "  kick-on-missing-info: false\n" +
                "  \n" +
                "  # Kick player if they're missing a required mod\n" +
                "  kick-on-missing-required-mod: true\n" +
                "  \n" +
                "  # Automatically kick after packet timeout\n" +
                "  auto-kick-after-timeout: true\n\n" +

                "# ===================\n" +
                "# ALERT SETTINGS\n" +
                "# ===================\n" +
                "alerts:\n" +
                "  # Alert admins when a player has a banned mod\n" +
                "  alert-admins-on-banned-mod: true\n" +
                "  \n" +
                "  # Alert admins when a player doesn't send mod info\n" +
                "  alert-admins-on-missing-info: true\n\n" +

                "# ===================\n" +
                "# LOGGING SETTINGS\n" +
                "# ===================\n" +
                "logging:\n" +
                "  # Save logs to file\n" +
                "  log-to-file: true\n" +
                "  \n" +
                "  # Log to console\n" +
                "  log-to-console: true\n" +
                "  \n" +
                "  # Include detailed information in logs\n" +
                "  detailed-logging: true\n" +
                "  \n" +
                "  # Log file name (stored in plugins/AntiCheatPlugin/logs/)\n" +
                "  log-file-name: \"anticheat.log\"\n\n" +

                "# ===================\n" +
                "# TIMING SETTINGS\n" +
                "# ===================\n" +
                "timing:\n" +
                "  # How long to wait for mod info packet (seconds)\n" +
                "  packet-timeout-seconds: 15\n" +
                "  \n" +
                "  # How often to check players (ticks, 20 ticks = 1 second)\n" +
                "  # Set to 0 to disable periodic checks\n" +
                "  check-interval-ticks: 6000\n\n" +

                "# ===================\n" +
                "# LIMIT SETTINGS\n" +
                "# ===================\n" +
                "limits:\n" +
                "  # Enable mod count limit\n" +
                "  enable-mod-count-limit: false\n" +
                "  \n" +
                "  # Maximum number of mods allowed\n" +
                "  max-mod-count: 100\n" +
                "  \n" +
                "  # Enable resource pack count limit\n" +
                "  enable-pack-count-limit: false\n" +
                "  \n" +
                "  # Maximum number of resource packs allowed\n" +
                "  max-resource-pack-count: 20\n\n" +

                "# ===================\n" +
                "# DISPLAY SETTINGS\n" +
                "# ===================\n" +
                "display:\n" +
                "  # Hide Fabric API internal modules from display\n" +
                "  # This keeps mods like fabric-api-base, fabric-networking-api-v1, etc. hidden\n" +
                "  hide-fabric-api-mods: true\n" +
                "  \n" +
                "  # Additional mod ID prefixes to hide (case-insensitive)\n" +
                "  hidden-mod-prefixes:\n" +
                "    - \"fabric-\"\n" +
                "    - \"fabricloader\"\n" +
                "    # Add more prefixes here to hide other mod families\n\n" +

                "# ===================\n" +
                "# BEDROCK SUPPORT\n" +
                "# ===================\n" +
                "bedrock:\n" +
                "  # Enable Bedrock player support (for Geyser/Floodgate)\n" +
                "  # If enabled AND require-mod-installed is true, Bedrock players won't be kicked\n" +
                "  support-enabled: false\n" +
                "  \n" +
                "  # Username prefixes for Bedrock players (Floodgate default is '.')\n" +
                "  player-prefixes:\n" +
                "    - \".\"\n" +
                "    # Add more prefixes if using custom Floodgate config\n\n" +

                "# ===================\n" +
                "# MESSAGES\n" +
                "# ===================\n" +
                "messages:\n" +
                "  # Use {mod} for mod name, {player} for player name, {max} for limits\n" +
                "  kick-banned-mod: \"§cYou have a banned mod: {mod}\"\n" +
                "  kick-no-info: \"§cFailed to receive mod information from your client!\"\n" +
                "  kick-unauthorized-mod: \"§cYou have an unauthorized mod: {mod}\"\n" +
                "  kick-too-many-mods: \"§cYou have too many mods installed! (Max: {max})\"\n" +
                "  kick-missing-required: \"§cYou are missing required mod: {mod}\"\n" +
                "  alert-banned-mod: \"§c[AntiCheat] {player} has banned mod: {mod}\"\n" +
                "  alert-no-info: \"§e[AntiCheat] {player} has not sent mod information!\"\n" +
                "  success-message: \"§a[AntiCheat] Your mods have been verified!\"\n" +
                "  kick-no-mod: \"§cThis server requires the AntiCheat mod to play!\\n§eDownload it from: https://mods.example/download\"\n\n" +

                "# ===================\n" +
                "# BYPASS SETTINGS\n" +
                "# ===================\n" +
                "bypass:\n" +
                "  # Bypass checks for ops\n" +
                "  ops: true\n" +
                "  \n" +
                "  # List of players who bypass all checks\n" +
                "  exempt-players:\n" +
                "    # - \"PlayerName\"\n\n" +

                "# ===================\n" +
                "# NOTIFICATION SETTINGS\n" +
                "# ===================\n" +
                "notifications:\n" +
                "  # Notify player when their mods are successfully verified\n" +
                "  notify-on-success: true\n\n" +

                "# ===================\n" +
                "# RESTRICTION SETTINGS\n" +
                "# ===================\n" +
                "restrictions:\n" +
                "  # Block commands for players who haven't sent mod info\n" +
                "  block-commands-without-info: false\n\n" +

                "# ===================\n" +
                "# MISCELLANEOUS\n" +
                "# ===================\n" +
                "misc:\n" +
                "  # Check for plugin updates on startup\n" +
                "  check-for-updates: true\n" +
                "  \n" +
                "  # Save player mod data to file\n" +
                "  save-player-data: true\n";
    }

    /**
     * True only when Bedrock support is on and the name starts with one of the configured
     * prefixes.
     */
    private boolean isBedrockPlayer(Player player) {
        if (!bedrockSupportEnabled) {
            return false;
        }

        String playerName = player.getName();
        for (String prefix : bedrockPlayerPrefixes) {
            // Example: with the prefix ".", the name ".abc" matches and "abc" does not.
            if (playerName.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive prefix test on the mod id, gated by hideFabricApiMods. Example: the prefix
     * "lib-" hides the ids "LIB-core" and "lib-net" but not "mylib-x", because only the start of
     * the id is compared.
     */
    private boolean shouldHideMod(ModInfo mod) {
        if (!hideFabricApiMods) {
            return false;
        }

        String modIdLower = mod.id.toLowerCase();
        for (String prefix : hiddenModPrefixes) {
            if (modIdLower.startsWith(prefix.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same prefix test applied to a pack name, but with no hideFabricApiMods gate; each caller
     * decides whether the flag matters.
     */
    private boolean isModPack(PackInfo pack) {
        String packNameLower = pack.name.toLowerCase();
        for (String prefix : hiddenModPrefixes) {
            if (packNameLower.startsWith(prefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With hiding off it returns the very list it was given; otherwise it returns a new filtered
     * list. Callers compare the two sizes to report how many entries were hidden.
     */
    private List<ModInfo> getDisplayMods(List<ModInfo> allMods) {
        if (!hideFabricApiMods) {
            return allMods;
        }

        return allMods.stream()
                .filter(mod -> !shouldHideMod(mod))
                .collect(Collectors.toList());
    }

    /**
     * Drops prefix-matched packs whatever the flag says.
     */
    private List<PackInfo> getDisplayPacks(List<PackInfo> allPacks) {
        return allPacks.stream()
                .filter(pack -> !isModPack(pack))
                .collect(Collectors.toList());
    }

    /**
     * Empty when hiding is off. Otherwise it returns exactly the packs that getDisplayPacks
     * removes, so with the flag on the two lists split the input between them.
     */
    private List<PackInfo> getModPacks(List<PackInfo> allPacks) {
        if (!hideFabricApiMods) {
            return new ArrayList<>();
        }

        return allPacks.stream()
                .filter(this::isModPack)
                .collect(Collectors.toList());
    }

    /**
     * LOWEST priority runs this before other listeners of the same event, so the tracking below is
     * in place early.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();

        // Bedrock players return before any tracking, so they never enter playersWithoutModInfo,
        // and neither the timeout nor checkAllPlayers acts on them.
        if (isBedrockPlayer(player)) {
            getLogger().info("Player " + playerName + " identified as Bedrock player - skipping mod check");
            logToFile("JOIN", playerName + " joined server (Bedrock player - mod check skipped)");
            return;
        }

        // The join time and the pending mark are set together. Removing the stored report means a
        // rejoining player must send a new packet before commands show any data.
        playerJoinTimes.put(playerName, System.currentTimeMillis());
        playersWithoutModInfo.add(playerName);
        playerData.remove(playerName);

        getLogger().info("Player " + playerName + " joined - waiting for mod info packet...");
        logToFile("JOIN", playerName + " joined server");

        // Bypassed players are still marked pending but get no timeout task.
        if (autoKickAfterTimeout && !isBypassed(player)) {
            // The delay is packetTimeoutSeconds times 20 ticks, so 10 seconds gives 200 ticks. The
            // long literal keeps the product in long arithmetic, as runTaskLater expects.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // The task does nothing once a successful parse has removed the name, or once the
                // captured player is offline (quitting also removes the name in onPlayerQuit).
                if (playersWithoutModInfo.contains(playerName) && player.isOnline()) {
                    getLogger().warning("Player " + playerName + " did NOT send mod info within " + packetTimeoutSeconds + " seconds!");
                    handleMissingInfo(player);
                }
            }, packetTimeoutSeconds * 20L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        String playerName = event.getPlayer().getName();
        playerJoinTimes.remove(playerName);
        playersWithoutModInfo.remove(playerName);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Only this channel is registered, but the guard keeps the parser from running on any
        // other payload handed to the listener.
        if (!channel.equals(CHANNEL)) {
            return;
        }

        String playerName = player.getName();

        getLogger().info("======================================");
        getLogger().info("RECEIVED PACKET from " + playerName + "!");
        getLogger().info("Message length: " + message.length + " bytes");

        // Logs up to the first 20 bytes as hex, so a malformed packet can be inspected from the
        // console.
        if (message.length > 0) {
            StringBuilder hexDump = new StringBuilder("First bytes (hex): ");
            for (int i = 0; i < Math.min(20, message.length); i++) {
                hexDump.append(String.format("%02X ", message[i]));
            }
            getLogger().info(hexDump.toString());
        }

        getLogger().info("======================================");

        try {
            // Expected layout: a 4-byte big-endian mod count, then id, name and version for each
            // mod as DataInput UTF strings with 2-byte length prefixes, then a 4-byte pack count
            // and a name and description for each pack.
            ByteArrayDataInput in = ByteStreams.newDataInput(message);

            int modCount = in.readInt();
            getLogger().info("Mod count (raw read): " + modCount);

            // Counts from 0 to 1000 are accepted. Anything outside that range is taken as a sign
            // that the payload begins with a VarInt length prefix, and the fallback below is
            // tried.
            if (modCount < 0 || modCount > 1000) {
                getLogger().severe("Invalid mod count received: " + modCount + " - attempting VarInt detection...");

                try {
                    // A fresh reader restarts at byte 0, because the failed readInt has already
                    // consumed four bytes of the original reader.
                    ByteArrayDataInput retryIn = ByteStreams.newDataInput(message);
                    // The decoded length is only logged; parsing below still relies on the counts,
                    // not on this length.
                    int length = readVarInt(retryIn);
                    getLogger().info("Detected VarInt length prefix: " + length);

                    modCount = retryIn.readInt();
                    getLogger().info("Mod count after skipping VarInt: " + modCount);

                    // The same 0 to 1000 range applies. On success, the retry reader replaces the
                    // original, so parsing continues just after the prefix and the count.
                    if (modCount >= 0 && modCount <= 1000) {
                        getLogger().info("✓ Success! Using VarInt-prefixed format");
                        in = retryIn;
                    } else {
                        throw new IllegalStateException("Still invalid mod count: " + modCount);
                    }
                } catch (Exception e) {
                    // A second out-of-range count and any read error both end up here. Unless the
                    // player is bypassed, they are treated as having sent no info, and the packet
                    // is dropped without storing anything.
                    getLogger().severe("Failed to parse with VarInt prefix: " + e.getMessage());

                    if (!isBypassed(player)) {
                        handleMissingInfo(player);
                    }
                    return;
                }
            }

            List<ModInfo> mods = new ArrayList<>();
            getLogger().info("Reading " + modCount + " mods from " + playerName);

            // The limit is checked against the declared count before any entry is read, so an
            // oversized list is rejected without being parsed.
            if (enableModCountLimit && modCount > maxModCount && !isBypassed(player)) {
                String msg = kickMessageTooManyMods.replace("{max}", String.valueOf(maxModCount));
                player.kickPlayer(msg);
                logToFile("LIMIT_EXCEEDED", playerName + " has too many mods: " + modCount);
                return;
            }

            // readUTF throws once the buffer runs out, so a declared count larger than the entries
            // actually sent ends in the outer catch with nothing stored.
            for (int i = 0; i < modCount; i++) {
                String modId = in.readUTF();
                String modName = in.readUTF();
                String modVersion = in.readUTF();

                mods.add(new ModInfo(modId, modName, modVersion));

                if (detailedLogging) {
                    getLogger().info("  - Mod: " + modName + " (" + modId + ") v" + modVersion);
                }
            }

            // The pack count has no range check of its own; only the optional limit below caps it.
            int packCount = in.readInt();
            List<PackInfo> packs = new ArrayList<>();

            if (detailedLogging) {
                getLogger().info("Resource pack count: " + packCount);
            }

            // Checked before the pack entries are read, in the same way as the mod limit.
            if (enablePackCountLimit && packCount > maxResourcePackCount && !isBypassed(player)) {
                String msg = kickMessageTooManyMods.replace("{max}", String.valueOf(maxResourcePackCount));
                player.kickPlayer(msg);
                logToFile("LIMIT_EXCEEDED", playerName + " has too many packs: " + packCount);
                return;
            }

            for (int i = 0; i < packCount; i++) {
                String packName = in.readUTF();
                String packDesc = in.readUTF();

                packs.add(new PackInfo(packName, packDesc));

                if (detailedLogging) {
                    getLogger().info("  - Pack: " + packName + " - " + packDesc);
                }
            }

            // The report is stored and the pending mark cleared before any rule check. The timeout
            // task and handleMissingInfo therefore treat the player as answered even if a check
            // kicks them a moment later.
            PlayerModData data = new PlayerModData(mods, packs);
            playerData.put(playerName, data);
            playersWithoutModInfo.remove(playerName);

            List<ModInfo> displayMods = getDisplayMods(mods);
            getLogger().info("✓ Successfully stored mod data for " + playerName + " (" + displayMods.size() + " visible, " + mods.size() + " total)");
            logToFile("INFO_RECEIVED", playerName + " sent mod info - " + modCount + " mods, " + packCount + " packs");

            // Writes a dated session block to the player's file immediately, separate from the
            // bulk save on disable.
            savePlayerSession(playerName, data);

            // The checks run in this order, and each one stops at its first offending entry.
            // Bypassed players are stored and logged but never checked.
            if (!isBypassed(player)) {
                checkForBannedMods(player, mods);
                checkForRequiredMods(player, mods);

                if (whitelistMode) {
                    checkWhitelist(player, mods);
                }
            }

            // The anticheat.silent permission suppresses the confirmation.
            if (notifyPlayerOnSuccess && !player.hasPermission("anticheat.silent")) {
                player.sendMessage(successMessage);
            }

        } catch (Exception e) {
            // A parse error stores nothing and leaves the pending mark in place, so for a
            // non-bypassed player the scheduled timeout is what acts on them later.
            getLogger().log(Level.SEVERE, "Error reading mod info from " + playerName, e);
            e.printStackTrace();
            logToFile("ERROR", "Failed to read packet from " + playerName + ": " + e.getMessage());

            if (!isBypassed(player) && playersWithoutModInfo.contains(playerName)) {
                getLogger().warning("Will wait for timeout to handle " + playerName);
            }
        }
    }

    /**
     * Decodes a little-endian base-128 integer: each byte contributes its low 7 bits, and a set
     * high bit means another byte follows. Example: bytes 0x96 0x01 give 0x16 | (0x01 << 7) = 22 +
     * 128 = 150. It reads at most five bytes and throws if the fifth still has the continuation
     * bit set; readByte throws if the input ends first.
     */
    private int readVarInt(ByteArrayDataInput in) {
        int value = 0;
        int position = 0;
        byte currentByte;

        while (true) {
            currentByte = in.readByte();
            value |= (currentByte & 0x7F) << position;

            if ((currentByte & 0x80) == 0) break;

            position += 7;

            if (position >= 32) throw new RuntimeException("VarInt is too big");
        }

        return value;
    }

    /**
     * A banned entry matches anywhere inside the id, ignoring case, so the entry "ab" flags the
     * ids "ab", "xaby" and "AB-tools". Only the first hit is logged, alerted and possibly kicked.
     * The method returns after that hit even when kicking is off, so one packet produces at most
     * one banned-mod alert.
     */
    private void checkForBannedMods(Player player, List<ModInfo> mods) {
        for (ModInfo mod : mods) {
            if (bannedModIds.stream().anyMatch(banned -> mod.id.toLowerCase().contains(banned.toLowerCase()))) {
                String msg = kickMessageBannedMod.replace("{mod}", mod.name);
                logToFile("BANNED_MOD", player.getName() + " has banned mod: " + mod.name + " (" + mod.id + ")");

                if (alertAdminsOnBannedMod) {
                    alertAdmins(alertMessageBannedMod.replace("{player}", player.getName()).replace("{mod}", mod.name));
                }

                if (kickOnBannedMod) {
                    player.kickPlayer(msg);
                }
                return;
            }
        }
    }

    /**
     * Builds a lowercase id set first, so each required entry is an exact, case-insensitive lookup
     * rather than a substring test. Only the first missing entry is reported, and an empty
     * required list does nothing.
     */
    private void checkForRequiredMods(Player player, List<ModInfo> mods) {
        Set<String> playerModIds = new HashSet<>();
        for (ModInfo mod : mods) {
            playerModIds.add(mod.id.toLowerCase());
        }

        for (String requiredMod : requiredModIds) {
            if (!playerModIds.contains(requiredMod.toLowerCase())) {
                String msg = kickMessageMissingRequired.replace("{mod}", requiredMod);
                logToFile("MISSING_REQUIRED", player.getName() + " is missing required mod: " + requiredMod);

                if (kickOnMissingRequiredMod) {
                    player.kickPlayer(msg);
                }
                return;
            }
        }
    }

    /**
     * Every reported id must equal an allowed entry, ignoring case; this includes ids the display
     * filter hides. The first id that does not match is logged and kicked, and there is no
     * separate kick switch for this check. An empty allowed list rejects any player who reports at
     * least one mod.
     */
    private void checkWhitelist(Player player, List<ModInfo> mods) {
        for (ModInfo mod : mods) {
            if (!allowedModIds.stream().anyMatch(allowed -> mod.id.toLowerCase().equals(allowed.toLowerCase()))) {
                String msg = kickMessageUnauthorizedMod.replace("{mod}", mod.name);
                logToFile("UNAUTHORIZED_MOD", player.getName() + " has unauthorized mod: " + mod.name + " (" + mod.id + ")");
                player.kickPlayer(msg);
                return;
            }
        }
    }

    /**
     * Called from both the join timeout and a packet-parse failure. It returns early for offline
     * players and for players whose report is already stored. Otherwise it logs, optionally
     * alerts, and then kicks under requireModInstalled first and kickOnMissingInfo second, so at
     * most one kick happens.
     */
    private void handleMissingInfo(Player player) {
        if (!player.isOnline() || playerData.containsKey(player.getName())) {
            return;
        }

        logToFile("NO_INFO", player.getName() + " did not send mod info within timeout");

        if (alertAdminsOnMissingInfo) {
            alertAdmins(alertMessageNoInfo.replace("{player}", player.getName()));
        }

        // If require-mod-installed is true, kick players who don't have the mod
        if (requireModInstalled) {
            player.kickPlayer(kickMessageNoMod);
            logToFile("NO_MOD", player.getName() + " was kicked for not having the mod installed");
            return;
        }

        if (kickOnMissingInfo) {
            player.kickPlayer(kickMessageNoInfo);
        }
    }

    /**
     * A periodic sweep that only alerts and never kicks. A pending player whose join is older than
     * the timeout triggers the no-info alert on every run until they send a packet or leave.
     * Example: with a timeout of 10 seconds and a join 12000 ms ago, 12000 > 10000, so the alert
     * fires.
     */
    private void checkAllPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isBypassed(player)) {
                continue;
            }

            if (playersWithoutModInfo.contains(player.getName())) {
                // The null test guards against unboxing a missing entry before the subtraction.
                Long joinTime = playerJoinTimes.get(player.getName());
                if (joinTime != null && System.currentTimeMillis() - joinTime > packetTimeoutSeconds * 1000L) {
                    if (alertAdminsOnMissingInfo) {
                        alertAdmins(alertMessageNoInfo.replace("{player}", player.getName()));
                    }
                }
            }
        }
    }

    /**
     * A player is bypassed in any of three ways, tested in order: op status while bypassForOps is
     * set, an exact name in exemptPlayers, or the anticheat.bypass permission.
     */
    private boolean isBypassed(Player player) {
        if (bypassForOps && player.isOp()) {
            return true;
        }

        if (exemptPlayers.contains(player.getName())) {
            return true;
        }

        return player.hasPermission("anticheat.bypass");
    }

    /**
     * Ops receive alerts even without anticheat.alerts. The console copy depends only on
     * logToConsole.
     */
    private void alertAdmins(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("anticheat.alerts") || player.isOp()) {
                player.sendMessage(message);
            }
        }
        if (logToConsole) {
            getLogger().warning(message);
        }
    }

    /**
     * Opens the file in append mode on every call and closes it again, so each line reaches disk
     * at once. It relies on the logs folder made in onEnable; if the folder is missing,
     * createNewFile throws and the line is dropped with a warning.
     */
    private void logToFile(String type, String message) {
        if (!logToFile) return;

        try {
            File logsDir = new File(getDataFolder(), "logs");
            File logFile = new File(logsDir, logFileName);

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            FileWriter writer = new FileWriter(logFile, true);
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Each line reads [yyyy-MM-dd HH:mm:ss] [TYPE] message.
            writer.write("[" + timestamp + "] [" + type + "] " + message + "\n");
            writer.close();
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to write to log file", e);
        }
    }

    /**
     * Runs on disable for every stored report, including players who have already logged off. For
     * each file it reads the old text, then rewrites the file with the current report on top,
     * followed by the Previous Sessions header and the old text, so the newest entries come first.
     */
    private void savePlayerDataToFile() {
        try {
            File playerLogsDir = new File(getDataFolder(), "player_logs");
            if (!playerLogsDir.exists()) {
                playerLogsDir.mkdirs();
            }

            for (Map.Entry<String, PlayerModData> entry : playerData.entrySet()) {
                String playerName = entry.getKey();
                PlayerModData data = entry.getValue();
                File playerFile = new File(playerLogsDir, playerName + ".txt");

                StringBuilder existingContent = new StringBuilder();
                if (playerFile.exists()) {
                    // The whole old file is buffered in memory before the FileWriter below
                    // truncates it; done in the other order, the history would be lost.
                    Scanner scanner = new Scanner(playerFile);
                    while (scanner.hasNextLine()) {
                        existingContent.append(scanner.nextLine()).append("\n");
                    }
                    scanner.close();
                }

                FileWriter writer = new FileWriter(playerFile);
                // Twelve-hour month/day/year format with AM/PM, taken from the time the report was
                // received rather than the save time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                String timestamp = dateFormat.format(new Date(data.timestamp));

                List<ModInfo> displayMods = getDisplayMods(data.mods);
                List<PackInfo> displayPacks = getDisplayPacks(data.packs);
                List<PackInfo> modPacks = getModPacks(data.packs);

                writer.write("========== " + displayMods.size() + " Mods ==========\n");
                writer.write("Player: " + playerName + " | " + timestamp + "\n");
                // The hidden count is the size difference between the full and filtered mod lists.
                if (displayMods.size() < data.mods.size()) {
                    writer.write("(Hiding " + (data.mods.size() - displayMods.size()) + " Fabric API modules)\n");
                }
                writer.write("\n");

                for (ModInfo mod : displayMods) {
                    writer.write("  * " + mod.name + "\n");
                    writer.write("    ID: " + mod.id + " | Version: " + mod.version + "\n");
                }

                writer.write("\n");
                writer.write("========== " + displayPacks.size() + " Resource Packs ==========\n");

                for (PackInfo pack : displayPacks) {
                    writer.write("  * " + pack.name + "\n");
                    writer.write("    Description: " + pack.description + "\n");
                }

                // The mod-pack section appears only when hiding is on and at least one pack
                // matched a prefix.
                if (!modPacks.isEmpty()) {
                    writer.write("\n========== " + modPacks.size() + " Mod Resource Packs ==========\n");
                    for (PackInfo pack : modPacks) {
                        writer.write("  * " + pack.name + "\n");
                        writer.write("    Description: " + pack.description + "\n");
                    }
                }

                writer.write("============================\n\n");
                writer.write("=== Previous Sessions ===\n\n");
                writer.write(existingContent.toString());

                writer.close();
            }

            getLogger().info("Saved player data to individual files in player_logs/");
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to save player data", e);
        }
    }

    /**
     * Only logs how many entries exist in player_logs; no report is restored into playerData.
     */
    private void loadPlayerData() {
        File playerLogsDir = new File(getDataFolder(), "player_logs");
        if (playerLogsDir.exists() && playerLogsDir.isDirectory()) {
            int fileCount = playerLogsDir.listFiles() != null ? playerLogsDir.listFiles().length : 0;
            getLogger().info("Found " + fileCount + " player log files in player_logs/");
        }
    }

    /**
     * Uses the same file layout as savePlayerDataToFile, written once for each received packet. It
     * returns at once when savePlayerData is off.
     */
    private void savePlayerSession(String playerName, PlayerModData data) {
        if (!savePlayerData) return;

        try {
            File playerLogsDir = new File(getDataFolder(), "player_logs");
            if (!playerLogsDir.exists()) {
                playerLogsDir.mkdirs();
            }

            File playerFile = new File(playerLogsDir, playerName + ".txt");

            StringBuilder existingContent = new StringBuilder();
            if (playerFile.exists()) {
                Scanner scanner = new Scanner(playerFile);
                while (scanner.hasNextLine()) {
                    existingContent.append(scanner.nextLine()).append("\n");
                }
                scanner.close();
            }

            FileWriter writer = new FileWriter(playerFile);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            String timestamp = dateFormat.format(new Date(data.timestamp));

            List<ModInfo> displayMods = getDisplayMods(data.mods);
            List<PackInfo> displayPacks = getDisplayPacks(data.packs);
            List<PackInfo> modPacks = getModPacks(data.packs);

            writer.write("========== " + displayMods.size() + " Mods ==========\n");
            writer.write("Player: " + playerName + " | " + timestamp + "\n");
            if (displayMods.size() < data.mods.size()) {
                writer.write("(Hiding " + (data.mods.size() - displayMods.size()) + " Fabric API modules)\n");
            }
            writer.write("\n");

            for (ModInfo mod : displayMods) {
                writer.write("  * " + mod.name + "\n");
                writer.write("    ID: " + mod.id + " | Version: " + mod.version + "\n");
            }

            writer.write("\n");
            writer.write("========== " + displayPacks.size() + " Resource Packs ==========\n");

            for (PackInfo pack : displayPacks) {
                writer.write("  * " + pack.name + "\n");
                writer.write("    Description: " + pack.description + "\n");
            }

            if (!modPacks.isEmpty()) {
                writer.write("\n========== " + modPacks.size() + " Mod Resource Packs ==========\n");
                for (PackInfo pack : modPacks) {
                    writer.write("  * " + pack.name + "\n");
                    writer.write("    Description: " + pack.description + "\n");
                }
            }

            writer.write("============================\n\n");

            // Empty old content means this is the first session, so no header or history is
            // written.
            if (existingContent.length() > 0) {
                // The header is skipped only when the old text itself begins with it.
                if (!existingContent.toString().startsWith("=== Previous Sessions ===")) {
                    writer.write("=== Previous Sessions ===\n\n");
                }
                writer.write(existingContent.toString());
            }

            writer.close();

            if (detailedLogging) {
                getLogger().info("Saved session data for " + playerName + " to player_logs/" + playerName + ".txt");
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Failed to save session for " + playerName, e);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand requires anticheat.command, and with no arguments the sender gets the
        // help list. Player lookups go through Bukkit.getPlayer, so only online players can be
        // inspected, even though playerData keeps reports for players who have left.
        if (!command.getName().equalsIgnoreCase("anticheat")) {
            return false;
        }

        if (!sender.hasPermission("anticheat.command")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§e=== AntiCheat Commands ===");
            sender.sendMessage("§6/anticheat reload §7- Reload configuration");
            sender.sendMessage("§6/anticheat check <player> §7- Check player's mod summary");
            sender.sendMessage("§6/anticheat checkmods <player> [page] §7- List all player's mods");
            sender.sendMessage("§6/anticheat checkpacks <player> [page] §7- List player's resource packs");
            sender.sendMessage("§6/anticheat checkmodpacks <player> [page] §7- List player's mod resource packs");
            sender.sendMessage("§6/anticheat list §7- List all players with data");
            sender.sendMessage("§6/anticheat stats §7- Show plugin statistics");
            sender.sendMessage("§6/anticheat kick <player> §7- Kick player without info");
            sender.sendMessage("§6/anticheat debug §7- Show debug information");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                // reloadConfig rereads the file before loadConfigValues copies it into fields. The
                // sweep interval scheduled in onEnable is not rescheduled by this.
                reloadConfig();
                loadConfigValues();
                sender.sendMessage("§aConfiguration reloaded!");
                logToFile("COMMAND", sender.getName() + " reloaded config");
                break;

            case "debug":
                sender.sendMessage("§e=== AntiCheat Debug Info ===");
                sender.sendMessage("§6Channel registered: §f" + CHANNEL);
                sender.sendMessage("§6Online players: §f" + Bukkit.getOnlinePlayers().size());
                sender.sendMessage("§6Players with mod data: §f" + playerData.size());
                sender.sendMessage("§6Players without info: §f" + playersWithoutModInfo.size());
                // Prints the set's own toString, for example [abc, def].
                sender.sendMessage("§6Without info list: §f" + playersWithoutModInfo);
                sender.sendMessage("§6Require mod installed: §f" + requireModInstalled);
                sender.sendMessage("§6Timeout: §f" + packetTimeoutSeconds + "s");
                sender.sendMessage("§6Hide Fabric API: §f" + hideFabricApiMods);
                break;

            case "check":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /anticheat check <player>");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage("§cPlayer not found!");
                    return true;
                }
                PlayerModData data = playerData.get(target.getName());
                if (data == null) {
                    sender.sendMessage("§eNo mod data for " + target.getName());
                    sender.sendMessage("§7Player has not sent packet yet or doesn't have the mod");
                    return true;
                }

                // The summary counts come from the filtered lists, and hidden mods are shown as a
                // separate line.
                List<ModInfo> displayMods = getDisplayMods(data.mods);
                List<PackInfo> displayPacks = getDisplayPacks(data.packs);
                List<PackInfo> modPacks = getModPacks(data.packs);

                sender.sendMessage("§e=== Mod Info for " + target.getName() + " ===");
                sender.sendMessage("§6Total Mods: §f" + displayMods.size());
                if (displayMods.size() < data.mods.size()) {
                    sender.sendMessage("§7(Hiding " + (data.mods.size() - displayMods.size()) + " Fabric API modules)");
                }
                sender.sendMessage("§6Resource Packs: §f" + displayPacks.size());
                sender.sendMessage("§6Mod Resource Packs: §f" + modPacks.size());
                sender.sendMessage("§7Use §6/anticheat checkmods " + target.getName() + "§7 to view all mods");
                sender.sendMessage("§7Use §6/anticheat checkpacks " + target.getName() + "§7 to view resource packs");
                sender.sendMessage("§7Use §6/anticheat checkmodpacks " + target.getName() + "§7 to view mod packs");
                break;

            case "checkmods":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /anticheat checkmods <player> [page]");
                    return true;
                }
                Player modTarget = Bukkit.getPlayer(args[1]);
                if (modTarget == null) {
                    sender.sendMessage("§cPlayer not found!");
                    return true;
                }
                PlayerModData modData = playerData.get(modTarget.getName());
                if (modData == null) {
                    sender.sendMessage("§eNo mod data for " + modTarget.getName());
                    return true;
                }

                int modPage = 1;
                if (args.length >= 3) {
                    try {
                        // Out-of-range page numbers are accepted here and clamped by the page
                        // renderer.
                        modPage = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid page number!");
                        return true;
                    }
                }

                displayModsPage(sender, modTarget.getName(), modData.mods, modPage);
                break;

            case "checkpacks":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /anticheat checkpacks <player> [page]");
                    return true;
                }
                Player packTarget = Bukkit.getPlayer(args[1]);
                if (packTarget == null) {
                    sender.sendMessage("§cPlayer not found!");
                    return true;
                }
                PlayerModData packData = playerData.get(packTarget.getName());
                if (packData == null) {
                    sender.sendMessage("§eNo mod data for " + packTarget.getName());
                    return true;
                }

                int packPage = 1;
                if (args.length >= 3) {
                    try {
                        packPage = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid page number!");
                        return true;
                    }
                }

                displayPacksPage(sender, packTarget.getName(), packData.packs, packPage);
                break;

            case "checkmodpacks":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /anticheat checkmodpacks <player> [page]");
                    return true;
                }
                Player modPackTarget = Bukkit.getPlayer(args[1]);
                if (modPackTarget == null) {
                    sender.sendMessage("§cPlayer not found!");
                    return true;
                }
                PlayerModData modPackData = playerData.get(modPackTarget.getName());
                if (modPackData == null) {
                    sender.sendMessage("§eNo mod data for " + modPackTarget.getName());
                    return true;
                }

                int modPackPage = 1;
                if (args.length >= 3) {
                    try {
                        modPackPage = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid page number!");
                        return true;
                    }
                }

                displayModPacksPage(sender, modPackTarget.getName(), modPackData.packs, modPackPage);
                break;

            case "list":
                sender.sendMessage("§e=== Players with Mod Data ===");
                if (playerData.isEmpty()) {
                    sender.sendMessage("§7No data available");
                } else {
                    // Iterates all stored reports, including those of players who have left.
                    for (String playerName : playerData.keySet()) {
                        PlayerModData pData = playerData.get(playerName);
                        List<ModInfo> visibleMods = getDisplayMods(pData.mods);
                        List<PackInfo> visiblePacks = getDisplayPacks(pData.packs);
                        sender.sendMessage("§6" + playerName + " §7- " +
                                visibleMods.size() + " mods, " +
                                visiblePacks.size() + " packs");
                    }
                }
                break;

            case "stats":
                sender.sendMessage("§e=== AntiCheat Statistics ===");
                sender.sendMessage("§6Total players with data: §f" + playerData.size());
                sender.sendMessage("§6Players without info: §f" + playersWithoutModInfo.size());
                sender.sendMessage("§6Banned mods in config: §f" + bannedModIds.size());
                sender.sendMessage("§6Required mods: §f" + requiredModIds.size());
                sender.sendMessage("§6Whitelist mode: §f" + whitelistMode);
                sender.sendMessage("§6Kick on banned mod: §f" + kickOnBannedMod);
                sender.sendMessage("§6Kick on missing info: §f" + kickOnMissingInfo);
                sender.sendMessage("§6Require mod installed: §f" + requireModInstalled);
                sender.sendMessage("§6Hide Fabric API mods: §f" + hideFabricApiMods);
                break;

            case "kick":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /anticheat kick <player>");
                    return true;
                }
                Player kickTarget = Bukkit.getPlayer(args[1]);
                if (kickTarget == null) {
                    sender.sendMessage("§cPlayer not found!");
                    return true;
                }
                // Only players without a stored report are kicked; for players who have sent info,
                // the sender is pointed to the normal kick command.
                if (!playerData.containsKey(kickTarget.getName())) {
                    kickTarget.kickPlayer(kickMessageNoInfo);
                    sender.sendMessage("§aKicked " + kickTarget.getName() + " for not having mod info");
                    logToFile("MANUAL_KICK", sender.getName() + " kicked " + kickTarget.getName());
                } else {
                    sender.sendMessage("§ePlayer has sent mod info, use normal kick command");
                }
                break;

            default:
                sender.sendMessage("§cUnknown subcommand! Use /anticheat for help");
        }

        return true;
    }

    /**
     * Returns the stored object itself, or null when the name has no report; its mod and pack
     * lists are the same ones held in the map.
     */
    public PlayerModData getPlayerData(String playerName) {
        return playerData.get(playerName);
    }

    /**
     * Compares the whole id, ignoring case, unlike the substring test in checkForBannedMods;
     * hidden mods count as well.
     */
    public boolean hasMod(String playerName, String modId) {
        PlayerModData data = playerData.get(playerName);
        if (data == null) return false;

        return data.mods.stream().anyMatch(mod -> mod.id.equalsIgnoreCase(modId));
    }

    /**
     * Scans every stored report, so names of players who have left can appear in the result.
     */
    public List<String> getPlayersWithMod(String modId) {
        List<String> players = new ArrayList<>();

        for (Map.Entry<String, PlayerModData> entry : playerData.entrySet()) {
            if (entry.getValue().mods.stream().anyMatch(mod -> mod.id.equalsIgnoreCase(modId))) {
                players.add(entry.getKey());
            }
        }

        return players;
    }

    /**
     * Pages the filtered mod list ten entries at a time and clamps the page into range. Example:
     * 23 visible mods give ceil(2.3) = 3 pages; page 3 shows indices 20 to 22, and a request for
     * page 7 is clamped to 3.
     */
    private void displayModsPage(CommandSender sender, String playerName, List<ModInfo> allMods, int page) {
        List<ModInfo> mods = getDisplayMods(allMods);

        int itemsPerPage = 10;
        int totalPages = (int) Math.ceil((double) mods.size() / itemsPerPage);
        // Keeps at least one page, so an empty list shows 1/1 and the clamp below never drives
        // page to 0 or startIndex below zero.
        if (totalPages == 0) totalPages = 1;

        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, mods.size());

        sender.sendMessage("§e========== §6" + mods.size() + " Mods §e==========");
        sender.sendMessage("§7Player: §f" + playerName + " §7| Page §f" + page + "§7/§f" + totalPages);
        if (mods.size() < allMods.size()) {
            sender.sendMessage("§7(Hiding " + (allMods.size() - mods.size()) + " Fabric API modules)");
        }
        sender.sendMessage("");

        for (int i = startIndex; i < endIndex; i++) {
            ModInfo mod = mods.get(i);
            sender.sendMessage("§7- §f" + mod.name);
            sender.sendMessage("  §8ID: §7" + mod.id + " §8| Version: §7" + mod.version);
        }

        sender.sendMessage("");

        // Players get clickable buttons that rerun the command with the neighbouring page number,
        // and grey text marks a direction with no page. Other senders, such as the console, get
        // plain command hints instead.
        if (sender instanceof Player player) {
            TextComponent navigation = new TextComponent();

            if (page > 1) {
                TextComponent prevPage = new TextComponent("§a[◄ Previous]");
                prevPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkmods " + playerName + " " + (page - 1)));
                prevPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page - 1)).create()));
                navigation.addExtra(prevPage);
            } else {
                navigation.addExtra("§8[◄ Previous]");
            }

            navigation.addExtra("  ");

            if (page < totalPages) {
                TextComponent nextPage = new TextComponent("§a[Next ►]");
                nextPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkmods " + playerName + " " + (page + 1)));
                nextPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page + 1)).create()));
                navigation.addExtra(nextPage);
            } else {
                navigation.addExtra("§8[Next ►]");
            }

            player.spigot().sendMessage(navigation);
        } else {
            String nav = "";
            if (page > 1) {
                nav += "[Previous: /anticheat checkmods " + playerName + " " + (page - 1) + "] ";
            }
            if (page < totalPages) {
                nav += "[Next: /anticheat checkmods " + playerName + " " + (page + 1) + "]";
            }
            if (!nav.isEmpty()) {
                sender.sendMessage(nav);
            }
        }

        sender.sendMessage("§e============================");
    }

    /**
     * Same paging as displayModsPage, over the packs that are not mod packs. When the list is
     * empty it prints a notice and skips navigation for every sender.
     */
    private void displayPacksPage(CommandSender sender, String playerName, List<PackInfo> allPacks, int page) {
        List<PackInfo> packs = getDisplayPacks(allPacks);

        int itemsPerPage = 10;
        int totalPages = (int) Math.ceil((double) packs.size() / itemsPerPage);
        if (totalPages == 0) totalPages = 1;

        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, packs.size());

        sender.sendMessage("§e========== §6" + packs.size() + " Resource Packs §e==========");
        sender.sendMessage("§7Player: §f" + playerName + " §7| Page §f" + page + "§7/§f" + totalPages);
        sender.sendMessage("§7(Use /anticheat checkmodpacks for mod resource packs)");
        sender.sendMessage("");

        if (packs.isEmpty()) {
            sender.sendMessage("§7No resource packs installed");
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                PackInfo pack = packs.get(i);
                sender.sendMessage("§7- §f" + pack.name);
                sender.sendMessage("  §8Description: §7" + pack.description);
            }
        }

        sender.sendMessage("");

        if (sender instanceof Player player && !packs.isEmpty()) {
            TextComponent navigation = new TextComponent();

            if (page > 1) {
                TextComponent prevPage = new TextComponent("§a[◄ Previous]");
                prevPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkpacks " + playerName + " " + (page - 1)));
                prevPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page - 1)).create()));
                navigation.addExtra(prevPage);
            } else {
                navigation.addExtra("§8[◄ Previous]");
            }

            navigation.addExtra("  ");

            if (page < totalPages) {
                TextComponent nextPage = new TextComponent("§a[Next ►]");
                nextPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkpacks " + playerName + " " + (page + 1)));
                nextPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page + 1)).create()));
                navigation.addExtra(nextPage);
            } else {
                navigation.addExtra("§8[Next ►]");
            }

            player.spigot().sendMessage(navigation);
        } else if (!packs.isEmpty()) {
            String nav = "";
            if (page > 1) {
                nav += "[Previous: /anticheat checkpacks " + playerName + " " + (page - 1) + "] ";
            }
            if (page < totalPages) {
                nav += "[Next: /anticheat checkpacks " + playerName + " " + (page + 1) + "]";
            }
            if (!nav.isEmpty()) {
                sender.sendMessage(nav);
            }
        }

        sender.sendMessage("§e============================");
    }

    /**
     * Pages the output of getModPacks, which is empty whenever hiding is off, so with the flag off
     * this view always reports none.
     */
    private void displayModPacksPage(CommandSender sender, String playerName, List<PackInfo> allPacks, int page) {
        List<PackInfo> packs = getModPacks(allPacks);

        int itemsPerPage = 10;
        int totalPages = (int) Math.ceil((double) packs.size() / itemsPerPage);
        if (totalPages == 0) totalPages = 1;

        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, packs.size());

        sender.sendMessage("§e========== §6" + packs.size() + " Mod Resource Packs §e==========");
        sender.sendMessage("§7Player: §f" + playerName + " §7| Page §f" + page + "§7/§f" + totalPages);
        sender.sendMessage("§7(Resource packs from mods like Fabric API)");
        sender.sendMessage("");

        if (packs.isEmpty()) {
            sender.sendMessage("§7No mod resource packs installed");
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                PackInfo pack = packs.get(i);
                sender.sendMessage("§7- §f" + pack.name);
                sender.sendMessage("  §8Description: §7" + pack.description);
            }
        }

        sender.sendMessage("");

        if (sender instanceof Player player && !packs.isEmpty()) {
            TextComponent navigation = new TextComponent();

            if (page > 1) {
                TextComponent prevPage = new TextComponent("§a[◄ Previous]");
                prevPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkmodpacks " + playerName + " " + (page - 1)));
                prevPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page - 1)).create()));
                navigation.addExtra(prevPage);
            } else {
                navigation.addExtra("§8[◄ Previous]");
            }

            navigation.addExtra("  ");

            if (page < totalPages) {
                TextComponent nextPage = new TextComponent("§a[Next ►]");
                nextPage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/anticheat checkmodpacks " + playerName + " " + (page + 1)));
                nextPage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view page " + (page + 1)).create()));
                navigation.addExtra(nextPage);
            } else {
                navigation.addExtra("§8[Next ►]");
            }

            player.spigot().sendMessage(navigation);
        } else if (!packs.isEmpty()) {
            String nav = "";
            if (page > 1) {
                nav += "[Previous: /anticheat checkmodpacks " + playerName + " " + (page - 1) + "] ";
            }
            if (page < totalPages) {
                nav += "[Next: /anticheat checkmodpacks " + playerName + " " + (page + 1) + "]";
            }
            if (!nav.isEmpty()) {
                sender.sendMessage(nav);
            }
        }

        sender.sendMessage("§e============================");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes subcommands by case-insensitive prefix. The second
        // completes online player names for subcommands that take a player. The third offers fixed
        // page numbers 1 to 5 without filtering. Returning null leaves completion to the server's
        // default behaviour.
        if (!command.getName().equalsIgnoreCase("anticheat")) {
            return null;
        }

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("reload");
            completions.add("check");
            completions.add("checkmods");
            completions.add("checkpacks");
            completions.add("checkmodpacks");
            completions.add("list");
            completions.add("stats");
            completions.add("kick");
            completions.add("debug");
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("check") || subCommand.equals("checkmods") ||
                    subCommand.equals("checkpacks") || subCommand.equals("checkmodpacks") ||
                    subCommand.equals("kick")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
                return completions.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("checkmods") || subCommand.equals("checkpacks") ||
                    subCommand.equals("checkmodpacks")) {
                for (int i = 1; i <= 5; i++) {
                    completions.add(String.valueOf(i));
                }
                return completions;
            }
        }

        return null;
    }

    /**
     * Immutable record of one packet entry. The id drives every rule check, and the name is what
     * messages show.
     */
    public static class ModInfo {
        public final String id;
        public final String name;
        public final String version;

        ModInfo(String id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }
    }

    /**
     * The name is matched against hiddenModPrefixes to separate mod packs from ordinary ones.
     */
    public static class PackInfo {
        public final String name;
        public final String description;

        PackInfo(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Keeps the lists it is given without copying them, plus the receipt time in epoch
     * milliseconds used for file timestamps.
     */
    public static class PlayerModData {
        public final List<ModInfo> mods;
        public final List<PackInfo> packs;
        public final long timestamp;

        PlayerModData(List<ModInfo> mods, List<PackInfo> packs) {
            this.mods = mods;
            this.packs = packs;
            // Set at construction, which happens right after parsing, so it records when the
            // packet arrived.
            this.timestamp = System.currentTimeMillis();
        }

        public List<ModInfo> getMods() {
            return mods;
        }

        public List<PackInfo> getPacks() {
            return packs;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
