// Stand-in for Minecraft's LocalPlayer: the client's player; what the mod reads goes to the joined ServerPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Reads and writes, such as setDeltaMovement, go straight to the joined server player, unlike
 * Minecraft's LocalPlayer, which keeps its own state and reaches the server through packets.
 */
public class LocalPlayer extends Player {
    public final ClientInput input;
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server, ClientInput input) {
        super(level, server.getGameProfile());
        this.server = server;
        this.input = input;
    }

    @Override
    public double getX() {
        return server.getX();
    }

    @Override
    public double getY() {
        return server.getY();
    }

    @Override
    public double getZ() {
        return server.getZ();
    }

    @Override
    public Vec3 position() {
        return server.position();
    }

    @Override
    public float getYRot() {
        return server.getYRot();
    }

    @Override
    public Vec3 getDeltaMovement() {
        return server.getDeltaMovement();
    }

    @Override
    public void setDeltaMovement(double x, double y, double z) {
        server.setDeltaMovement(x, y, z);
    }

    @Override
    public boolean onGround() {
        return server.onGround();
    }

    @Override
    public boolean isPassenger() {
        return server.isPassenger();
    }

    @Override
    public boolean isShiftKeyDown() {
        return server.isShiftKeyDown();
    }

    @Override
    public boolean isInWater() {
        return server.isInWater();
    }

    @Override
    public float getHealth() {
        return server.getHealth();
    }

    @Override
    public double getAttributeValue(Holder<Attribute> attribute) {
        // The LivingEntity constructor reads max health before the server player is set.
        return server == null ? super.getAttributeValue(attribute) : server.getAttributeValue(attribute);
    }

    @Override
    public boolean isUsingItem() {
        return server.isUsingItem();
    }

    @Override
    public ItemStack getUseItem() {
        return server.getUseItem();
    }

    @Override
    public Inventory getInventory() {
        return server.getInventory();
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.sendSystemMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        server.sendOverlayMessage(message);
    }
}
