/*
 * Defines the spire's floor themes, each bundling a label, a chat color, a cave flag, an optional
 * fluid, three-state wall, floor and ceiling palettes, light, rubble and pillar states, and six
 * layout integers. ofBand maps a band number to one of six themes, while SANCTUARY is never
 * returned there. The constructor turns Block arguments into default states and, from the runtime
 * type of the light argument, decides whether the light hangs. mobPool copies a rank's pool and
 * appends theme-specific entity types.
 */
package dev.torvalia.dungeon;

import dev.torvalia.compat.MobTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Visual bands of the spire, from the stone Catacombs to the Void Sanctum, plus the
 * Rest Sanctuary. Each theme holds its block palette, lighting, room layout parameters
 * and extra theme mobs.
 */
public enum FloorTheme {
    /**
     * This is the only constant whose light is a BlockState, so it is the only one with hangLight
     * true. Its trailing integers are roomMin 6, roomMax 11, roomCount 28, corridorWidth 3,
     * heightMin 5 and heightMax 6.
     */
    CATACOMBS("Catacombs", ChatFormatting.GRAY, false, null,
            blocks(Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS),
            blocks(Blocks.COBBLESTONE, Blocks.STONE, Blocks.MOSSY_COBBLESTONE),
            blocks(Blocks.STONE_BRICKS, Blocks.COBBLESTONE, Blocks.STONE_BRICKS),
            lantern(false), Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_WALL, 6, 11, 28, 3, 5, 6),
    CAVERNS("Mossy Caverns", ChatFormatting.GREEN, true, null,
            blocks(Blocks.STONE, Blocks.ANDESITE, Blocks.TUFF),
            blocks(Blocks.STONE, Blocks.MOSS_BLOCK, Blocks.COBBLESTONE),
            blocks(Blocks.STONE, Blocks.TUFF, Blocks.DRIPSTONE_BLOCK),
            Blocks.SHROOMLIGHT, Blocks.MOSS_CARPET, Blocks.COBBLESTONE_WALL, 7, 13, 20, 3, 5, 6),
    /**
     * Passes water as the theme fluid; themes given null have no fluid.
     */
    FLOODED("Flooded Halls", ChatFormatting.AQUA, false, Blocks.WATER,
            blocks(Blocks.DEEPSLATE_BRICKS, Blocks.PRISMARINE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS),
            blocks(Blocks.DEEPSLATE_TILES, Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_TILES),
            blocks(Blocks.DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES, Blocks.DEEPSLATE_BRICKS),
            Blocks.SEA_LANTERN, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILE_WALL, 9, 17, 16, 5, 6, 8),
    LAVA_HALLS("Lava Halls", ChatFormatting.GOLD, false, Blocks.LAVA,
            blocks(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.BLACKSTONE, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS),
            blocks(Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE, Blocks.BASALT),
            blocks(Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.BLACKSTONE),
            Blocks.SHROOMLIGHT, Blocks.BLACKSTONE_SLAB, Blocks.POLISHED_BLACKSTONE_BRICK_WALL, 9, 19, 15, 5, 7, 10),
    ASHEN("Ashen Caverns", ChatFormatting.RED, true, Blocks.LAVA,
            blocks(Blocks.NETHER_BRICKS, Blocks.RED_NETHER_BRICKS, Blocks.NETHERRACK),
            blocks(Blocks.NETHERRACK, Blocks.SOUL_SOIL, Blocks.BLACKSTONE),
            blocks(Blocks.NETHERRACK, Blocks.NETHER_BRICKS, Blocks.NETHERRACK),
            Blocks.GLOWSTONE, Blocks.NETHER_BRICK_SLAB, Blocks.NETHER_BRICK_WALL, 8, 14, 16, 5, 6, 8),
    VOID_SANCTUM("Void Sanctum", ChatFormatting.LIGHT_PURPLE, false, null,
            blocks(Blocks.OBSIDIAN, Blocks.BLACKSTONE, Blocks.CRYING_OBSIDIAN),
            blocks(Blocks.POLISHED_BLACKSTONE, Blocks.OBSIDIAN, Blocks.POLISHED_BLACKSTONE),
            blocks(Blocks.BLACKSTONE, Blocks.OBSIDIAN, Blocks.BLACKSTONE),
            Blocks.PEARLESCENT_FROGLIGHT, Blocks.PURPUR_SLAB, Blocks.PURPUR_PILLAR, 8, 18, 16, 5, 7, 11),
    /**
     * Its roomCount is 0, and ofBand never selects this theme.
     */
    SANCTUARY("Rest Sanctuary", ChatFormatting.WHITE, false, Blocks.WATER,
            blocks(Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.STONE_BRICKS),
            blocks(Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE, Blocks.SMOOTH_STONE),
            blocks(Blocks.STONE_BRICKS, Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS),
            Blocks.SHROOMLIGHT, Blocks.MOSS_CARPET, Blocks.STONE_BRICK_WALL, 8, 12, 0, 3, 6, 8);

