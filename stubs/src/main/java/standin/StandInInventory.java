// Part of the stand-in server: an inventory with its title and slots.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps the title on the inventory itself; in Bukkit the title belongs to the view.
 */
public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final Component titleComponent;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, String title, Component titleComponent) {
        // Only positivity is checked; Bukkit's createInventory also requires a multiple of 9
        // between 9 and 54.
        if (size <= 0) {
            throw new IllegalArgumentException("Inventory size must be positive: " + size);
        }
        this.holder = holder;
        this.title = title;
        this.titleComponent = titleComponent;
        this.items = new ItemStack[size];
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public synchronized ItemStack getItem(int slot) {
        return items[slot];
    }

    /** The title as legacy text. */
    public String title() {
        return title;
    }

    /** The title as an Adventure component, when the inventory was created with one. */
    public Component titleComponent() {
        return titleComponent;
    }

    synchronized int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    /** Title, size and every item with the slots that hold it. */
    synchronized String describe() {
        Map<String, List<Integer>> slotsByItem = new LinkedHashMap<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                slotsByItem.computeIfAbsent(describe(items[slot]), ignored -> new ArrayList<>()).add(slot);
            }
        }
        StringBuilder text = new StringBuilder("\"" + title + "\" (" + items.length + " slots)");
        slotsByItem.forEach((item, slots) -> text.append("\n    slot ").append(slots).append(": ").append(item));
        return text.toString();
    }

    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(item.getType().name());
        if (meta != null) {
            text.append(" \"").append(meta.getDisplayName()).append('"');
            if (!meta.getLore().isEmpty()) {
                text.append(" lore ").append(meta.getLore());
            }
            if (meta.getCustomModelData() != null) {
                text.append(" model ").append(meta.getCustomModelData());
            }
        }
        return text.toString();
    }
}
