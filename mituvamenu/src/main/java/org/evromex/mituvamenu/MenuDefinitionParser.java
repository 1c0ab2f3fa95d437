/*
 * Turns one loaded YAML menu file into a MenuParseResult. parseResult reads the top-level keys,
 * replacing a bad background or size with its default and an unknown open sound with none, each
 * with a warning. It then hands each menu-items entry to parseItem, which turns the location into
 * a slot, checks the material, and builds the action list through parseCommand, parseAction and
 * parseInput. An item with a bad required part is dropped with an error, while the rest of the
 * menu still loads. Warnings and errors are logged with the menu id and also returned with the
 * definition.
 */
package org.evromex.mituvamenu;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the menu format (menu-title, menu-opensound, menu-background-item, menu-size, menu-items)
 * into a {@link MenuDefinition}, collecting warnings for values that fall back to defaults and
 * errors for items that are left out.
 */
public final class MenuDefinitionParser {
    /**
     * Seconds an input prompt waits when its entry gives no timeout.
     */
    private static final long DEFAULT_INPUT_TIMEOUT_SECONDS = 30L;

    private final EasyMenuMain plugin;
    private final LanguageManager languageManager;
    private final TextRenderer textRenderer;

    public MenuDefinitionParser(@NotNull EasyMenuMain plugin, @NotNull LanguageManager languageManager,
                                @NotNull TextRenderer textRenderer) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.textRenderer = textRenderer;
    }

    @NotNull
    public MenuParseResult parseResult(@NotNull YamlConfiguration config, @NotNull String menuId, @NotNull String defaultTitle) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // The caller's default title is used only when the key is absent, and the title is
        // rendered to legacy text either way.
        String title = textRenderer.renderLegacy(config.getString("menu-title", defaultTitle));
        Sound openSound = parseSound(config.getString("menu-opensound"), warnings);

        String backgroundName = config.getString("menu-background-item", MenuDefinition.DEFAULT_BACKGROUND.name());
        Material background = parseMaterial(backgroundName);
        if (background == null) {
            warnings.add(languageManager.getMessage("parser.invalid-background", backgroundName));
            background = MenuDefinition.DEFAULT_BACKGROUND;
        }

        int size = config.getInt("menu-size", MenuDefinition.DEFAULT_SIZE);
        // Only whole rows of nine, from one to six rows, pass: 9, 18, 27, 36, 45 or 54. For
        // example, 20 fails the modulo test and becomes the default size with a warning.
        if (size < 9 || size > 54 || size % 9 != 0) {
            warnings.add(languageManager.getMessage("parser.invalid-size", size));
            size = MenuDefinition.DEFAULT_SIZE;
        }

        // Iteration follows file order. A later entry at the same slot replaces the earlier item
        // but keeps the first entry's place in that order.
        Map<Integer, MenuItemDefinition> items = new LinkedHashMap<>();
        List<?> entries = config.getList("menu-items", List.of());
        // Entry numbers in messages are 1-based so they match the position in the file.
        for (int index = 0; index < entries.size(); index++) {
            // An entry that is not a map, such as a bare string, is reported and skipped.
            if (!(entries.get(index) instanceof Map<?, ?> entry)) {
                errors.add(languageManager.getMessage("parser.invalid-entry", index + 1));
                continue;
            }
            Map.Entry<Integer, MenuItemDefinition> item = parseItem(entry, index + 1, size, warnings, errors);
            if (item != null) {
                items.put(item.getKey(), item.getValue());
            }
        }

        // Both lists go to the log at warning level, each line prefixed with the menu id, and are
        // also returned for callers to show.
        warnings.forEach(warning -> plugin.getLogger().warning("[" + menuId + "] " + warning));
        errors.forEach(error -> plugin.getLogger().warning("[" + menuId + "] " + error));
        return new MenuParseResult(new MenuDefinition(menuId, title, openSound, background, size, items), warnings, errors);
    }

    /**
     * Returns the slot with its item, or null after adding one error for the first bad required
     * part; no later check runs after that. Optional parts such as sound and click only add
     * warnings and fall back.
     */
    @Nullable
    private Map.Entry<Integer, MenuItemDefinition> parseItem(Map<?, ?> entry, int number, int size,
                                                             List<String> warnings, List<String> errors) {
        String location = text(entry, "location");
        Integer slot = parseSlot(location, size);
        if (slot == null) {
            errors.add(languageManager.getMessage("parser.invalid-location", number, location));
            return null;
        }
        String materialName = text(entry, "material");
        Material material = parseMaterial(materialName);
        if (material == null) {
            errors.add(languageManager.getMessage("parser.invalid-material", number, materialName));
            return null;
        }

        List<MenuAction> actions = new ArrayList<>();
        String command = text(entry, "command");
        // A top-level command is added before anything in actions, so it always runs first.
        if (command != null) {
            MenuAction action = parseCommand(command);
            if (action == null) {
                errors.add(languageManager.getMessage("parser.invalid-action", number, command));
                return null;
            }
            actions.add(action);
        }
        Object extraActions = entry.get("actions");
        if (extraActions != null) {
            // actions must be a list. A single invalid element discards the whole item, not just
            // that action.
            if (!(extraActions instanceof List<?> list)) {
                errors.add(languageManager.getMessage("parser.invalid-action", number, extraActions));
                return null;
            }
            for (Object value : list) {
                MenuAction action = parseAction(value);
                if (action == null) {
                    errors.add(languageManager.getMessage("parser.invalid-action", number, value));
                    return null;
                }
                actions.add(action);
            }
        }
        // An item with neither a command nor actions is dropped.
        if (actions.isEmpty()) {
            errors.add(languageManager.getMessage("parser.missing-action", number));
            return null;
        }

        String name = text(entry, "name");
        // With no name, or an empty one, the material name is used after a reset code, so
        // DIAMOND_SWORD shows as "Diamond Sword".
        String displayName = name == null || name.isEmpty()
                ? ChatColor.RESET + capitalize(material)
                : textRenderer.renderLegacy(name);
        List<String> lore = new ArrayList<>();
        // Lore that is not a list is ignored without a message. Null lines are skipped, and other
        // values such as numbers are turned into text.
        if (entry.get("lore") instanceof List<?> lines) {
            for (Object line : lines) {
                if (line != null) {
                    lore.add(textRenderer.renderLegacy(String.valueOf(line)));
                }
            }
        }
        // Only a numeric YAML value counts; anything else, including a quoted number, gives -1.
        // intValue truncates decimals, so 1001.9 becomes 1001.
        int customModelData = entry.get("custom-model-data") instanceof Number value ? value.intValue() : -1;
        Sound sound = parseSound(text(entry, "sound"), warnings);
        // Without a click key only the primary click runs the item. An unknown value warns and
        // keeps that default.
        ClickPolicy clickPolicy = ClickPolicy.PRIMARY;
        String click = text(entry, "click");
        if (click != null) {
            try {
                clickPolicy = ClickPolicy.valueOf(click.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                warnings.add(languageManager.getMessage("parser.invalid-click", number, click));
            }
        }
        // Only an explicit boolean false keeps the menu open. A missing key or any other value,
        // even the string "false", closes it.
        ClosePolicy closePolicy = Boolean.FALSE.equals(entry.get("close-menu")) ? ClosePolicy.NEVER : ClosePolicy.ALWAYS;
        MenuItemDefinition item = new MenuItemDefinition(
                new ItemDefinition(material, displayName, lore, customModelData),
                actions, clickPolicy, closePolicy, sound);
        return new AbstractMap.SimpleEntry<>(slot, item);
    }

    /** Converts a 1-based "column,row" location inside a menu of the given size to a slot. */
    @Nullable
    private Integer parseSlot(@Nullable String location, int size) {
        if (location == null) {
            return null;
        }
        // Exactly one comma is allowed, so "1,1,1" and "5" are rejected; trim allows spaces around
        // the numbers.
        String[] parts = location.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            int column = Integer.parseInt(parts[0].trim());
            int row = Integer.parseInt(parts[1].trim());
            // Rows are bounded by the menu height, so in an 18-slot menu row 3 is rejected.
            if (column < 1 || column > 9 || row < 1 || row > size / 9) {
                return null;
            }
            // Slots run row by row: "3,2" gives (2-1)*9 + (3-1) = 11.
            return (row - 1) * 9 + (column - 1);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** "/command" runs a command as the player, "sub_menu" opens another menu. */
    @Nullable
    private MenuAction parseCommand(@NotNull String command) {
        // A lone "/" or "sub_" has nothing after it and is rejected.
        if (command.startsWith("/") && command.length() > 1) {
            return new PlayerCommandAction(command);
        }
        if (command.startsWith("sub_") && command.length() > 4) {
            // The prefix is cut off, so "sub_shop" opens menu id "shop". A slash command is kept
            // whole, slash included.
            return new OpenMenuAction(command.substring(4));
        }
        return null;
    }

    /** Reads one entry of an item's actions list: a map with a single action key. */
    @Nullable
    private MenuAction parseAction(@Nullable Object value) {
        // Each list element must be a one-key map such as {open: shop}; a second key makes the
        // action invalid.
        if (!(value instanceof Map<?, ?> map) || map.size() != 1) {
            return null;
        }
        Map.Entry<?, ?> action = map.entrySet().iterator().next();
        Object argument = action.getValue();
        return switch (String.valueOf(action.getKey())) {
            // Here a command must start with a slash; the sub_ form is accepted only under the
            // item's own command key.
            case "command" -> argument instanceof String command && command.startsWith("/") ? parseCommand(command) : null;
            case "open" -> argument instanceof String menuId && !menuId.isBlank() ? new OpenMenuAction(menuId) : null;
            // close accepts only the boolean true, so close: false is an error rather than doing
            // nothing.
            case "close" -> Boolean.TRUE.equals(argument) ? new CloseMenuAction() : null;
            case "message" -> argument instanceof String message ? new MessageAction(message) : null;
            case "input" -> argument instanceof Map<?, ?> input ? parseInput(input) : null;
            default -> null;
        };
    }

    @Nullable
    private MenuAction parseInput(@NotNull Map<?, ?> input) {
        // then goes through parseAction, so it can itself be another input. A missing or invalid
        // then, or a prompt that is not a string, rejects the input.
        MenuAction then = parseAction(input.get("then"));
        if (then == null || !(input.get("prompt") instanceof String prompt)) {
            return null;
        }
        // A bad type name, a non-numeric min or max, and a non-integer timeout all throw
        // IllegalArgumentException or its subclass NumberFormatException. Any of them turns the
        // whole input into null.
        try {
            Object type = input.get("type");
            Object timeout = input.get("timeout");
            return new InputAction(
                    prompt,
                    type == null ? InputType.STRING : InputType.valueOf(String.valueOf(type).trim().toUpperCase(Locale.ROOT)),
                    decimal(input.get("min")),
                    decimal(input.get("max")),
                    Duration.ofSeconds(timeout == null ? DEFAULT_INPUT_TIMEOUT_SECONDS : Long.parseLong(String.valueOf(timeout))),
                    then
            );
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Nullable
    private BigDecimal decimal(@Nullable Object value) {
        // Going through the string form keeps the YAML number as written: 0.1 stays 0.1 rather
        // than the double's binary expansion.
        return value == null ? null : new BigDecimal(String.valueOf(value));
    }

    @Nullable
    private Material parseMaterial(@Nullable String name) {
        if (name == null) {
            return null;
        }
        try {
            // Names are trimmed and case-insensitive. Materials that cannot exist as items count
            // as invalid.
            Material material = Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
            return material.isItem() ? material : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Nullable
    private Sound parseSound(@Nullable String name, @NotNull List<String> warnings) {
        // A missing or blank sound simply means no sound, with no warning; only an unknown name
        // warns.
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return Sound.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            warnings.add(languageManager.getMessage("parser.invalid-sound", name));
            return null;
        }
    }

    @Nullable
    private static String text(@NotNull Map<?, ?> map, @NotNull String key) {
        // A value that is not a string reads as absent, so location: 11 without quotes gives an
        // invalid-location error.
        return map.get(key) instanceof String value ? value : null;
    }

    /** Turns GRAY_STAINED_GLASS_PANE into "Gray Stained Glass Pane". */
    @NotNull
    private static String capitalize(@NotNull Material material) {
        StringBuilder builder = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        // trim removes the space added after the last word; the empty-word check skips doubled
        // underscores.
        return builder.toString().trim();
    }
}
