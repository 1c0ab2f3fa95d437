// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions).
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    /** When true, saving writes every default value that the configuration lacks. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
