// Stand-in for the Bukkit/Paper API (org.bukkit.entity.Player): the members the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity {
    Location getLocation();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);

    EntityScheduler getScheduler();
}
