package com.albemex.plugin;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInMannequin;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder, loads RPP from target/classes through its
 * plugin.yml as the server does, and puts Steve in the world at 0.5 64 0.5.
 */
abstract class ServerTest {
    @TempDir
    File folder;
    StandInServer server;
    StandInPlayer steve;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(folder);
        server.loadPlugin(new File("target/classes"));
        steve = server.addPlayer("Steve", 0.5, 64, 0.5);
        server.tick();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Steve runs the command line; returns what he was sent for it. */
    List<String> run(String line) {
        int before = steve.messages().size();
        steve.chat(line);
        List<String> all = steve.messages();
        return all.subList(before, all.size());
    }

    StandInMannequin bot(String name) {
        return (StandInMannequin) server.entityNamed(name);
    }

    /** Spawns the bots and lets the skin lookups and fake joins finish. */
    void spawn(int amount) {
        run("/rpp spawn " + amount);
        server.tick(2);
    }

    File file(String name) {
        return new File(folder, "plugins/RPP/" + name);
    }

    /** Flips one setting through the settings screen. */
    void toggle(int slot) {
        run("/rpp settings");
        steve.click(slot, null);
        steve.closeInventory();
    }

    List<Mannequin> mannequins() {
        return server.world().getEntities().stream()
                .filter(e -> e instanceof Mannequin && e.isValid())
                .map(e -> (Mannequin) e)
                .collect(Collectors.toList());
    }
}
