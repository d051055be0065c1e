// Stand-in for Minecraft's MobEffect: a kind of status effect, helpful or not.
package net.minecraft.world.effect;

public class MobEffect {
    private final boolean beneficial;

    MobEffect(boolean beneficial) {
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() {
        return beneficial;
    }
}
