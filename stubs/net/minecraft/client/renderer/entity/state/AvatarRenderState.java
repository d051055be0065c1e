// Stand-in for Minecraft's AvatarRenderState: a player's render state (its entity id, spectator flag).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends ArmedEntityRenderState {
    public int id;
    public boolean isSpectator;
}
