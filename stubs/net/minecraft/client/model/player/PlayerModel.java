// Stand-in for Minecraft's PlayerModel: the player's bones that layers attach to (head and body).
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
}
