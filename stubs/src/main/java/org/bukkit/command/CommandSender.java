// Stand-in for the Bukkit/Spigot server: whoever sends commands and receives messages; this one is the console.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {

    private final String name;
    public final List<String> received = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
    }
}
