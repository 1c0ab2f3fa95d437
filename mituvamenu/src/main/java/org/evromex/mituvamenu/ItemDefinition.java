/*
 * Immutable description of a menu item: material, display name, lore lines and a custom model data
 * number. The constructor requires non-null references and takes its own copy of the lore.
 */
package org.evromex.mituvamenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/** Platform-independent description of a menu item. */
public record ItemDefinition(
        @NotNull Material material,
        @NotNull String name,
        @NotNull List<String> lore,
        int customModelData
) {

    public ItemDefinition {
        material = Objects.requireNonNull(material, "material");
        name = Objects.requireNonNull(name, "name");
        // Copying before wrapping means later changes to the caller's list do not reach the
        // record, and the returned list rejects modification.
        lore = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(lore, "lore")));
    }

    @NotNull
    @Override
    public Material material() {
        return material;
    }

    @NotNull
    @Override
    public String name() {
        return name;
    }

    @NotNull
    @Override
    public List<String> lore() {
        return lore;
    }
}
