/*
 * One open menu for one player. The session id and creation time are fixed at construction. It
 * also holds the player id, the definition shown, and a concurrent metadata map that callers read
 * and change directly.
 */
package org.evromex.mituvamenu;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class MenuSession {
	private final UUID sessionId = UUID.randomUUID();
	private final UUID playerId;
	private final MenuDefinition definition;
	private final Instant createdAt = Instant.now();
	/**
	 * ConcurrentHashMap rejects null keys and values, so metadata cannot hold null.
	 */
	private final Map<String, Object> metadata = new ConcurrentHashMap<>();

	public MenuSession(
			@NotNull final UUID playerId,
			@NotNull final MenuDefinition definition) {
		this.playerId = playerId;
		this.definition = definition;
	}

	public @NotNull UUID getSessionId() {
		return this.sessionId;
	}

	public @NotNull UUID getPlayerId() {
		return this.playerId;
	}

	public @NotNull String getMenuId() {
		return this.definition.getMenuId();
	}

	public @NotNull MenuDefinition getDefinition() {
		return this.definition;
	}

	public @NotNull Instant getCreatedAt() {
		return this.createdAt;
	}

	public @NotNull Map<String, Object> getMetadata() {
		return this.metadata;
	}
}
