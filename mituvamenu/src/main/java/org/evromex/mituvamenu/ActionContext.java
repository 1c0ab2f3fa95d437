/*
 * Carries the player, menu session, placeholder resolver and extra variables for a running action,
 * and expands text templates against them. Built-in tokens {player}, {menu} and {session} are
 * replaced before the placeholder resolver runs, so their values pass through it. Entries in the
 * variable map are replaced last, after placeholder resolution and, for display text, after
 * rendering. As a result, values such as chat input are inserted verbatim and are not resolved or
 * formatted. withVariable never changes this context; it returns a new one with the variable
 * added.
 */
package org.evromex.mituvamenu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public record ActionContext(
        @NotNull Player player,
        @NotNull MenuSession session,
        @NotNull PlaceholderResolver placeholders,
        @NotNull Map<String, String> variables
) {

    public ActionContext {
        player = Objects.requireNonNull(player, "player");
        session = Objects.requireNonNull(session, "session");
        placeholders = Objects.requireNonNull(placeholders, "placeholders");
        // Map.copyOf stores an unmodifiable copy, so callers cannot change the variables
        // afterwards; a null map, key or value throws NullPointerException here.
        variables = Map.copyOf(variables);
    }

    public ActionContext(@NotNull Player player, @NotNull MenuSession session, @NotNull PlaceholderResolver placeholders) {
        this(player, session, placeholders, Map.of());
    }

    @NotNull
    public String resolve(@NotNull String template) {
        return replaceLateVariables(placeholders.resolve(
                player,
                replaceTrustedVariables(template)
        ));
    }

    @NotNull
    public String resolveDisplay(@NotNull String template, @NotNull TextRenderer textRenderer) {
        // Rendering happens before the late variables are substituted, so a variable value is
        // never interpreted by the text renderer.
        String formatted = textRenderer.renderLegacy(placeholders.resolve(
                player,
                replaceTrustedVariables(template)
        ));
        return replaceLateVariables(formatted);
    }

    @NotNull
    private String replaceTrustedVariables(@NotNull String template) {
        return template
                .replace("{player}", player.getName())
                .replace("{menu}", session.getMenuId())
                .replace("{session}", session.getSessionId().toString());
    }

    @NotNull
    private String replaceLateVariables(@NotNull String template) {
        String resolved = template;
        // Each entry is applied to the result of the previous one, so a value containing another
        // variable's {name} may be expanded too; the iteration order of a Map.copyOf map is
        // unspecified.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            resolved = resolved.replace("{" + variable.getKey() + "}", variable.getValue());
        }
        return resolved;
    }

    @NotNull
    public ActionContext withVariable(@NotNull String name, @NotNull String value) {
        // Copies into a mutable map so put can add or overwrite the name; the canonical
        // constructor then copies it again into an unmodifiable map.
        Map<String, String> expanded = new LinkedHashMap<>(variables);
        expanded.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value"));
        return new ActionContext(player, session, placeholders, expanded);
    }
}
