// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered as minecraft:<name> on class load.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private Blocks() {}

    /**
     * Always a bottom half slab; Minecraft's slabs have a type state for top, bottom and double.
     */
    private static final VoxelShape SLAB = Block.box(0, 0, 0, 16, 8, 16);
    /**
     * Only a centre post; Minecraft's walls add arms toward neighbours and a taller collision box.
     */
    private static final VoxelShape WALL = Block.box(4, 0, 4, 12, 16, 12);
    private static final VoxelShape CARPET_SHAPE = Block.box(0, 0, 0, 16, 1, 16);
    private static final VoxelShape LOW = Block.box(0, 0, 0, 16, 7, 16);
    private static final VoxelShape BELL_SHAPE = Block.box(4, 4, 4, 12, 16, 12);
    private static final VoxelShape PATH = Block.box(0, 0, 0, 16, 15, 16);

    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block WATER = register("water", Block::new, Properties.of().liquid(new FluidState("water")));
    public static final Block LAVA = register("lava", Block::new,
            Properties.of().liquid(new FluidState("lava")).lightLevel(s -> 15));

    /**
     * One block with no head or foot part, unlike Minecraft's bed, which spans two blocks.
     */
    public static final Block RED_BED = register("red_bed", BedBlock::new, Properties.of());
    public static final Block STONE = simple("stone");
    public static final Block ANDESITE = simple("andesite");
    public static final Block POLISHED_ANDESITE = simple("polished_andesite");
    public static final Block TUFF = simple("tuff");
    public static final Block BASALT = simple("basalt");
    public static final Block BEDROCK = simple("bedrock");
    public static final Block DIRT = simple("dirt");
    public static final Block DIRT_PATH = shaped("dirt_path", PATH);
    public static final Block COBBLESTONE = simple("cobblestone");
    public static final Block MOSSY_COBBLESTONE = simple("mossy_cobblestone");
    public static final Block COBBLESTONE_SLAB = shaped("cobblestone_slab", SLAB);
    public static final Block COBBLESTONE_WALL = shaped("cobblestone_wall", WALL);
    public static final Block SMOOTH_STONE = simple("smooth_stone");
    public static final Block STONE_BRICKS = simple("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = simple("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = simple("cracked_stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = simple("chiseled_stone_bricks");
    public static final Block STONE_BRICK_WALL = shaped("stone_brick_wall", WALL);
    public static final Block DEEPSLATE_BRICKS = simple("deepslate_bricks");
    public static final Block CRACKED_DEEPSLATE_BRICKS = simple("cracked_deepslate_bricks");
    public static final Block DEEPSLATE_TILES = simple("deepslate_tiles");
    public static final Block DEEPSLATE_TILE_SLAB = shaped("deepslate_tile_slab", SLAB);
    public static final Block DEEPSLATE_TILE_WALL = shaped("deepslate_tile_wall", WALL);
    public static final Block POLISHED_DEEPSLATE = simple("polished_deepslate");
    public static final Block BLACKSTONE = simple("blackstone");
    public static final Block BLACKSTONE_SLAB = shaped("blackstone_slab", SLAB);
    public static final Block GILDED_BLACKSTONE = simple("gilded_blackstone");
    public static final Block POLISHED_BLACKSTONE = simple("polished_blackstone");
    public static final Block CHISELED_POLISHED_BLACKSTONE = simple("chiseled_polished_blackstone");
    public static final Block POLISHED_BLACKSTONE_BRICKS = simple("polished_blackstone_bricks");
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = simple("cracked_polished_blackstone_bricks");
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = shaped("polished_blackstone_brick_wall", WALL);
    public static final Block NETHERRACK = simple("netherrack");
    public static final Block NETHER_BRICKS = simple("nether_bricks");
    public static final Block RED_NETHER_BRICKS = simple("red_nether_bricks");
    public static final Block NETHER_BRICK_SLAB = shaped("nether_brick_slab", SLAB);
    public static final Block NETHER_BRICK_WALL = shaped("nether_brick_wall", WALL);
    public static final Block SOUL_SOIL = simple("soul_soil");
    /**
     * Light only; Minecraft's magma block also burns entities standing on it.
     */
    public static final Block MAGMA_BLOCK = lit("magma_block", 3);
    public static final Block OBSIDIAN = simple("obsidian");
    public static final Block CRYING_OBSIDIAN = lit("crying_obsidian", 10);
    public static final Block PRISMARINE_BRICKS = simple("prismarine_bricks");
    public static final Block PURPUR_PILLAR = simple("purpur_pillar");
    public static final Block PURPUR_SLAB = shaped("purpur_slab", SLAB);
    public static final Block DRIPSTONE_BLOCK = simple("dripstone_block");
    public static final Block BONE_BLOCK = simple("bone_block");
    public static final Block HAY_BLOCK = simple("hay_block");
    public static final Block MOSS_BLOCK = simple("moss_block");
    public static final Block MOSS_CARPET = shaped("moss_carpet", CARPET_SHAPE);
    public static final Block ICE = simple("ice");
    public static final Block PACKED_ICE = simple("packed_ice");
    /**
     * Plain here; Minecraft's slime block makes entities bounce.
     */
    public static final Block SLIME_BLOCK = simple("slime_block");
    public static final Block IRON_BLOCK = simple("iron_block");
    public static final Block TARGET = simple("target");
    public static final Block GLOWSTONE = lit("glowstone", 15);
    public static final Block SEA_LANTERN = lit("sea_lantern", 15);
    public static final Block SHROOMLIGHT = lit("shroomlight", 15);
    public static final Block PEARLESCENT_FROGLIGHT = lit("pearlescent_froglight", 15);
    public static final Block BEACON = register("beacon", Block::new,
            Properties.of().noOcclusion().lightLevel(s -> 15));
    public static final Block AZALEA = register("azalea", Block::new, Properties.of().noOcclusion());
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision());
    public static final Block LECTERN = shaped("lectern", LOW);
    public static final Block BELL = shaped("bell", BELL_SHAPE);
    public static final Block LANTERN = register("lantern", LanternBlock::new,
            Properties.of().noOcclusion().lightLevel(s -> 15));
    public static final Block SOUL_LANTERN = register("soul_lantern", LanternBlock::new,
            Properties.of().noOcclusion().lightLevel(s -> 10));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new,
            Properties.of().noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().noOcclusion());

    /** Coloured variants, reached by colour. */
    public static final Colored CARPET = new Colored("carpet", CARPET_SHAPE);
    /**
     * Minecraft keeps one field per colour for all sixteen colours (such as RED_CARPET); this stub
     * offers only red, white and purple through Colored. A null shape makes stained glass plain
     * occluding blocks, while Minecraft's glass does not occlude.
     */
    public static final Colored STAINED_GLASS = new Colored("stained_glass", null);

    /** A set of one block per colour the mod uses. */
    public static final class Colored {
        private final Block red;
        private final Block white;
        private final Block purple;

        private Colored(String suffix, VoxelShape shape) {
            this.red = shape == null ? simple("red_" + suffix) : shaped("red_" + suffix, shape);
            this.white = shape == null ? simple("white_" + suffix) : shaped("white_" + suffix, shape);
            this.purple = shape == null ? simple("purple_" + suffix) : shaped("purple_" + suffix, shape);
        }

        public Block red() {
            return red;
        }

        public Block white() {
            return white;
        }

        public Block purple() {
            return purple;
        }
    }

    private static Block simple(String name) {
        return register(name, Block::new, Properties.of());
    }

    private static Block lit(String name, int light) {
        return register(name, Block::new, Properties.of().lightLevel(s -> light));
    }

    private static Block shaped(String name, VoxelShape shape) {
        return register(name, p -> new ShapedBlock(p, shape), Properties.of().noOcclusion());
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        Block block = factory.apply(properties.setId(key));
        BuiltInRegistries.BLOCK.register(key.identifier(), block);
        return block;
    }

    /** A plain block whose shape is not a full cube. */
    private static final class ShapedBlock extends Block {
        private final VoxelShape shape;

        ShapedBlock(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }
}
