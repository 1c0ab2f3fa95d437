/*
 * Action with no data; ActionDispatcher handles it by closing the player's inventory.
 */
package org.evromex.mituvamenu;

public record CloseMenuAction() implements MenuAction {
}
