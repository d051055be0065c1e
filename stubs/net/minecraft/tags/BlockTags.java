// Stand-in for Minecraft's BlockTags: the block tags the mod checks, each with its vanilla blocks.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Each tag's members are a fixed list built in code, whereas in the game a tag's contents come
 * from data packs loaded at runtime.
 */
public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "pale_oak", "bamboo", "crimson", "warped"};
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public static final TagKey<Block> DIRT = TagKey.vanilla("dirt", "dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> SAND = TagKey.vanilla("sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Block> TERRACOTTA = TagKey.vanilla("terracotta", withEach(COLOURS, "", "_terracotta",
            "terracotta"));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.vanilla("base_stone_overworld", "stone",
            "granite", "diorite", "andesite", "tuff", "deepslate");
    public static final TagKey<Block> SNOW = TagKey.vanilla("snow", "snow", "snow_block", "powder_snow");
    public static final TagKey<Block> PLANKS = TagKey.vanilla("planks", withEach(WOODS, "", "_planks"));
    public static final TagKey<Block> WOODEN_BUTTONS = TagKey.vanilla("wooden_buttons", withEach(WOODS, "", "_button"));

    private BlockTags() {}

    /** prefix + each name + suffix, then the extra paths. */
    private static String[] withEach(String[] names, String prefix, String suffix, String... extra) {
        String[] out = new String[names.length + extra.length];
        for (int i = 0; i < names.length; i++) out[i] = prefix + names[i] + suffix;
        System.arraycopy(extra, 0, out, names.length, extra.length);
        return out;
    }
}
