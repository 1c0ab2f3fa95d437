// Stand-in for a Paper or Spigot server: loads plug-ins by their plugin.yml, runs a main thread at
// 20 ticks a second, and lets players join, type commands, click, drag, chat, close inventories and quit.
// PlaceholderAPI counts as enabled when the server is started with it.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler {
    private static final long MAX_WAIT_TICKS = 200L;

    private final String name;
    private final boolean placeholderApi;
    private final Consumer<String> out;
    private final File pluginsFolder;
    private final ScheduledExecutorService mainThread;
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Async Chat Thread"));
    private final List<Task> tasks = new ArrayList<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getAnonymousLogger();
    private final JavaPluginLoader loader;
    private final ConsoleSender console = new ConsoleSender(this);
    private volatile Thread mainThreadIdentity;
    private volatile long currentTick;

    private record Registration(Listener listener, Method method, Plugin plugin) {
    }

    /**
     * Starts a server named Paper or Spigot in the folder; plug-ins live in its plugins/ folder.
     * Everything it prints (log, what players receive) goes to out.
     */
    public StandInServer(File folder, String name, boolean placeholderApi, Consumer<String> out) {
        this.name = name;
        this.placeholderApi = placeholderApi;
        this.out = out;
        this.pluginsFolder = new File(folder, "plugins");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = record.getLevel() + " " + record.getMessage()
                        + (record.getThrown() == null ? "" : " | " + record.getThrown());
                log.add(line);
                print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.loader = new JavaPluginLoader(this, pluginsFolder, logger);
        Bukkit.setServer(this);
        this.mainThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Server thread");
            mainThreadIdentity = thread;
            return thread;
        });
        mainThread.scheduleAtFixedRate(this::tick, 50L, 50L, TimeUnit.MILLISECONDS);
        logger.info("Starting " + name + " stand-in server" + (placeholderApi ? " with PlaceholderAPI" : ""));
    }

    // ---- plug-ins ----

    /** Loads and enables every jar in plugins/. */
    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, file) -> file.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Each jar is loaded and enabled in turn, in file name order; Bukkit loads every plugin
        // first and orders enabling by depend, softdepend and loadbefore.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                enable(new URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Could not load " + jar.getName(), ex);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it on the main thread. */
    public JavaPlugin enable(ClassLoader classLoader) throws Exception {
        JavaPlugin plugin = loader.load(classLoader);
        plugins.add(plugin);
        call(() -> {
            logger.info("Enabling " + plugin.getName());
            try {
                loader.enable(plugin);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
                disable(plugin);
            }
            return null;
        });
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        try {
            loader.disable(plugin);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        // Only listeners are dropped; Bukkit's disablePlugin also cancels the plugin's scheduled
        // tasks and unregisters its services.
        handlers.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Disables the plug-ins and stops the main thread. */
    public void stop() {
        call(() -> {
            logger.info("Stopping server");
            List<JavaPlugin> reversed = new ArrayList<>(plugins);
            Collections.reverse(reversed);
            reversed.forEach(this::disable);
            return null;
        });
        mainThread.shutdownNow();
        chatThread.shutdownNow();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers non-public @EventHandler
        // methods that the listener's own class declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(listener, method, plugin));
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String pluginName) {
        return placeholderApi && "PlaceholderAPI".equals(pluginName)
                || plugins.stream().anyMatch(plugin -> plugin.getName().equals(pluginName) && plugin.isEnabled());
    }

    /** Calls each registered handler whose parameter type the event has. */
    public <T extends Event> T callEvent(T event) {
        // Handlers run in registration order and each also gets cancelled events; Bukkit runs them
        // by priority from LOWEST to MONITOR and skips those with ignoreCancelled once the event
        // is cancelled.
        for (Registration registration : handlers) {
            if (registration.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                            + ((JavaPlugin) registration.plugin()).getName(), cause);
                }
            }
        }
        return event;
    }

    // ---- commands ----

    /** Runs a command line (without the slash) for the sender; a command no plug-in owns runs on the server. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = findCommand(label);
        // An unknown command is only logged and counts as handled here; Bukkit tells the sender
        // the command is unknown and returns false.
        if (command == null) {
            logger.info(sender.getName() + " issued server command: /" + line);
            return true;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '/" + line + "'", ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The console types a command line. */
    public void console(String line) {
        call(() -> dispatch(console, withoutSlash(line)));
    }

    /** What pressing tab after the partly typed command line offers the sender. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = withoutSlash(line).split(" ", -1);
        PluginCommand command = findCommand(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : call(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    static String withoutSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    // ---- players ----

    public StandInPlayer join(String playerName, boolean op) {
        return call(() -> {
            // No PlayerLoginEvent or PlayerJoinEvent is fired here; on a Bukkit server listeners
            // see both.
            StandInPlayer player = new StandInPlayer(this, playerName, op);
            players.put(player.getUniqueId(), player);
            logger.info(playerName + " joined the game" + (op ? " (op)" : ""));
            return player;
        });
    }

    void quit(StandInPlayer player) {
        call(() -> {
            players.remove(player.getUniqueId());
            player.setOffline();
            callEvent(new PlayerQuitEvent(player));
            logger.info(player.getName() + " left the game");
            return null;
        });
    }

    /** Fires the chat event off the main thread; a line no listener cancelled goes to every player. */
    void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event;
        try {
            event = chatThread.submit(() -> callEvent(new AsyncPlayerChatEvent(player, message))).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new IllegalStateException(ex);
        }
        // Changes listeners make to the message, format or recipients are ignored here; Bukkit
        // applies the event's format to the player's display name and the event's message, and
        // sends the result to the event's recipients.
        if (!event.isCancelled()) {
            logger.info("<" + player.getName() + "> " + message);
            players.values().forEach(receiver -> receiver.sendMessage("<" + player.getName() + "> " + message));
        }
    }

    public StandInPlayer player(String playerName) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(playerName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No player named " + playerName));
    }

    public ConsoleSender consoleSender() {
        return console;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted here; Bukkit throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new StandInInventory(holder, size, title, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandInInventory(holder, size, LegacyComponentSerializer.legacySection().serialize(title), title);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    // ---- the main thread ----

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored; Bukkit throws IllegalPluginAccessException when the
        // plugin is disabled, and it ties the task to the plugin so that cancelTasks can stop it.
        return schedule(1L, null, ignored -> task.run(), null);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(delayTicks, null, ignored -> task.run(), null);
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        schedule(1L, null, ignored -> task.run(), null);
    }

    Task schedule(long delayTicks, StandInPlayer owner, Consumer<ScheduledTask> body, Runnable retired) {
        synchronized (tasks) {
            Task task = new Task(currentTick + Math.max(1L, delayTicks), owner, body, retired);
            tasks.add(task);
            return task;
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.dueTick <= currentTick) {
                    due.add(task);
                    iterator.remove();
                }
            }
        }
        due.sort(Comparator.comparingLong(task -> task.dueTick));
        for (Task task : due) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "A scheduled task threw", ex);
            }
        }
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T call(Callable<T> work) {
        try {
            if (Thread.currentThread() == mainThreadIdentity) {
                return work.call();
            }
            return mainThread.submit(work).get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            throw cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Lets the given number of ticks pass. */
    public void ticks(long count) {
        CountDownLatch passed = new CountDownLatch(1);
        schedule(count, null, ignored -> passed.countDown(), null);
        try {
            passed.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets ticks pass until the condition holds on the main thread, for at most ten seconds. */
    public boolean await(BooleanSupplier condition) {
        for (long waited = 0; waited < MAX_WAIT_TICKS; waited++) {
            if (call(condition::getAsBoolean)) {
                return true;
            }
            ticks(1L);
        }
        return false;
    }

    /** Every log line so far: the server's and the plug-ins'. */
    public List<String> log() {
        return List.copyOf(log);
    }

    void print(String line) {
        out.accept(line);
    }
}
