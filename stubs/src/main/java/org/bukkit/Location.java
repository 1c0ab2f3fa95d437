// Stand-in for the Bukkit API (org.bukkit.Location): a position in the world.
package org.bukkit;

/**
 * Bukkit's Location also carries a world, yaw and pitch.
 */
public record Location(double x, double y, double z) {
}
