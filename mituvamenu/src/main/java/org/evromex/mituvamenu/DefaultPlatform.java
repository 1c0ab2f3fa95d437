/*
 * Groups the platform's scheduler, text renderer, inventory creator, item renderer and capability
 * flags into one value. Each Platform accessor is written out explicitly and returns the matching
 * component unchanged. The @NotNull annotations are declarations only, and the record itself
 * performs no null checks.
 */
package org.evromex.mituvamenu;

import org.jetbrains.annotations.NotNull;

public record DefaultPlatform(
        @NotNull EasyScheduler scheduler,
        @NotNull TextRenderer textRenderer,
        @NotNull InventoryCreator inventoryCreator,
        @NotNull ItemRenderer itemRenderer,
        @NotNull CapabilitySet capabilities
) implements Platform {

    @Override
    @NotNull
    public EasyScheduler scheduler() {
        return scheduler;
    }

    @Override
    @NotNull
    public TextRenderer textRenderer() {
        return textRenderer;
    }

    @Override
    @NotNull
    public InventoryCreator inventoryCreator() {
        return inventoryCreator;
    }

    @Override
    @NotNull
    public ItemRenderer itemRenderer() {
        return itemRenderer;
    }

    @Override
    @NotNull
    public CapabilitySet capabilities() {
        return capabilities;
    }
}
