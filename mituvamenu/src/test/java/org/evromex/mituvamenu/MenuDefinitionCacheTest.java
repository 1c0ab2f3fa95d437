/*
 * Drives MenuDefinitionCache with a clock that the test sets by hand through now, so expiry
 * follows only the now.set calls and not real time.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Cached menu definitions expire by age and make room by dropping the least recently used. */
class MenuDefinitionCacheTest {

    @Test
    void expiresByAgeAndEvictsTheLeastRecentlyUsed() {
        AtomicLong now = new AtomicLong();
        MenuDefinitionCache cache = new MenuDefinitionCache(1000L, 2, 1000L, now::get, false);
        MenuDefinition main = definition("main");
        cache.put("main", main);
        cache.put("shop", definition("shop"));
        // Each definition is a separate object, so assertSame proves that the stored instance
        // comes back; this read also makes main more recently used than shop.
        assertSame(main, cache.get("main"));
        cache.put("vault", definition("vault"));
        // With room for two, adding vault dropped shop, the entry read least recently.
        assertNull(cache.get("shop"));
        assertSame(main, cache.get("main"));

        now.set(600L);
        cache.put("shop", definition("shop"));
        now.set(1000L);
        // main went in at 0, so at 1000 its age has reached the 1000 given to the constructor and
        // it no longer reads back; shop, aged 400, is still live.
        assertNull(cache.get("main"));
        cache.cleanExpired();
        // Only shop, put at 600, remains: vault was dropped when shop went back in, because main
        // had been read after vault.
        assertEquals(1, cache.size());
    }

    private static MenuDefinition definition(String id) {
        return new MenuDefinition(id, id, null, Material.STONE, 9, Map.of());
    }
}
