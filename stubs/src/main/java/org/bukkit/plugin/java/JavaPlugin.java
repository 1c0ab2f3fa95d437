// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): a plug-in with its data folder,
// bundled resources, config.yml and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    final void init(Server server, String name, File dataFolder, ClassLoader classLoader, Logger logger,
                    Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.commands = commands;
    }

    final void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (value) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** plugins/&lt;name from plugin.yml&gt;; not created until the plug-in writes to it. */
    public final File getDataFolder() {
        return dataFolder;
    }

    /** A file bundled with the plug-in, or null. */
    public final InputStream getResource(String path) {
        URL url = classLoader.getResource(path);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public final PluginCommand getCommand(String command) {
        // Only the lowercased name declared under commands is found; Bukkit's getCommand also
        // finds aliases and the plugin:command form.
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    /** Saves the bundled config.yml to the data folder unless it is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream resource = getResource("config.yml")) {
            // Without a bundled config.yml this does nothing; Bukkit's saveDefaultConfig goes
            // through saveResource, which throws IllegalArgumentException for a missing resource.
            if (resource != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(resource, target.toPath());
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config.yml", ex);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not read the bundled config.yml", ex);
        }
        config = fresh;
    }
}
