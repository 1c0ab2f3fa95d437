// Stand-in for the server's plug-in loader (org.bukkit.plugin.java.JavaPluginLoader): creates a plug-in
// from the plugin.yml that its class loader holds, and enables and disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public final class JavaPluginLoader {
    private final Server server;
    private final File pluginsFolder;
    private final Logger serverLogger;

    public JavaPluginLoader(Server server, File pluginsFolder, Logger serverLogger) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.serverLogger = serverLogger;
    }

    /** Instantiates the main class that plugin.yml names; its commands come from plugin.yml's commands. */
    public JavaPlugin load(ClassLoader classLoader) throws ReflectiveOperationException, java.io.IOException {
        URL descriptionFile = classLoader.getResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException("No plugin.yml found");
        }
        YamlConfiguration description;
        try (InputStreamReader reader = new InputStreamReader(descriptionFile.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        // A plugin.yml without name or main is not rejected here, which gives a null name or a
        // failing Class.forName; Bukkit refuses a plugin.yml that lacks name, version or main.
        String name = description.getString("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                String label = String.valueOf(command).toLowerCase(Locale.ROOT);
                commands.put(label, new PluginCommand(label, description.getString("commands." + command + ".usage", "")));
            }
        }
        JavaPlugin plugin = Class.forName(description.getString("main"), true, classLoader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(serverLogger);
        plugin.init(server, name, new File(pluginsFolder, name), classLoader, logger, commands);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
