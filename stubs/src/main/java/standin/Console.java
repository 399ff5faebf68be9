// Part of the stand-in for Paper's server (not Paper): a console to try a plug-in by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Usage: Console &lt;plug-in jar&gt; [player name]. Starts a server in the current folder with the player at
 * 0.5 64 0.5, ticks 20 times a second and runs the lines read from standard input on the tick thread:
 * /&lt;command&gt;, tab &lt;partial command&gt;, tp &lt;x&gt; &lt;y&gt; &lt;z&gt; [yaw pitch], players, reload, interact &lt;name&gt;,
 * hit &lt;name&gt; [damage], drop &lt;MATERIAL&gt; [amount], click &lt;slot&gt; [MATERIAL [amount]], close, stop (or end of input).
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("Usage: standin.Console <plug-in jar> [player name]");
            return;
        }
        StandInServer server = StandInServer.start(new File("."));
        server.echo(System.out);
        server.loadPlugin(new File(args[0]));
        StandInPlayer player = server.addPlayer(args.length > 1 ? args[1] : "Steve", 0.5, 64, 0.5);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread ticker = new Thread(() -> run(server, player, lines), "server-tick");
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            lines.add(line);
        }
        lines.add("stop");
        ticker.join();
    }

    private static void run(StandInServer server, StandInPlayer player, BlockingQueue<String> lines) {
        long next = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    handle(server, player, line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    private static void handle(StandInServer server, StandInPlayer player, String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "tab" -> {
                String partial = line.stripLeading().substring(3).replaceFirst("^ ", "");
                System.out.println("tab: " + String.join(", ", player.tabComplete(partial)));
            }
            case "tp" -> player.teleport(new Location(player.getWorld(), number(words, 1), number(words, 2),
                    number(words, 3), (float) number(words, 4, 0), (float) number(words, 5, 0)));
            case "players" -> {
                System.out.println("online: " + String.join(", ", server.getOnlinePlayers().stream().map(p -> p.getName()).toList()));
                System.out.println("fake: " + String.join(", ", server.getServer().getPlayerList().getPlayers().stream()
                        .map(fake -> fake.getGameProfile().getName()).toList()));
            }
            case "reload" -> server.reload();
            case "interact" -> player.interact(named(server, words));
            case "hit" -> player.hit(named(server, words), number(words, 2, 1));
            case "drop" -> ((StandInWorld) player.getWorld()).dropItem(player.getLocation(), item(words, 1));
            case "click" -> {
                player.click((int) number(words, 1), words.length > 2 ? item(words, 2) : null);
                Inventory screen = player.getOpenInventory();
                if (screen instanceof StandInInventory shown) {
                    shown.describe().forEach(System.out::println);
                }
            }
            case "close" -> player.closeInventory();
            default -> {
                if (line.trim().startsWith("/")) {
                    player.chat(line.trim());
                } else {
                    System.out.println("Commands: /<command>, tab, tp, players, reload, interact, hit, drop, click, close, stop");
                }
            }
        }
    }

    private static Entity named(StandInServer server, String[] words) {
        Entity entity = words.length > 1 ? server.entityNamed(words[1]) : null;
        if (entity == null) {
            throw new IllegalArgumentException("no entity named " + (words.length > 1 ? words[1] : "(none given)"));
        }
        return entity;
    }

    private static ItemStack item(String[] words, int at) {
        return new ItemStack(Material.valueOf(words[at].toUpperCase()), (int) number(words, at + 1, 1));
    }

    private static double number(String[] words, int at) {
        if (at >= words.length) {
            throw new IllegalArgumentException("a number is missing");
        }
        return Double.parseDouble(words[at]);
    }

    private static double number(String[] words, int at, double fallback) {
        return at < words.length ? Double.parseDouble(words[at]) : fallback;
    }
}
