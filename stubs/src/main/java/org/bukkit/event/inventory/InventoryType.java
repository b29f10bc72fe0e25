// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.event.inventory;

/** Stand-in for the Paper API's window types; CRAFTING is a player's own inventory, shown when no window is open. */
public enum InventoryType {
    /**
     * Only part of Paper's window types exist here; LOOM and GRINDSTONE, for example, have no
     * constant.
     */
    CHEST, DISPENSER, DROPPER, FURNACE, WORKBENCH, CRAFTING, ENCHANTING, BREWING, PLAYER, CREATIVE, MERCHANT,
    ENDER_CHEST, ANVIL, BARREL, HOPPER
}
