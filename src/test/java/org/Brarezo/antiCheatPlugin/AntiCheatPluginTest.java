package org.Brarezo.antiCheatPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiCheatPluginTest {

    private static final String CHANNEL = "anticheatsmp:client_info";

    @TempDir
    Path plugins;

    private final Server server = new Server();

    @Test
    void loadsFromPluginYmlWritesDefaultConfigAndRegistersChannelAndCommand() throws Exception {
        AntiCheatPlugin plugin = (AntiCheatPlugin) server.load(plugins.toFile());

        File config = plugins.resolve("AntiCheatPlugin/config.yml").toFile();
        assertEquals(config, new File(plugin.getDataFolder(), "config.yml"));
        assertTrue(Files.readString(config.toPath()).contains("banned-mods:"));
        assertEquals(8, plugin.getConfig().getStringList("security.banned-mods").size());
        assertEquals(Set.of(CHANNEL), server.getMessenger().getIncomingChannels());
        assertEquals(Set.of(CHANNEL), server.getMessenger().getOutgoingChannels());
        assertNotNull(server.getCommand("anticheat"));

        server.disable();
        assertTrue(server.getMessenger().getIncomingChannels().isEmpty());
        assertFalse(server.getMessenger().getOutgoingChannels().contains(CHANNEL));
    }
}
