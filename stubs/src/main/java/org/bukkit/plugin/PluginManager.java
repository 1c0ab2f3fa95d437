// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each @EventHandler method of the listener for events of its parameter type. */
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
