// Stand-in for Minecraft's AbstractContainerMenu: a player's open menu (only the player's own inventory here).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    /** The stack on the cursor; nothing is ever picked up with the cursor here. */
    public ItemStack getCarried() {
        return ItemStack.EMPTY;
    }

    /** Sends slot changes to the client; there is no client connection to tell. */
    public void broadcastChanges() {
    }
}
