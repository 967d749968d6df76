// Stand-in for the Bukkit/Spigot server: the plug-in message channels and their listeners.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {

    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, key -> new ArrayList<>()).add(listener);
    }

    /**
     * This ignores plugin and drops every listener on the channel; Bukkit removes only the given
     * plug-in's registration.
     */
    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel) {
        incoming.remove(channel);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.remove(channel);
    }

    public Set<String> getIncomingChannels() {
        return incoming.keySet();
    }

    public Set<String> getOutgoingChannels() {
        return outgoing;
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, List.of())) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
