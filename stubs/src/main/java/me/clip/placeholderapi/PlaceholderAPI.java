// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): fills the player placeholders it knows.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Replaces %player_name% with the player's name; other placeholders stay as written. */
    public static String setPlaceholders(Player player, String text) {
        // The real PlaceholderAPI fills every registered placeholder.
        return text.replace("%player_name%", player.getName());
    }
}
