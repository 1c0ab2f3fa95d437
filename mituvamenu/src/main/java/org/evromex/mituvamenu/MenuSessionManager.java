/*
 * Tracks open menu sessions in two concurrent maps, one by session id and one by player id,
 * keeping at most one session per player. register first removes the player's earlier session from
 * both maps, so the maps stay in step.
 */
package org.evromex.mituvamenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MenuSessionManager {
	private final Map<UUID, MenuSession> bySession = new ConcurrentHashMap<>();
	private final Map<UUID, UUID> byPlayer = new ConcurrentHashMap<>();

	public void register(@NotNull final MenuSession session) {
		this.removeByPlayer(session.getPlayerId());
		this.bySession.put(session.getSessionId(), session);
		this.byPlayer.put(session.getPlayerId(), session.getSessionId());
	}

	public @Nullable MenuSession find(@NotNull final UUID sessionId) {
		return this.bySession.get(sessionId);
	}

	public @Nullable MenuSession findByPlayer(@NotNull final UUID playerId) {
		final UUID sessionId = this.byPlayer.get(playerId);
		return sessionId == null ? null : this.bySession.get(sessionId);
	}

	public void remove(@NotNull final UUID sessionId) {
		final MenuSession session = this.bySession.remove(sessionId);
		if (session != null) {
			// The two-argument remove clears the player entry only while it still points to this
			// session, so closing an old menu after a newer one registered keeps the newer
			// mapping.
			this.byPlayer.remove(session.getPlayerId(), sessionId);
		}
	}

	public void removeByPlayer(@NotNull final UUID playerId) {
		final UUID sessionId = this.byPlayer.remove(playerId);
		if (sessionId != null) {
			this.bySession.remove(sessionId);
		}
	}

	public @NotNull Collection<MenuSession> snapshot() {
		// Returns a copy so callers can iterate while sessions are added or removed.
		return new ArrayList<>(this.bySession.values());
	}

	public void clear() {
		this.byPlayer.clear();
		this.bySession.clear();
	}
}
