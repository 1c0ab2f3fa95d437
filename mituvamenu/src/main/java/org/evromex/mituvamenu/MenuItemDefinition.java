/*
 * Immutable description of one menu slot: the item to show, the ordered actions run on click, the
 * click policy that decides which clicks count, the close policy and an optional sound. Every part
 * except the sound must be non-null. The action list is copied and wrapped read-only, so later
 * changes to the caller's list never reach it.
 */
package org.evromex.mituvamenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.Sound;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MenuItemDefinition {
	private final ItemDefinition item;
	private final List<MenuAction> actions;
	private final ClickPolicy clickPolicy;
	private final ClosePolicy closePolicy;
	private final Sound sound;

	public MenuItemDefinition(
			@NotNull final ItemDefinition item,
			@NotNull final List<MenuAction> actions,
			@NotNull final ClickPolicy clickPolicy,
			@NotNull final ClosePolicy closePolicy,
			@Nullable final Sound sound) {
		this.item = Objects.requireNonNull(item, "item");
		this.actions = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(actions, "actions")));
		this.clickPolicy = Objects.requireNonNull(clickPolicy, "clickPolicy");
		this.closePolicy = Objects.requireNonNull(closePolicy, "closePolicy");
		this.sound = sound;
	}

	public @NotNull ItemDefinition getItem() {
		return this.item;
	}

	public @NotNull List<MenuAction> getActions() {
		return this.actions;
	}

	public @NotNull ClickPolicy getClickPolicy() {
		return this.clickPolicy;
	}

	public @NotNull ClosePolicy getClosePolicy() {
		return this.closePolicy;
	}

	public @Nullable Sound getSound() {
		return this.sound;
	}

	/**
	 * Only ClosePolicy.ALWAYS returns true; every other policy value returns false.
	 */
	public boolean shouldCloseMenu() {
		return this.closePolicy == ClosePolicy.ALWAYS;
	}

	/**
	 * Delegates to the item, so the lore is whatever ItemDefinition holds.
	 */
	public @NotNull List<String> getLore() {
		return this.item.lore();
	}
}
