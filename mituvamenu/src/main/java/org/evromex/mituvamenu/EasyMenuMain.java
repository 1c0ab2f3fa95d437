/*
 * Bukkit plugin entry point that builds the menu system on enable, serves the /menu and /submenu
 * commands, and tears everything down on disable. onEnable creates components in dependency order:
 * settings come first because they size the worker pool, the pool feeds platform detection and the
 * repository, and the action dispatcher is bound to the engine and input sessions only after both
 * exist. A reload builds a complete candidate (settings, language, loader, pool) off the server
 * thread and validates it. Only on success does it swap the candidate in on the global scheduler,
 * so a broken config leaves the running state untouched. Menu definitions load either at startup
 * or lazily on the first /menu, guarded by the initialized flag.
 */
package org.evromex.mituvamenu;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EasyMenuMain extends JavaPlugin {

    /**
     * Wrapper handed to the repository and platform detection; reload replaces the pool inside it
     * through swap, so those holders keep one reference.
     */
    private SwappableExecutor executor;
    /**
     * Volatile because reload reassigns it from a scheduler callback while other threads may read
     * it, for example through isDebugMode.
     */
    private volatile PluginSettings settings;
    private volatile LanguageManager languageManager;
    private PluginFileBootstrapper fileBootstrapper;
    private Platform platform;
    private MenuConfigLoader configLoader;
    private MenuRepository repository;
    private MenuSessionManager menuSessions;
    private InputSessionManager inputSessions;
    private ActionDispatcher actionDispatcher;
    private ChatInputProvider chatInputProvider;
    private MenuEngine menuEngine;
    private PlaceholderResolver placeholderResolver;
    /**
     * True once a definition load has been started or a reload has activated a validated set;
     * startup validation failure resets it to false so the next /menu retries.
     */
    private volatile boolean initialized;

    @Override
    public void onEnable() {
        fileBootstrapper = new PluginFileBootstrapper(this);
        fileBootstrapper.preparePluginFiles();
        reloadConfig();
        settings = PluginSettings.fromConfig(getConfig());

        // The worker thread count comes from settings, which is why settings are read before the
        // executor is built.
        executor = new SwappableExecutor(createExecutor(settings.getAsyncWorkerThreads()));
        platform = PlatformDetector.detect(this, executor);
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage(settings.getLanguageCode());
        configLoader = new MenuConfigLoader(this);
        repository = new MenuRepository(configLoader, settings, executor);
        menuSessions = new MenuSessionManager();
        placeholderResolver = PlaceholderIntegration.detect(this);
        // The dispatcher is created before the engine and the input sessions, because the chat
        // provider below needs its dispatchCompletion method; bind at the end of this block
        // supplies the two later components.
        actionDispatcher = new ActionDispatcher(this, platform.scheduler(), placeholderResolver);
        menuEngine = new MenuEngine(
                this,
                repository,
                new MenuRenderer(platform, placeholderResolver),
                menuSessions,
                platform.scheduler()
        );
        chatInputProvider = new ChatInputProvider(
                platform.scheduler(),
                languageManager,
                platform.textRenderer(),
                actionDispatcher::dispatchCompletion
        );
        inputSessions = new InputSessionManager(chatInputProvider);
        actionDispatcher.bind(menuEngine, inputSessions);

        getServer().getPluginManager().registerEvents(
                new MenuEventListener(menuSessions, actionDispatcher, menuEngine),
                this
        );
        getServer().getPluginManager().registerEvents(chatInputProvider, this);
        registerCommands();
        // When startup loading is off, definitions are first loaded by ensureInitialized on the
        // first plain /menu.
        if (settings.isLoadOnStartup()) {
            initializeAsync();
        }
        getLogger().info(languageManager.getMessage("plugin.enabled")
                + " Platform=" + platform.capabilities().platformType());
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown before assigning it; open
        // menus and input sessions are closed before the repository and pool they use.
        if (menuEngine != null) {
            menuEngine.closeAll("");
        }
        if (inputSessions != null) {
            inputSessions.clear();
        }
        if (repository != null) {
            repository.close();
        }
        if (executor != null) {
            executor.close();
        }
        if (languageManager != null) {
            getLogger().info(languageManager.getMessage("plugin.disabled"));
        }
    }

    /**
     * /menu with no arguments opens "main" for a player, and /menu reload reloads for any sender.
     * Any other argument count returns false, so Bukkit shows the command usage.
     */
    private void registerCommands() {
        PluginCommand menu = Objects.requireNonNull(getCommand("menu"), "menu command missing from plugin.yml");
        menu.setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
                return reloadPlugin(sender);
            }
            if (args.length != 0) {
                return false;
            }
            if (sender instanceof Player player) {
                // Starts loading if needed but does not wait; open runs right after, whether or
                // not the load has finished.
                ensureInitialized();
                menuEngine.open(player, "main");
                return true;
            }
            sender.sendMessage(languageManager.getMessage("command.player-only"));
            return true;
        });
        menu.setTabCompleter((sender, command, alias, args) -> {
            // Only senders allowed to reload see the suggestion, e.g. "RE" lowercases to "re" and
            // yields [reload], while "x" yields nothing.
            if (args.length == 1 && canReload(sender)) {
                return "reload".startsWith(args[0].toLowerCase(Locale.ROOT))
                        ? Collections.singletonList("reload")
                        : Collections.emptyList();
            }
            return Collections.emptyList();
        });

        PluginCommand submenu = Objects.requireNonNull(getCommand("submenu"), "submenu command missing from plugin.yml");
        submenu.setExecutor((sender, command, label, args) -> {
            // Console senders get the player-only message whatever arguments they pass; players
            // must give exactly one menu id.
            if (sender instanceof Player player) {
                if (args.length != 1) {
                    return false;
                }
                menuEngine.open(player, args[0]);
                return true;
            }
            sender.sendMessage(languageManager.getMessage("command.player-only"));
            return true;
        });
    }

    /**
     * Returns true at once; progress and outcome reach the sender later through send, from the
     * global scheduler callback.
     */
    private boolean reloadPlugin(CommandSender sender) {
        if (!canReload(sender)) {
            sender.sendMessage(ChatColor.RED + languageManager.getMessage("command.no-permission"));
            return true;
        }
        send(sender, ChatColor.YELLOW + languageManager.getMessage("reload.start"));
        // Candidate preparation runs on the current pool, while validation uses the candidate's
        // own loader and pool, so nothing active is touched until activation.
        CompletableFuture.supplyAsync(this::prepareReloadCandidate, executor)
                .thenCompose(candidate -> repository.validateCandidate(candidate.loader(), candidate.executor())
                        .thenApply(result -> new ValidatedCandidate(candidate, result))
                        .whenComplete((validated, failure) -> {
                            // A failed validation future means the candidate will never be
                            // activated, so its freshly built pool is shut down here.
                            if (failure != null) {
                                candidate.executor().shutdownNow();
                            }
                        }))
                .whenComplete((validated, error) -> platform.scheduler().runGlobal(() -> {
                    // Treats an exception, a failure result, or a success with a null map alike;
                    // getError can be null when the failure came from an exception rather than a
                    // result.
                    if (error != null || validated == null || validated.result().isFailure()
                            || validated.result().getValue() == null) {
                        if (validated != null) {
                            validated.candidate().executor().shutdownNow();
                        }
                        String detail = validated != null ? validated.result().getError() : null;
                        getLogger().log(Level.SEVERE, "Candidate reload failed; active state was preserved: " + detail, error);
                        send(sender, ChatColor.RED + languageManager.getMessage("reload.error"));
                        return;
                    }
                    // Activation order: repository first with the validated map, then the pool
                    // swap, then the settings, language and loader fields. Last comes Bukkit's
                    // cached config, so getConfig matches the file just validated.
                    ReloadCandidate candidate = validated.candidate();
                    repository.activate(candidate.loader(), candidate.settings(), validated.result().getValue());
                    executor.swap(candidate.executor());
                    settings = candidate.settings();
                    languageManager = candidate.language();
                    configLoader = candidate.loader();
                    chatInputProvider.setLanguageManager(candidate.language());
                    reloadConfig();
                    // Set here as well because a validated set is now active, so a later /menu
                    // must not start another load.
                    initialized = true;
                    // Open menus are closed with a notice in the new language so players reopen
                    // against the new definitions.
                    menuEngine.closeAll(ChatColor.YELLOW + candidate.language().getMessage("reload.menu-updated"));
                    send(sender, ChatColor.GREEN + candidate.language().getMessage("reload.success"));
                }));
        return true;
    }

    /**
     * Reads config.yml into a fresh YamlConfiguration instead of getConfig, so a bad file never
     * alters the active config. Any exception is wrapped in CompletionException to fail the reload
     * future. The pool is created last, so an earlier failure leaves no pool behind.
     */
    private ReloadCandidate prepareReloadCandidate() {
        try {
            YamlConfiguration candidateConfig = new YamlConfiguration();
            candidateConfig.load(new File(getDataFolder(), "config.yml"));
            PluginSettings candidateSettings = PluginSettings.fromConfig(candidateConfig);
            LanguageManager candidateLanguage = new LanguageManager(this);
            candidateLanguage.loadLanguage(candidateSettings.getLanguageCode());
            MenuConfigLoader candidateLoader = new MenuConfigLoader(this, candidateSettings, candidateLanguage);
            ExecutorService candidateExecutor = createExecutor(candidateSettings.getAsyncWorkerThreads());
            return new ReloadCandidate(candidateSettings, candidateLanguage, candidateLoader, candidateExecutor);
        } catch (Exception ex) {
            throw new CompletionException("Candidate config.yml is invalid", ex);
        }
    }

    /**
     * Any one of the two permissions or operator status is enough.
     */
    private boolean canReload(CommandSender sender) {
        return sender.hasPermission("easymenu.command.reload")
                || sender.hasPermission("easymenu.admin")
                || sender.isOp();
    }

    /**
     * Player messages go through the player's scheduler, since this can run on the global
     * scheduler; other senders are messaged directly.
     */
    private void send(CommandSender sender, String message) {
        if (sender instanceof Player player) {
            platform.scheduler().runForPlayer(player, () -> player.sendMessage(message));
            return;
        }
        sender.sendMessage(message);
    }

    /**
     * Synchronized with initializeAsync so two concurrent /menu calls cannot both start a load.
     */
    private synchronized void ensureInitialized() {
        if (!initialized) {
            initializeAsync();
        }
    }

    private synchronized void initializeAsync() {
        if (initialized) {
            return;
        }
        // Set before validation completes so calls arriving meanwhile return early; the completion
        // callback clears it again on failure.
        initialized = true;
        repository.validateCandidate(configLoader, executor).whenComplete((result, error) -> {
            if (error != null || result == null || result.isFailure() || result.getValue() == null) {
                initialized = false;
                getLogger().log(Level.SEVERE, "Failed to initialize menu definitions", error);
                return;
            }
            // The definitions are activated with the loader and settings current at the moment the
            // callback runs.
            repository.activate(configLoader, settings, result.getValue());
        });
    }

    /**
     * Fixed pool of count threads, all named EasyMenuWorker. Daemon threads do not keep the JVM
     * alive, and Executors rejects a count below 1 with IllegalArgumentException.
     */
    private ExecutorService createExecutor(int count) {
        return Executors.newFixedThreadPool(count, runnable -> {
            Thread thread = new Thread(runnable, "EasyMenuWorker");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * These getters throw NullPointerException if called before onEnable assigned the field.
     */
    @NotNull
    public Platform getPlatform() {
        return Objects.requireNonNull(platform);
    }

    @NotNull
    public MenuEngine getMenuEngine() {
        return Objects.requireNonNull(menuEngine);
    }

    /** Returns the language manager used by the plugin. */
    @NotNull
    public LanguageManager getLanguageManager() {
        return Objects.requireNonNull(languageManager);
    }

    @NotNull
    public PluginSettings getSettings() {
        return Objects.requireNonNull(settings);
    }

    @NotNull
    public MenuConfigLoader getMenuConfigLoader() {
        return Objects.requireNonNull(configLoader);
    }

    /** Returns the currently active menu executor. */
    @NotNull
    public ExecutorService getExecutor() {
        // Returns the pool currently inside the wrapper; after a reload this is a different pool,
        // so callers should not cache it.
        return Objects.requireNonNull(executor).current();
    }

    /** Returns the prepared main menu file. */
    @NotNull
    public File getMainMenuFile() {
        // The path is built fresh on each call and is not checked for existence.
        return new File(getDataFolder(), "main.yml");
    }

    /** Returns the prepared submenu directory. */
    @NotNull
    public File getSubmenuDirectory() {
        return new File(getDataFolder(), "sub");
    }

    public void openMainMenu(@NotNull Player player) {
        menuEngine.open(player, "main");
    }

    public void debugLog(@NotNull String message) {
        if (isDebugMode()) {
            getLogger().info(message);
        }
    }

    /**
     * The key is translated and formatted only when debug mode is on, so callers pay nothing
     * otherwise.
     */
    public void debugLog(@NotNull String key, @Nullable Object... args) {
        if (isDebugMode()) {
            getLogger().info(languageManager.getMessage(key, args));
        }
    }

    public boolean isDebugMode() {
        // Null-safe so it can be called before onEnable has read settings, returning false then.
        return settings != null && settings.isDebugMode();
    }

    public void runSync(@NotNull Runnable task) {
        platform.scheduler().runGlobal(task);
    }

    public void ensureMainThread(@NotNull String operation, @NotNull Runnable task) {
        // The operation name is unused; the task always goes to the global scheduler.
        platform.scheduler().runGlobal(task);
    }

    /**
     * Everything a reload builds together; the executor belongs to the candidate until swap hands
     * it to the active wrapper.
     */
    private record ReloadCandidate(
            PluginSettings settings,
            LanguageManager language,
            MenuConfigLoader loader,
            ExecutorService executor
    ) {
    }

    /**
     * Keeps the candidate beside its validation result so the failure path can still reach and
     * shut down the candidate's pool.
     */
    private record ValidatedCandidate(
            ReloadCandidate candidate,
            Result<Map<String, MenuDefinition>, String> result
    ) {
    }
}