    private final String label;
    private final ChatFormatting color;
    /** Cave-style layout flag. */
    private final boolean cave;
    /** Fluid used by this theme (null = none). */
    private final Block fluid;
    // Block palettes.
    private final BlockState[] wall;
    private final BlockState[] floor;
    private final BlockState[] ceiling;
    private final BlockState light;
    /**
     * True only when the constructor received a BlockState light.
     */
    private final boolean hangLight;
    private final BlockState rubble;
    private final BlockState pillar;
    // Room and corridor layout parameters.
    private final int roomMin;
    private final int roomMax;
    private final int roomCount;
    private final int corridorWidth;
    private final int heightMin;
    private final int heightMax;

    /** A {@link BlockState} light is hung; a plain {@link Block} light is placed as its default state. */
    FloorTheme(String label, ChatFormatting color, boolean cave, Block fluid,
            BlockState[] wall, BlockState[] floor, BlockState[] ceiling,
            Object light, Block rubble, Block pillar,
            int roomMin, int roomMax, int roomCount, int corridorWidth, int heightMin, int heightMax) {
        this.label = label;
        this.color = color;
        this.cave = cave;
        this.fluid = fluid;
        this.wall = wall;
        this.floor = floor;
        this.ceiling = ceiling;
        // Any light that is not a BlockState is cast to Block, so it must be a non-null Block or
        // construction fails.
        if (light instanceof BlockState state) {
            this.light = state;
            this.hangLight = true;
        } else {
            this.light = ((Block) light).defaultBlockState();
            this.hangLight = false;
        }
        // Rubble and pillar always use their block's default state.
        this.rubble = rubble.defaultBlockState();
        this.pillar = pillar.defaultBlockState();
        this.roomMin = roomMin;
        this.roomMax = roomMax;
        this.roomCount = roomCount;
        this.corridorWidth = corridorWidth;
        this.heightMin = heightMin;
        this.heightMax = heightMax;
    }

    /**
     * Every palette holds exactly three states; a block passed twice appears twice.
     */
    private static BlockState[] blocks(Block a, Block b, Block c) {
        return new BlockState[]{a.defaultBlockState(), b.defaultBlockState(), c.defaultBlockState()};
    }

    /**
     * Sets HANGING so the lantern state is the hanging variant.
     */
    private static BlockState lantern(boolean soul) {
        return (soul ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
    }

    public String label() {
        return label;
    }

    public ChatFormatting color() {
        return color;
    }

    public boolean cave() {
        return cave;
    }

    public Block fluid() {
        return fluid;
    }

    /**
     * Returns the stored array itself, which is the same instance for every caller.
     */
    public BlockState[] wall() {
        return wall;
    }

    public BlockState[] floor() {
        return floor;
    }

    public BlockState[] ceiling() {
        return ceiling;
    }

    public BlockState light() {
        return light;
    }

    public boolean hangLight() {
        return hangLight;
    }

    public BlockState rubble() {
        return rubble;
    }

    public BlockState pillar() {
        return pillar;
    }

    public int roomMin() {
        return roomMin;
    }

    public int roomMax() {
        return roomMax;
    }

    public int roomCount() {
        return roomCount;
    }

    public int corridorWidth() {
        return corridorWidth;
    }

    public int heightMin() {
        return heightMin;
    }

    public int heightMax() {
        return heightMax;
    }

    /**
     * Clamps the band to 0–5, so negative bands give CATACOMBS and bands above 5 give
     * VOID_SANCTUM.
     */
    public static FloorTheme ofBand(int band) {
        return switch (Math.max(0, Math.min(5, band))) {
            case 0 -> CATACOMBS;
            case 1 -> CAVERNS;
            case 2 -> FLOODED;
            case 3 -> LAVA_HALLS;
            case 4 -> ASHEN;
            default -> VOID_SANCTUM;
        };
    }

    /** The rank's mob pool plus this theme's extra mobs. */
    public List<EntityType<? extends Mob>> mobPool(GateRank rank) {
        // Copies the rank's pool so that appending theme mobs leaves the rank's own list
        // unchanged.
        List<EntityType<? extends Mob>> pool = new ArrayList<>(rank.mobPool());
        switch (this) {
            case FLOODED -> {
                pool.add(MobTypes.DROWNED);
                pool.add(MobTypes.DROWNED);
                // added twice to weight the pool toward drowned
            }
            // Adds one entry per call, so the pool grows by exactly one.
            case LAVA_HALLS -> pool.add(MobTypes.MAGMA_CUBE);
            case ASHEN -> pool.add(MobTypes.BLAZE);
            // CATACOMBS, CAVERNS, VOID_SANCTUM and SANCTUARY return the rank pool unchanged.
            default -> {
            }
        }
        return pool;
    }
}
