// Stand-in for the Bukkit API (org.bukkit.SoundCategory).
package org.bukkit;

public enum SoundCategory {
    MASTER,
    PLAYERS
}
