package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInServer;

/** Runs EasyMenu in the stand-in server on a temporary folder, loaded from the test class path by its plugin.yml. */
abstract class ServerHarness {
    /**
     * Injected fresh for each test method, so files written by one test never reach another.
     */
    @TempDir
    Path root;
    StandInServer server;
    EasyMenuMain plugin;

    /**
     * Paper without PlaceholderAPI, the setup most tests use.
     */
    EasyMenuMain start() {
        return start("Paper", false);
    }

    EasyMenuMain start(String platform, boolean placeholderApi) {
        // The line consumer drops each line; logged() reads server.log() instead.
        server = new StandInServer(root.toFile(), platform, placeholderApi, line -> { });
        try {
            // The test class loader is what makes the plugin.yml on the test class path visible.
            plugin = (EasyMenuMain) server.enable(ServerHarness.class.getClassLoader());
        } catch (Exception ex) {
            // Any failure, a wrong cast included, becomes unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(ex);
        }
        // Advances ten ticks so that tasks the plug-in schedules while enabling have a chance to
        // run before the test goes on.
        server.ticks(10);
        return plugin;
    }

    @AfterEach
    void stopServer() {
        // A test that never called start leaves server null.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    Path data(String path) {
        // Paths resolve inside the plug-in's data folder; files outside it, such as the legacy
        // folder, go through writeAt with a path built from root.
        return root.resolve("plugins/EasyMenu").resolve(path);
    }

    void write(String path, String text) {
        writeAt(data(path), text);
    }

    static void writeAt(Path file, String text) {
        try {
            // Parent folders are created first, so nested paths such as sub/a/b/deep.yml work; an
            // existing file is overwritten.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The menu the player sees, once it has opened. */
    StandInInventory menu(StandInPlayer player) {
        // Fails with "no menu opened" when server.await gives false.
        assertTrue(server.await(() -> player.view() != null), "no menu opened");
        return player.view().top();
    }

    void awaitTitle(StandInPlayer player, String title) {
        // The title must match exactly, colour codes included, so callers pass it through color.
        assertTrue(server.await(() -> player.view() != null && player.view().top().title().equals(title)), title);
    }

    void awaitMessage(StandInPlayer player, String message) {
        // The failure message lists every message the player got, built only when the check fails.
        assertTrue(server.await(() -> player.messages().contains(message)), () -> player.messages().toString());
    }

    void awaitCommand(StandInPlayer player, String command) {
        assertTrue(server.await(() -> player.commands().contains(command)), () -> player.commands().toString());
    }

    boolean logged(String text) {
        // A substring of any line counts, so prefixes such as "[main] " can be matched without the
        // rest of the line.
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
