// Stand-in for the Bukkit/Spigot server: a command declared in plugin.yml, with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name, CommandExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // A null becomes an empty list here, whereas Bukkit's PluginCommand falls back to online
        // player names.
        List<String> completions = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
