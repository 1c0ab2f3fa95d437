/*
 * Supplies menu definitions by id, answering from a cache when it can and otherwise loading on the
 * given executor. The loader and cache live together in one State, and activate swaps that State
 * atomically. A reload therefore replaces both at once and then closes the old cache. A load begun
 * before a swap still completes but never writes into the new cache. Cache keys are ids
 * lower-cased with the root locale, so "Shop" and "shop" share one entry.
 */
package org.evromex.mituvamenu;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public final class MenuRepository implements AutoCloseable {
	private final Executor executor;
	private final AtomicReference<State> state;

	public MenuRepository(
			@NotNull final MenuConfigLoader loader,
			@NotNull final PluginSettings settings,
			@NotNull final Executor executor) {
		this.executor = executor;
		this.state = new AtomicReference<>(new State(loader, createCache(settings)));
	}

	public @NotNull CompletableFuture<Result<MenuDefinition, String>> load(@NotNull final String menuId) {
		final State current = this.state.get();
		final String key = normalize(menuId);
		// A cache hit returns an already completed future without going through the executor.
		final MenuDefinition cached = current.cache().get(key);
		if (cached != null) {
			return CompletableFuture.completedFuture(Result.success(cached));
		}
		return CompletableFuture.supplyAsync(() -> {
			// Any casing of "main" goes to the main-menu loader; other ids reach the submenu
			// loader in their original casing but are cached under the lowered key.
			final Result<MenuDefinition, String> result = "main".equals(key)
					? current.loader().loadMainMenuDefinition()
					: current.loader().loadSubmenuDefinition(menuId);
			// The identity check against the State read at the start keeps a load from the old
			// loader out of a newly activated cache; failed or empty results are never cached.
			if (result.isSuccess() && result.getValue() != null && this.state.get() == current) {
				current.cache().put(key, result.getValue());
			}
			return result;
		}, this.executor);
	}

	public @NotNull CompletableFuture<Result<Map<String, MenuDefinition>, String>> validateCandidate(
			@NotNull final MenuConfigLoader candidateLoader,
			@NotNull final Executor candidateExecutor) {
		// A RuntimeException from the candidate loader becomes a failure Result instead of an
		// exceptional future; the live state is not touched here.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return candidateLoader.loadAllDefinitions();
			} catch (final RuntimeException exception) {
				return Result.failure("Candidate validation failed: " + exception.getMessage());
			}
		}, candidateExecutor);
	}

	public void activate(
			@NotNull final MenuConfigLoader loader,
			@NotNull final PluginSettings settings,
			@NotNull final Map<String, MenuDefinition> definitions) {
		final MenuDefinitionCache cache = createCache(settings);
		// With precaching, every definition is stored under its lowered id; otherwise only the
		// entry keyed exactly "main" is kept and submenus load on demand.
		if (settings.isPrecacheSubmenus()) {
			definitions.forEach((id, definition) -> cache.put(normalize(id), definition));
		} else {
			final MenuDefinition main = definitions.get("main");
			if (main != null) {
				cache.put("main", main);
			}
		}
		// The new state is published before the old cache closes, so each load reads one whole
		// State, old or new.
		final State previous = this.state.getAndSet(new State(loader, cache));
		previous.cache().close();
		previous.loader().clearPathCache();
	}

	public void put(@NotNull final MenuDefinition definition) {
		this.state.get().cache().put(normalize(definition.getMenuId()), definition);
	}

	int cachedDefinitionCount() {
		return this.state.get().cache().size();
	}

	@Override
	public void close() {
		// Closes the cache and clears the loader's path cache while leaving the same State
		// installed.
		final State current = this.state.get();
		current.cache().close();
		current.loader().clearPathCache();
	}

	private static MenuDefinitionCache createCache(final PluginSettings settings) {
		return new MenuDefinitionCache(
				settings.getSubmenuCacheExpiryMs(),
				settings.getSubmenuCacheMaxSize(),
				settings.getSubmenuCacheCleanupIntervalMs());
	}

	private static String normalize(final String id) {
		return Objects.requireNonNull(id, "id").toLowerCase(Locale.ROOT);
	}

	private record State(MenuConfigLoader loader, MenuDefinitionCache cache) {
	}
}
