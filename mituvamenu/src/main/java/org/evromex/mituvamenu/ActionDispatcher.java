/*
 * Runs the actions of a clicked menu item on the player's scheduler. dispatch builds a fresh
 * context, plays the item's sound if set, and executes each action in list order through
 * executeNow. It then closes the inventory only when the close policy is ALWAYS and the player
 * still has this session's menu open. dispatchCompletion runs one action later with an existing
 * context, as the input provider does after valid input. bind must be called before any open-menu
 * or input action runs, because both use fields that are null until then.
 */
package org.evromex.mituvamenu;

import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class ActionDispatcher {

    private final EasyMenuMain plugin;
    private final EasyScheduler scheduler;
    private final PlaceholderResolver placeholders;
    /**
     * Set by bind rather than the constructor; stays null until bind is called.
     */
    private MenuEngine menuEngine;
    private InputSessionManager inputSessions;

    public ActionDispatcher(
            @NotNull EasyMenuMain plugin,
            @NotNull EasyScheduler scheduler,
            @NotNull PlaceholderResolver placeholders
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.placeholders = placeholders;
    }

    public void bind(@NotNull MenuEngine menuEngine, @NotNull InputSessionManager inputSessions) {
        this.menuEngine = menuEngine;
        this.inputSessions = inputSessions;
    }

    public void dispatch(
            @NotNull Player player,
            @NotNull MenuItemDefinition item,
            @NotNull MenuSession session
    ) {
        // Everything happens inside the scheduled task, so dispatch returns before any action has
        // run.
        scheduler.runForPlayer(player, () -> {
            try {
                ActionContext context = new ActionContext(player, session, placeholders);

                if (item.getSound() != null) {
                    player.playSound(player.getLocation(), item.getSound(), SoundCategory.PLAYERS, 1.0F, 1.0F);
                }

                // A RuntimeException from one action skips the remaining actions and the close
                // step and is handled by the catch below.
                for (MenuAction action : item.getActions()) {
                    executeNow(context, action);
                }

                // An OpenMenuAction may already have replaced the view with another menu; checking
                // the session id keeps that new menu from being closed.
                if (item.getClosePolicy() == ClosePolicy.ALWAYS && sameSession(player, session)) {
                    player.closeInventory();
                }
            } catch (RuntimeException ex) {
                player.sendMessage(ChatColor.RED + plugin.getLanguageManager().getMessage("menu.execution-error"));
                plugin.getLogger().log(Level.SEVERE, "[" + session.getMenuId() + "] action execution failed", ex);
            }
        });
    }

    public void dispatchCompletion(@NotNull ActionContext context, @NotNull MenuAction action) {
        // Unlike dispatch, this task has no catch, so a failing completion action is not reported
        // to the player.
        scheduler.runForPlayer(context.player(), () -> executeNow(context, action));
    }

    private void executeNow(ActionContext context, MenuAction action) {
        Player player = context.player();
        // An action type matched by none of these branches does nothing.
        if (action instanceof PlayerCommandAction command) {
            player.performCommand(context.resolve(command.command()));
        } else if (action instanceof OpenMenuAction open) {
            player.closeInventory();
            menuEngine.open(player, open.menuId());
        } else if (action instanceof CloseMenuAction) {
            player.closeInventory();
        } else if (action instanceof MessageAction message) {
            player.sendMessage(context.resolveDisplay(message.message(), plugin.getPlatform().textRenderer()));
        } else if (action instanceof InputAction input) {
            player.closeInventory();
            inputSessions.begin(context, input);
        }
    }

    private boolean sameSession(Player player, MenuSession expected) {
        // False when the top inventory's holder is not an EasyMenuInventoryHolder, for example
        // after the menu was closed.
        return player.getOpenInventory().getTopInventory().getHolder() instanceof EasyMenuInventoryHolder holder
                && holder.sessionId().equals(expected.getSessionId());
    }
}
