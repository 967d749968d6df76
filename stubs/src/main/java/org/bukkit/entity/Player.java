// Stand-in for the Bukkit/Spigot server: an online player; what it receives is printed and kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * hasPermission lets the set only grant a permission; Bukkit attachments can also set a permission
 * to false, which overrides its default, and this stub has no way to do that.
 */
public class Player extends CommandSender {

    private final Server server;
    private final boolean op;
    private final Set<String> permissions;
    private boolean online = true;
    public String kickReason;
    public final List<BaseComponent> components = new ArrayList<>();

    public Player(Server server, String name, boolean op, Set<String> permissions) {
        super(name);
        this.server = server;
        this.op = op;
        this.permissions = permissions;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) {
            return true;
        }
        switch (server.getPermissionDefault(permission)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            super.sendMessage(message);
        }
    }

    public void kickPlayer(String reason) {
        if (!online) {
            return;
        }
        kickReason = reason;
        System.out.println(getName() + " was kicked: " + reason.replaceAll("§.", ""));
        server.quit(getName());
    }

    public void setOffline() {
        online = false;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(BaseComponent component) {
            components.add(component);
            Player.this.sendMessage(component.toPlainText());
        }
    }
}
