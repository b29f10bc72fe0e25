// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for the Paper API's open window: only its type. */
public final class InventoryView {

    private final InventoryType type;

    public InventoryView(InventoryType type) {
        this.type = type;
    }

    public InventoryType getType() {
        return type;
    }
}
