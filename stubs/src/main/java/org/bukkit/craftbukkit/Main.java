// Stand-in for the Bukkit/Spigot server: the start. Loads the plug-in into plugins/, runs 20 ticks a second
// and reads lines from standard input (see README.md) on the same thread as the ticks.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        mainThread.submit(() -> server.load(new File("plugins"))).get();
        mainThread.scheduleAtFixedRate(() -> run(() -> server.tick(1)), 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String command = line.stripLeading();
            if (!command.isBlank()) {
                mainThread.submit(() -> run(() -> handle(server, command))).get();
            }
        }
        mainThread.submit(server::disable).get();
        mainThread.shutdownNow();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void handle(Server server, String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> {
                boolean op = words.length > 2 && words[2].equals("op");
                server.join(words[1], op, Arrays.copyOfRange(words, op ? 3 : 2, words.length));
            }
            case "quit" -> server.quit(words[1]);
            case "send", "as" -> {
                Player player = server.getPlayer(words[1]);
                if (player == null) {
                    System.out.println("No player online named " + words[1]);
                } else if (words[0].equals("send")) {
                    server.getMessenger().dispatchIncomingMessage(player, "anticheatsmp:client_info", HexFormat.of().parseHex(words[2]));
                } else {
                    server.dispatchCommand(player, line.split(" +", 3)[2]);
                }
            }
            case "tab" -> System.out.println(server.tabComplete(server.getConsoleSender(), line.substring(4)));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }
}
