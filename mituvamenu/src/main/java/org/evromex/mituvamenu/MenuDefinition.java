/*
 * Holds one menu's settings as read-only values: its id, title, optional open sound, background
 * material, size and items keyed by integer.
 */
package org.evromex.mituvamenu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Immutable menu definition with title, open sound, background, size and configured items. */
public final class MenuDefinition {
    /**
     * Shared defaults for callers; the constructor applies neither and requires both values to be
     * passed in.
     */
    public static final int DEFAULT_SIZE = 54;
    public static final Material DEFAULT_BACKGROUND = Material.GRAY_STAINED_GLASS_PANE;
    private final String menuId;
    private final String title;
    private final Sound openSound;
    private final Material backgroundMaterial;
    private final int size;
    private final Map<Integer, MenuItemDefinition> items;

    public MenuDefinition(@NotNull String menuId, @NotNull String title, @Nullable Sound openSound,
                          @NotNull Material backgroundMaterial, int size, @NotNull Map<Integer, MenuItemDefinition> items) {
        this.menuId = Objects.requireNonNull(menuId, "menuId");
        this.title = Objects.requireNonNull(title, "title");
        // Nullable, so callers of getOpenSound must handle null.
        this.openSound = openSound;
        this.backgroundMaterial = Objects.requireNonNull(backgroundMaterial, "backgroundMaterial");
        // Stored as given; the constructor does not check its range.
        this.size = size;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches this map
        // from later changes to the caller's map, and the wrapper blocks changes through getItems;
        // the item objects themselves are shared.
        this.items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
    }

    @NotNull
    public String getMenuId() {
        return menuId;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public Sound getOpenSound() {
        return openSound;
    }

    @NotNull
    public Material getBackgroundMaterial() {
        return backgroundMaterial;
    }

    public int getSize() {
        return size;
    }

    @NotNull
    public Map<Integer, MenuItemDefinition> getItems() {
        return items;
    }
}
