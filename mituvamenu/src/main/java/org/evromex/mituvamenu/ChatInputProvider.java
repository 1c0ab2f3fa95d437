/*
 * Collects the answer to an InputAction from the player's next chat message. begin stores one
 * session per player, sends the prompt and cancel hint, and schedules a timeout. onChat suppresses
 * the chat message of a player who has a session and passes the trimmed text to accept on the
 * player's scheduler. accept then handles "cancel", validates the text and either re-prompts or
 * hands the completion action a context carrying {input}. Both maps are keyed by player UUID and
 * are touched from the async chat thread and from scheduled tasks, so each step re-checks that the
 * session it holds is still current.
 */
package org.evromex.mituvamenu;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChatInputProvider implements InputProvider, Listener {

    private final EasyScheduler scheduler;
    /**
     * Concurrent maps because onChat reads them on the asynchronous chat thread.
     */
    private final Map<UUID, InputSession> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, TimeoutRegistration> timeouts = new ConcurrentHashMap<>();
    private final BiConsumer<ActionContext, MenuAction> completion;
    private final TextRenderer textRenderer;
    /**
     * Volatile so a manager swapped through setLanguageManager is seen by tasks running on other
     * threads.
     */
    private volatile LanguageManager languageManager;

    public ChatInputProvider(
            @NotNull EasyScheduler scheduler,
            @NotNull LanguageManager languageManager,
            @NotNull TextRenderer textRenderer,
            @NotNull BiConsumer<ActionContext, MenuAction> completion
    ) {
        this.scheduler = scheduler;
        this.languageManager = languageManager;
        this.textRenderer = textRenderer;
        this.completion = completion;
    }

    public void setLanguageManager(@NotNull LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    @Override
    public void begin(@NotNull ActionContext context, @NotNull InputAction action) {
        Player player = context.player();
        // Clears any earlier session and its timer first, so a player has at most one pending
        // input.
        cancel(player.getUniqueId());
        InputSession session = new InputSession(context, action, Instant.now().plus(action.timeout()));
        UUID playerId = player.getUniqueId();
        sessions.put(playerId, session);

        player.sendMessage(context.resolveDisplay(action.prompt(), textRenderer));
        player.sendMessage(ChatColor.GRAY + languageManager.getMessage("input.cancel-hint"));
        // Registers the session before scheduling, with no handle yet, so a cancel or accept that
        // runs meanwhile can remove the entry and the compute below can notice it.
        timeouts.put(playerId, new TimeoutRegistration(session, null));
        ScheduledHandle handle = scheduler.runLaterForPlayer(
                player,
                action.timeout().toSeconds() * 20L,
                () -> timeout(player, session)
        );
        // Attaches the handle only if the entry still belongs to this session; otherwise the
        // session was cancelled or replaced meanwhile, so the new timer is cancelled and the
        // current entry kept.
        timeouts.compute(playerId, (ignored, current) -> {
            if (current != null && current.session() == session) {
                return new TimeoutRegistration(session, handle);
            }
            handle.cancel();
            return current;
        });
    }

    @EventHandler
    public void onChat(@NotNull AsyncPlayerChatEvent event) {
        InputSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }
        // Cancelling the event keeps the answer from being broadcast as normal chat.
        event.setCancelled(true);
        String input = event.getMessage().trim();
        scheduler.runForPlayer(event.getPlayer(), () -> accept(event.getPlayer(), session, input));
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent event) {
        cancel(event.getPlayer().getUniqueId());
    }

    private void accept(Player player, InputSession session, String input) {
        // The two-argument remove succeeds only while the captured session is still mapped, so
        // input arriving after a timeout, cancel or new begin is ignored.
        if (!sessions.remove(player.getUniqueId(), session)) {
            return;
        }
        cancelTimeout(player.getUniqueId());
        // Checked before validation, so "cancel" in any letter case ends even a numeric prompt.
        if ("cancel".equalsIgnoreCase(input)) {
            player.sendMessage(ChatColor.YELLOW + languageManager.getMessage("input.cancelled"));
            return;
        }

        String error = validate(session.action(), input);
        if (error != null) {
            player.sendMessage(ChatColor.RED + error);
            // Re-prompting through begin resends the prompt and starts a new full timeout.
            begin(session.context(), session.action());
            return;
        }
        // The typed text becomes the variable named input, so {input} in the completion action's
        // templates resolves to it.
        completion.accept(session.context().withVariable("input", input), session.action().completionAction());
    }

    private String validate(InputAction action, String input) {
        if (input.isEmpty()) {
            return languageManager.getMessage("input.empty");
        }
        if (action.inputType() == InputType.STRING) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(input);
            // For example, "5.00" strips to scale 0 and is accepted, while "5.5" keeps scale 1 and
            // is rejected.
            if (action.inputType() == InputType.INTEGER && number.stripTrailingZeros().scale() > 0) {
                return languageManager.getMessage("input.integer-required");
            }
            // Bounds are inclusive, and a null min or max leaves that side unbounded.
            if (action.min() != null && number.compareTo(action.min()) < 0) {
                return languageManager.getMessage("input.below-minimum", action.min());
            }
            if (action.max() != null && number.compareTo(action.max()) > 0) {
                return languageManager.getMessage("input.above-maximum", action.max());
            }
            return null;
        } catch (NumberFormatException ex) {
            return languageManager.getMessage(action.inputType() == InputType.INTEGER
                    ? "input.integer-required"
                    : "input.decimal-required");
        }
    }

    private void timeout(Player player, InputSession expected) {
        UUID playerId = player.getUniqueId();
        if (!sessions.remove(playerId, expected)) {
            return;
        }
        TimeoutRegistration registration = timeouts.get(playerId);
        // Removes the timeout entry only if it still belongs to the expired session, so a
        // registration made by a later begin survives.
        if (registration != null && registration.session() == expected) {
            timeouts.remove(playerId, registration);
        }
        player.sendMessage(ChatColor.RED + languageManager.getMessage("input.timeout"));
    }

    @Override
    public void cancel(@NotNull UUID playerId) {
        // Also called on quit and from begin; it sends no message.
        sessions.remove(playerId);
        cancelTimeout(playerId);
    }

    private void cancelTimeout(UUID playerId) {
        TimeoutRegistration registration = timeouts.remove(playerId);
        if (registration != null && registration.handle() != null) {
            registration.handle().cancel();
        }
    }

    @Override
    public void clear() {
        sessions.clear();
        // Cancels every pending timer before dropping the registrations.
        timeouts.values().forEach(registration -> {
            if (registration.handle() != null) {
                registration.handle().cancel();
            }
        });
        timeouts.clear();
    }

    /**
     * The handle is null between registration and scheduling in begin.
     */
    private record TimeoutRegistration(InputSession session, @Nullable ScheduledHandle handle) {
    }
}
