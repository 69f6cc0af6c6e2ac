package cache;

import java.util.ArrayList;

/**
 * List holder of the run screen's path cache; a fresh run empties it through clear().
 */
public final class PolylineCache {
    public final ArrayList items;

    public PolylineCache(int capacity) {
        // capacity is only the starting size; the list grows past it.
        this.items = new ArrayList(capacity);
    }

    public final void clear() {
        items.clear();
    }
}
