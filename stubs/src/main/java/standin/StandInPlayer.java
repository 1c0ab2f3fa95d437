// Part of the stand-in server: a connected player, driven by the console or a test, who records what
// the server sends them (messages, sounds, the inventory they see).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInPlayer implements Player, EntityScheduler {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final boolean op;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<Sound> sounds = Collections.synchronizedList(new ArrayList<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final StandInInventory own = new StandInInventory(null, 36, "Inventory", null);
    private final View craftingView = new View(new StandInInventory(null, 5, "Crafting", null), own);
    private volatile View open;
    private volatile boolean online = true;
    private ItemStack cursor;

    /** What the player sees: an inventory above their own. */
    public record View(StandInInventory top, StandInInventory bottom) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        /** The inventory a raw slot is in: the top one below its size, else the player's own. */
        StandInInventory inventory(int rawSlot) {
            return rawSlot < top.getSize() ? top : bottom;
        }

        /** The slot within {@link #inventory(int)}. */
        int slot(int rawSlot) {
            return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        }
    }

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        // As on an offline-mode server, the UUID comes from the name; an online-mode server uses
        // the account's UUID.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.op = op;
    }

    // ---- what the plug-in calls ----

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status here; in Bukkit a permission declared in plugin.yml
        // with default true or false, or set by an attachment, can differ from it.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] <- " + message);
    }

    /** Where the player stands: the world spawn. */
    @Override
    public Location getLocation() {
        return new Location(0, 64, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
        server.print("[" + name + "] hears " + sound + " (" + category + ")");
    }

    @Override
    public boolean performCommand(String command) {
        commands.add(command);
        return server.dispatch(this, command);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired here; in Bukkit listeners get one and can cancel the
        // opening.
        open = new View((StandInInventory) inventory, own);
        server.print("[" + name + "] sees " + open.top().describe());
        return open;
    }

    @Override
    public InventoryView getOpenInventory() {
        View view = open;
        return view == null ? craftingView : view;
    }

    @Override
    public void closeInventory() {
        View closing = open;
        if (closing == null) {
            return;
        }
        open = null;
        server.print("[" + name + "] closed \"" + closing.top().title() + "\"");
        server.callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean execute(org.bukkit.plugin.Plugin plugin, Runnable task, Runnable retired, long delayTicks) {
        if (!online) {
            return false;
        }
        server.schedule(delayTicks, this, ignored -> task.run(), retired);
        return true;
    }

    @Override
    public ScheduledTask runDelayed(org.bukkit.plugin.Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                    long delayTicks) {
        return online ? server.schedule(delayTicks, this, task, retired) : null;
    }

    // ---- what a player does, from the console or a test ----

    /** Types a command line, with or without its slash. */
    public void command(String line) {
        server.call(() -> performCommand(StandInServer.withoutSlash(line)));
    }

    /** Clicks a raw slot: below the top inventory's size in it, above in the player's own. */
    public void click(int rawSlot, ClickType click) {
        server.call(() -> {
            View view = (View) getOpenInventory();
            StandInInventory clicked = view.inventory(rawSlot);
            int slot = view.slot(rawSlot);
            ItemStack item = clicked.getItem(slot);
            // An empty slot gives NOTHING even with an item on the cursor, and every click but
            // shift and left gives PICKUP_HALF; Bukkit reports PLACE_ALL or PLACE_ONE for a cursor
            // item, and e.g. HOTBAR_SWAP for NUMBER_KEY or DROP_ONE_SLOT for DROP.
            InventoryAction action = item == null ? InventoryAction.NOTHING
                    : click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                    : click == ClickType.LEFT ? InventoryAction.PICKUP_ALL
                    : InventoryAction.PICKUP_HALF;
            InventoryClickEvent event = new InventoryClickEvent(view, own, this, rawSlot, click, action);
            server.callEvent(event);
            if (event.isCancelled() || action == InventoryAction.NOTHING) {
                return null;
            }
            clicked.setItem(slot, null);
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                StandInInventory other = clicked == own ? view.top() : own;
                // Shift moves here only go to the first empty slot; Bukkit also tops up matching
                // stacks.
                int target = other.firstEmpty();
                (target < 0 ? clicked : other).setItem(target < 0 ? slot : target, item);
            } else {
                cursor = item;
            }
            return null;
        });
    }

    /** Drags an item of the material over raw slots. */
    public void drag(Material material, Integer... rawSlots) {
        server.call(() -> {
            View view = (View) getOpenInventory();
            Set<Integer> slots = new LinkedHashSet<>(List.of(rawSlots));
            InventoryDragEvent event = new InventoryDragEvent(view, slots);
            server.callEvent(event);
            if (!event.isCancelled()) {
                for (int raw : slots) {
                    view.inventory(raw).setItem(view.slot(raw), new ItemStack(material));
                }
            }
            return null;
        });
    }

    public void chat(String message) {
        server.chat(this, message);
    }

    public void close() {
        server.call(() -> {
            closeInventory();
            return null;
        });
    }

    public void quit() {
        server.quit(this);
    }

    // ---- what the player has received ----

    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    public List<String> messages() {
        return List.copyOf(messages);
    }

    public List<Sound> sounds() {
        return List.copyOf(sounds);
    }

    /** Command lines the player performed, typed or run by a plug-in. */
    public List<String> commands() {
        return List.copyOf(commands);
    }

    /** The open inventory's view, or null. */
    public View view() {
        return open;
    }

    public ItemStack cursor() {
        return cursor;
    }
}
