// Stand-in for Minecraft's BlockParticleOption: block-textured particles of one block state, kept in fields.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state)
        implements ParticleOptions {}
